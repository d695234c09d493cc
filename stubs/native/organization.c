/*
 * organization.c -- chat organization (archive, mutes, folders) of the native core's PLAIN STAND-IN
 * (see the top comment of messenger_android_jni.c: client data in SQLite at databasePath, the
 * "server" in a shared SQLite file, no encryption, JSON results).
 *
 * Calls: resolveOrganizationAccount, loadOrganization, stageOrganization, syncOrganization,
 * discardRejectedOrganization. Failures are {"ok":false,"errorCode":"<CODE>"}, as
 * NativeOrganizationRepository reads them.
 *
 * The document is the JSON that encodeDocument writes (schemaVersion 1), kept as given.
 * Server: one document per account with its revision. Client (per account and device): the last
 * snapshot from the server (revision, server time of that sync, document) and at most one pending
 * change (operation id, the revision it was made against, document, rejected flag). A sync sends a
 * pending change: the server takes it when its revision is still current (revision + 1), else the
 * change stays, marked rejected, beside the server's snapshot until it is discarded.
 */
#include "stub.h"
#include <stdlib.h>
#include <string.h>
#include <time.h>

static const char *ORG_SERVER_SCHEMA =
    "CREATE TABLE IF NOT EXISTS organization_documents(user_id TEXT PRIMARY KEY, revision INTEGER NOT NULL,"
    " document TEXT NOT NULL);";

static const char *ORG_CLIENT_SCHEMA =
    "CREATE TABLE IF NOT EXISTS organization_snapshot(user_id TEXT NOT NULL, device_id TEXT NOT NULL,"
    " revision INTEGER NOT NULL, server_now_ms INTEGER NOT NULL, document TEXT NOT NULL,"
    " PRIMARY KEY(user_id, device_id));"
    "CREATE TABLE IF NOT EXISTS organization_pending(user_id TEXT NOT NULL, device_id TEXT NOT NULL,"
    " operation_id TEXT NOT NULL, expected_revision INTEGER NOT NULL, document TEXT NOT NULL,"
    " rejected INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(user_id, device_id));";

#define EMPTY_DOCUMENT "{\"schemaVersion\":1,\"chats\":[],\"folders\":[]}"

static i64 org_now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (i64)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static const char *org_open(Call *c, const char *path) {
    const char *err = open_dbs(c, path);
    if (err) return err;
    if (sqlite3_exec(c->cli, ORG_CLIENT_SCHEMA, NULL, NULL, NULL) != SQLITE_OK ||
        sqlite3_exec(c->srv, ORG_SERVER_SCHEMA, NULL, NULL, NULL) != SQLITE_OK)
        return "STORAGE_ERROR";
    return NULL;
}

/* Ends the call with {"ok":false,"errorCode":code} when code is set, else with the built result. */
static jstring org_finish(Call *c, const char *code) {
    if (code) {
        c->out.n = 0;
        j_open(&c->out, '{');
        j_bool(&c->out, "ok", 0);
        j_str(&c->out, "errorCode", code);
        j_close(&c->out, '}');
    }
    return finish(c, NULL);
}

/* {"ok":true,"state":{"snapshot":{...},"pending":{...}?,"rejected":b}} from the client's tables. */
static const char *put_state(Call *c, const char *user, const char *device) {
    Buf *b = &c->out;
    int rejected = 0;
    sqlite3_stmt *st = prep(c->cli, "SELECT revision, server_now_ms, document FROM organization_snapshot"
                                    " WHERE user_id = ? AND device_id = ?", "ss", user, device);
    if (!st) return "STORAGE_ERROR";
    int found = sqlite3_step(st) == SQLITE_ROW;
    j_open(b, '{');
    j_bool(b, "ok", 1);
    j_key(b, "state");
    j_open(b, '{');
    j_key(b, "snapshot");
    j_open(b, '{');
    j_int(b, "revision", found ? sqlite3_column_int64(st, 0) : 0);
    j_int(b, "serverNowMs", found ? sqlite3_column_int64(st, 1) : 0);
    j_key(b, "document");
    j_raw(b, found ? (const char *)sqlite3_column_text(st, 2) : EMPTY_DOCUMENT);
    j_close(b, '}');
    sqlite3_finalize(st);
    st = prep(c->cli, "SELECT operation_id, expected_revision, document, rejected FROM organization_pending"
                      " WHERE user_id = ? AND device_id = ?", "ss", user, device);
    if (st && sqlite3_step(st) == SQLITE_ROW) {
        j_key(b, "pending");
        j_open(b, '{');
        j_str(b, "operationId", (const char *)sqlite3_column_text(st, 0));
        j_int(b, "expectedRevision", sqlite3_column_int64(st, 1));
        j_key(b, "document");
        j_raw(b, (const char *)sqlite3_column_text(st, 2));
        j_close(b, '}');
        rejected = sqlite3_column_int(st, 3);
    }
    sqlite3_finalize(st);
    j_bool(b, "rejected", rejected);
    j_close(b, '}');
    j_close(b, '}');
    return NULL;
}

/* The user of the client's signed-in device_id: {"ok":true,"state":{"userId":"..."}}. */
JNIFN(resolveOrganizationAccount)(JNIEnv *env, jclass cls, jstring jpath, jstring jdevice) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *device = trim(arg(&c, jdevice)), *user = NULL;
    TRY(org_open(&c, path));
    user = scalar_text(c.cli, "SELECT user_id FROM account_session WHERE id = 1 AND device_id = ?", "s", device, NULL);
    if (!user) FAIL("AUTH_REQUIRED");
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_key(&c.out, "state");
    j_open(&c.out, '{');
    j_str(&c.out, "userId", user);
    j_close(&c.out, '}');
    j_close(&c.out, '}');
done:
    free(user);
    return org_finish(&c, err);
}

JNIFN(loadOrganization)(JNIEnv *env, jclass cls, jstring jpath, jstring juser, jstring jdevice) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *user = trim(arg(&c, juser)), *device = trim(arg(&c, jdevice));
    TRY(org_open(&c, path));
    TRY(put_state(&c, user, device));
done:
    return org_finish(&c, err);
}

/* mutationJson: {"operationId","expectedRevision","document"}. Kept as the pending change when the
 * revision is the snapshot's and no other change is pending (the same operation again is a no-op). */
JNIFN(stageOrganization)(JNIEnv *env, jclass cls, jstring jpath, jstring juser, jstring jdevice, jstring jmutation) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *user = trim(arg(&c, juser)), *device = trim(arg(&c, jdevice));
    char *mutation = arg(&c, jmutation), *op = NULL, *doc = NULL, *pending = NULL;
    i64 expected = -1, revision = 0;
    TRY(org_open(&c, path));
    sqlite3_stmt *st = prep(c.cli, "SELECT json_extract(?1, '$.operationId'), json_extract(?1, '$.expectedRevision'),"
                                   " json(json_extract(?1, '$.document')), json_extract(?1, '$.document.schemaVersion')",
                            "s", mutation);
    if (st && sqlite3_step(st) == SQLITE_ROW && sqlite3_column_int64(st, 3) == 1) {
        op = col(st, 0);
        expected = sqlite3_column_int64(st, 1);
        doc = col(st, 2);
    }
    sqlite3_finalize(st);
    if (!op || !*op || !doc) FAIL("INVALID_REQUEST");
    st = prep(c.cli, "SELECT revision FROM organization_snapshot WHERE user_id = ? AND device_id = ?", "ss", user, device);
    if (st && sqlite3_step(st) == SQLITE_ROW) revision = sqlite3_column_int64(st, 0);
    sqlite3_finalize(st);
    pending = scalar_text(c.cli, "SELECT operation_id FROM organization_pending WHERE user_id = ? AND device_id = ?", "ss", user, device);
    if (pending && strcmp(pending, op) != 0) FAIL("PENDING_CHANGES");
    if (!pending) {
        if (expected != revision) FAIL("REVISION_CONFLICT");
        if (!DB_OK(run(c.cli, "INSERT INTO organization_pending(user_id, device_id, operation_id, expected_revision, document)"
                              " VALUES(?,?,?,?,?)", "sssis", user, device, op, expected, doc)))
            FAIL("STORAGE_ERROR");
    }
    TRY(put_state(&c, user, device));
done:
    free(op); free(doc); free(pending);
    return org_finish(&c, err);
}

/* Sends the pending change (unless rejected) and takes the server's document and time. */
JNIFN(syncOrganization)(JNIEnv *env, jclass cls, jstring jpath, jstring juser, jstring jdevice, jstring jtoken) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *user = trim(arg(&c, juser)), *device = trim(arg(&c, jdevice));
    char *token = trim(arg(&c, jtoken)), *owner = NULL, *doc = NULL, *pending = NULL, *op = NULL;
    i64 revision = 0, expected = 0;
    int rejected = 0;
    TRY(org_open(&c, path));
    if (auth(c.srv, token, device, &owner) || strcmp(owner, user) != 0) FAIL("AUTH_REQUIRED");
    TRY(begin_tx(&c));
    sqlite3_stmt *st = prep(c.srv, "SELECT revision, document FROM organization_documents WHERE user_id = ?", "s", user);
    if (st && sqlite3_step(st) == SQLITE_ROW) { revision = sqlite3_column_int64(st, 0); doc = col(st, 1); }
    sqlite3_finalize(st);
    if (!doc) doc = strdup(EMPTY_DOCUMENT);
    st = prep(c.cli, "SELECT document, expected_revision, rejected, operation_id FROM organization_pending WHERE user_id = ? AND device_id = ?",
              "ss", user, device);
    if (st && sqlite3_step(st) == SQLITE_ROW) {
        pending = col(st, 0);
        expected = sqlite3_column_int64(st, 1);
        rejected = sqlite3_column_int(st, 2);
        op = col(st, 3);
    }
    sqlite3_finalize(st);
    if (pending && !rejected && expected == revision) {
        if (!DB_OK(run(c.srv, "INSERT INTO organization_documents(user_id, revision, document) VALUES(?,?,?)"
                              " ON CONFLICT(user_id) DO UPDATE SET revision = excluded.revision, document = excluded.document",
                       "sis", user, revision + 1, pending)))
            FAIL("STORAGE_ERROR");
        revision++;
        free(doc);
        doc = pending;
        pending = NULL;
    }
    TRY(commit_tx(&c));
    /* by operation: a change staged while this sync ran stays pending */
    if (op) run(c.cli, pending ? "UPDATE organization_pending SET rejected = 1 WHERE operation_id = ?"
                               : "DELETE FROM organization_pending WHERE operation_id = ?", "s", op);
    /* a sync that ran beside a newer one leaves the newer snapshot */
    if (!DB_OK(run(c.cli, "INSERT INTO organization_snapshot(user_id, device_id, revision, server_now_ms, document)"
                          " VALUES(?,?,?,?,?) ON CONFLICT(user_id, device_id) DO UPDATE SET revision = excluded.revision,"
                          " server_now_ms = excluded.server_now_ms, document = excluded.document"
                          " WHERE excluded.revision >= organization_snapshot.revision",
                   "ssiis", user, device, revision, org_now_ms(), doc)))
        FAIL("STORAGE_ERROR");
    TRY(put_state(&c, user, device));
done:
    free(owner); free(doc); free(pending); free(op);
    return org_finish(&c, err);
}

/* Drops the pending change operationId once the server has refused it. */
JNIFN(discardRejectedOrganization)(JNIEnv *env, jclass cls, jstring jpath, jstring juser, jstring jdevice, jstring jop) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *user = trim(arg(&c, juser)), *device = trim(arg(&c, jdevice)), *op = trim(arg(&c, jop));
    TRY(org_open(&c, path));
    if (!DB_OK(run(c.cli, "DELETE FROM organization_pending WHERE user_id = ? AND device_id = ? AND operation_id = ?"
                          " AND rejected = 1", "sss", user, device, op)))
        FAIL("STORAGE_ERROR");
    if (!sqlite3_changes(c.cli)) FAIL("OPERATION_CONFLICT");
    TRY(put_state(&c, user, device));
done:
    return org_finish(&c, err);
}
