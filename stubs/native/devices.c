/*
 * devices.c -- account devices and history transfer of the native core's PLAIN STAND-IN (see the
 * top comment of messenger_android_jni.c: client data in SQLite at databasePath, the "server" in a
 * shared SQLite file, no encryption, JSON results, {"ok":false,"error":"..."} on failure).
 *
 * Calls: revokeAccountDevice; historyTransferCapability, startHistoryExportServer, startHistoryImport,
 * confirmHistoryTransfer, historyTransferStatus, cancelHistoryTransfer (below).
 */
#include "stub.h"
#include <stdlib.h>
#include <string.h>

/* ------------------------------------------------------------------ revoking a device */

/* Deactivates another device of the caller's account. Its sessions stay, so that device's next
 * call is refused with "device revoked" (not just an unknown token). */
JNIFN(revokeAccountDevice)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice,
                           jstring jpickle, jstring jtarget) {
    (void)cls; (void)jpickle;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device_id = trim(arg(&c, jdevice));
    char *target = trim(arg(&c, jtarget)), *user_id = NULL, *owner = NULL;
    if (!*target) FAIL("target device id required");
    if (!strcmp(target, device_id)) FAIL("cannot deactivate this device");
    TRY(open_dbs(&c, path));
    TRY(begin_tx(&c));
    TRY(auth(c.srv, token, device_id, &user_id));
    owner = scalar_text(c.srv, "SELECT user_id FROM devices WHERE device_id = ? AND revoked_at IS NULL", "s", target, NULL);
    if (!owner || strcmp(owner, user_id) != 0) FAIL("unknown device");
    if (!device_revoke(c.srv, target)) FAIL("cannot deactivate device");
    TRY(commit_tx(&c));
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_str(&c.out, "device_id", target);
    j_bool(&c.out, "revoked", 1);
    j_close(&c.out, '}');
done:
    free(user_id);
    free(owner);
    return finish(&c, err);
}

/* ------------------------------------------------------------------ history transfer
 *
 * One device (the source) copies its stored chats to another device of the same account (the
 * target). The source's export server listens on TCP; the target's import connects to it with the
 * offer the source published (over DNS-SD on a LAN). The stand-in plays the LAN on this machine's
 * loopback: the export server listens on 127.0.0.1 whatever bindAddress it is given (the address
 * stays in the offer), and the import connects to 127.0.0.1 at the offer's port.
 *
 * Wire (one line each, fields tab-separated, \t \n \\ escaped):
 *   target -> source  HELLO session_id target_device_id secret
 *   source -> target  OFFER source_device_id conversations records bytes   (then waits)
 *   target -> source  YES | NO                                             (the target's consent)
 *   source -> target  C id kind title created_at / M conv device name / R event_id conv seq sender
 *                     sender_name kind body reply_target reply_preview created_at_ms edited deleted
 *                     ... END
 *   target -> source  DONE imported already_present skipped
 * A session's phases: advertising (source) / connecting (target) -> awaiting_confirmation ->
 * transferring -> finalizing (target) -> complete; or cancelled / failed.
 */
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <sys/socket.h>
#include <unistd.h>

#define HT_TIMEOUT_S (10 * 60) /* a session waits at most this long for its peer */
#define HT_MAX 16

typedef struct {
    char id[40], offer_id[40], peer[40], secret[40], target[40], *db_path, *error;
    const char *phase;
    int source, fd, listen_fd, cancelled, decided, approved, used, running;
    i64 records_done, records_total, convs_done, convs_total, bytes_done, bytes_total;
    i64 imported, present, skipped; /* -1 until known */
    i64 expires_at;
    Buf in;
} Session;

static Session g_sessions[HT_MAX];
static pthread_mutex_t g_ht_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_ht_cond = PTHREAD_COND_INITIALIZER;

static void ht_set(Session *s, const char *phase, const char *error) {
    pthread_mutex_lock(&g_ht_lock);
    if (strcmp(s->phase, "cancelled") != 0 && strcmp(s->phase, "complete") != 0 && strcmp(s->phase, "failed") != 0) {
        s->phase = phase;
        if (error) { free(s->error); s->error = strdup(error); }
    }
    pthread_cond_broadcast(&g_ht_cond);
    pthread_mutex_unlock(&g_ht_lock);
}

static Session *ht_new(int source, const char *db_path) {
    pthread_mutex_lock(&g_ht_lock);
    Session *s = NULL;
    /* a slot is free again once its session has ended */
    for (int i = 0; i < HT_MAX && !s; i++) if (!g_sessions[i].used || !g_sessions[i].running) s = &g_sessions[i];
    if (s) {
        free(s->db_path); free(s->error); free(s->in.p);
        memset(s, 0, sizeof *s);
        s->used = s->running = 1;
        s->source = source;
        s->fd = s->listen_fd = -1;
        s->imported = s->present = s->skipped = -1;
        s->phase = source ? "advertising" : "connecting";
        s->db_path = strdup(db_path);
        s->expires_at = now_s() + HT_TIMEOUT_S;
        if (!rand_id(s->id, source ? "hts_" : "hti_", 16)) s->used = 0;
    }
    pthread_mutex_unlock(&g_ht_lock);
    return s && s->used ? s : NULL;
}

/* A session's thread ends: failed with err, else cancelled if it was; its database and socket closed. */
static void ht_close(Session *s, const char *err, sqlite3 *db) {
    if (err) ht_set(s, "failed", err);
    else if (s->cancelled) ht_set(s, "cancelled", NULL);
    if (db) sqlite3_close(db);
    if (s->fd >= 0) close(s->fd);
    pthread_mutex_lock(&g_ht_lock);
    s->running = 0;
    pthread_mutex_unlock(&g_ht_lock);
}

static Session *ht_find(const char *id) {
    for (int i = 0; i < HT_MAX; i++) if (g_sessions[i].used && !strcmp(g_sessions[i].id, id)) return &g_sessions[i];
    return NULL;
}

static int ht_stopped(Session *s) { return s->cancelled || now_s() > s->expires_at; }

/* Waits until fd is readable (or writable); 0 when the session was cancelled or expired. */
static int ht_wait(Session *s, int fd, short events) {
    struct pollfd p = {.fd = fd, .events = events};
    while (!ht_stopped(s)) {
        int r = poll(&p, 1, 200);
        if (r > 0) return 1;
        if (r < 0 && errno != EINTR) return 0;
    }
    return 0;
}

static int ht_send(Session *s, const char *data, size_t n) {
    while (n) {
        if (!ht_wait(s, s->fd, POLLOUT)) return 0;
        ssize_t w = send(s->fd, data, n, MSG_NOSIGNAL);
        if (w <= 0) return 0;
        data += w; n -= (size_t)w;
    }
    return 1;
}

/* Next line (without '\n') into a heap string, or NULL on end/cancel. */
static char *ht_line(Session *s) {
    for (;;) {
        char *nl = s->in.p ? memchr(s->in.p, '\n', s->in.n) : NULL;
        if (nl) {
            size_t k = (size_t)(nl - s->in.p);
            char *line = strndup(s->in.p, k);
            memmove(s->in.p, nl + 1, s->in.n - k - 1);
            s->in.n -= k + 1;
            s->bytes_done += k + 1;
            return line;
        }
        char tmp[4096];
        if (!ht_wait(s, s->fd, POLLIN)) return NULL;
        ssize_t r = recv(s->fd, tmp, sizeof tmp, 0);
        if (r <= 0) return NULL;
        b_put(&s->in, tmp, (size_t)r);
    }
}

/* A field, escaped for the wire, after a tab. */
static void put_field(Buf *b, const char *v) {
    b_put(b, "\t", 1);
    for (const char *p = v ? v : ""; *p; p++) {
        if (*p == '\t') b_puts(b, "\\t");
        else if (*p == '\n') b_puts(b, "\\n");
        else if (*p == '\\') b_puts(b, "\\\\");
        else b_put(b, p, 1);
    }
}

/* Splits a line into at most max unescaped fields (in place); returns their count. */
static int split_fields(char *line, char **f, int max) {
    int n = 0;
    char *o = line;
    f[n++] = o;
    for (char *p = line; *p; p++) {
        if (*p == '\t' && n < max) { *o++ = 0; f[n++] = o; }
        else if (*p == '\\' && p[1]) { p++; *o++ = *p == 't' ? '\t' : *p == 'n' ? '\n' : *p; }
        else *o++ = *p;
    }
    *o = 0;
    return n;
}

/* Each row of sql as a wire record of kind tag with its columns as fields; returns their count. */
static i64 export_rows(sqlite3 *db, Buf *b, const char *tag, const char *sql) {
    i64 n = 0;
    sqlite3_stmt *st = prep(db, sql, "");
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        b_puts(b, tag);
        for (int i = 0; i < sqlite3_column_count(st); i++) put_field(b, (const char *)sqlite3_column_text(st, i));
        b_puts(b, "\n");
        n++;
    }
    sqlite3_finalize(st);
    return n;
}

/* The source's stored chats as wire records; counts their conversations and messages. */
static void export_records(sqlite3 *db, Buf *b, i64 *convs, i64 *records) {
    *convs += export_rows(db, b, "C", "SELECT conversation_id, kind, title, local_title, created_at FROM conversations");
    export_rows(db, b, "M", "SELECT conversation_id, device_id, display_name FROM members");
    *records += export_rows(db, b, "R", "SELECT event_id, conversation_id, seq, sender_device_id, sender_name, content_kind, body,"
                                        " reply_target_id, reply_preview, created_at_ms, edited, deleted FROM messages"
                                        " WHERE state = 'sent' ORDER BY conversation_id, seq");
}

static void *export_thread(void *arg) {
    Session *s = arg;
    char *line = NULL, *f[8];
    const char *err = "history transfer failed";
    Buf records = {0}, head = {0};
    sqlite3 *db = NULL;
    while (s->fd < 0) { /* the target connects */
        if (!ht_wait(s, s->listen_fd, POLLIN)) { err = s->cancelled ? NULL : "history transfer session expired"; goto done; }
        s->fd = accept(s->listen_fd, NULL, NULL);
    }
    ht_set(s, "authenticating", NULL);
    if (!(line = ht_line(s))) goto done;
    if (split_fields(line, f, 8) != 4 || strcmp(f[0], "HELLO") || strcmp(f[1], s->id) || strcmp(f[2], s->target) ||
        strcmp(f[3], s->secret)) {
        err = "security check failed: the offer's secret or device does not match";
        goto done;
    }
    snprintf(s->peer, sizeof s->peer, "%s", s->target);
    if (!(db = open_db(s->db_path, ""))) goto done;
    export_records(db, &records, &s->convs_total, &s->records_total);
    s->bytes_total = (i64)records.n;
    char counts[96];
    snprintf(counts, sizeof counts, "\t%lld\t%lld\t%lld\n", s->convs_total, s->records_total, s->bytes_total);
    b_puts(&head, "OFFER");
    put_field(&head, s->id);
    b_puts(&head, counts);
    ht_set(s, "awaiting_confirmation", NULL);
    if (!ht_send(s, head.p, head.n)) goto done;
    free(line);
    if (!(line = ht_line(s))) goto done;
    if (strcmp(line, "YES") != 0) { err = "history transfer cancelled: the target declined"; goto done; }
    ht_set(s, "transferring", NULL);
    if (!ht_send(s, records.p ? records.p : "", records.n) || !ht_send(s, "END\n", 4)) goto done;
    s->records_done = s->records_total;
    s->convs_done = s->convs_total;
    free(line);
    if (!(line = ht_line(s)) || split_fields(line, f, 8) != 4 || strcmp(f[0], "DONE")) goto done;
    s->bytes_done = s->bytes_total;
    s->imported = atoll(f[1]); s->present = atoll(f[2]); s->skipped = atoll(f[3]);
    err = NULL;
    ht_set(s, "complete", NULL);
done:
    close(s->listen_fd);
    ht_close(s, err, db);
    free(line); free(records.p); free(head.p);
    return NULL;
}

/* Stores one record on the target: counts it imported, already present or skipped. */
static void import_record(Session *s, sqlite3 *db, char **f, int n, const char *me) {
    if (!strcmp(f[0], "C") && n == 6) {
        run(db, "INSERT OR IGNORE INTO conversations(conversation_id, kind, title, local_title, created_at)"
                " VALUES(?,?,?,?,?)", "ssssi", f[1], f[2], f[3], f[4], (i64)atoll(f[5]));
        s->convs_done++;
    } else if (!strcmp(f[0], "M") && n == 4) {
        /* the source itself stands as this device, another device of the same account */
        run(db, "INSERT OR IGNORE INTO members(conversation_id, device_id, display_name) VALUES(?,?,?)", "sss",
            f[1], strcmp(f[2], s->peer) ? f[2] : me, f[3]);
    } else if (!strcmp(f[0], "R") && n == 13) {
        s->records_done++;
        /* text only: other kinds, deleted messages and messages of unknown chats are skipped */
        int text = !strcmp(f[6], "text") || !strcmp(f[6], "reply");
        char *conv = scalar_text(db, "SELECT conversation_id FROM conversations WHERE conversation_id = ?", "s", f[2], NULL);
        char *have = scalar_text(db, "SELECT event_id FROM messages WHERE event_id = ?", "s", f[1], NULL);
        if (have) s->present++;
        else if (!text || atoi(f[12]) || !conv) s->skipped++;
        else if (DB_OK(run(db, "INSERT INTO messages(event_id, conversation_id, seq, sender_device_id, sender_name,"
                               " content_kind, body, reply_target_id, reply_preview, created_at_ms, edited, deleted,"
                               " state) VALUES(?,?,?,?,?,?,?,NULLIF(?,''),NULLIF(?,''),?,?,0,'sent')",
                           "ssissssssii", f[1], f[2], (i64)atoll(f[3]), f[4], f[5], f[6], f[7], f[8], f[9],
                           (i64)atoll(f[10]), (i64)atoll(f[11]))))
            s->imported++;
        else s->skipped++;
        free(conv); free(have);
    }
}

static void *import_thread(void *arg) {
    Session *s = arg;
    char *line = NULL, *f[16], *me = NULL;
    const char *err = "could not connect to the source device";
    sqlite3 *db = NULL;
    Buf b = {0};
    if (!ht_wait(s, s->fd, POLLOUT)) goto done;
    int so = 0;
    socklen_t sl = sizeof so;
    if (getsockopt(s->fd, SOL_SOCKET, SO_ERROR, &so, &sl) || so) goto done;
    err = "history transfer failed";
    ht_set(s, "authenticating", NULL);
    b_puts(&b, "HELLO");
    put_field(&b, s->offer_id);
    put_field(&b, s->target);
    put_field(&b, s->secret);
    b_puts(&b, "\n");
    if (!ht_send(s, b.p, b.n)) goto done;
    if (!(line = ht_line(s)) || split_fields(line, f, 16) != 5 || strcmp(f[0], "OFFER")) {
        err = "security check failed: the source refused this device";
        goto done;
    }
    s->convs_total = atoll(f[2]); s->records_total = atoll(f[3]); s->bytes_total = atoll(f[4]);
    s->bytes_done = 0;
    ht_set(s, "awaiting_confirmation", NULL);
    pthread_mutex_lock(&g_ht_lock);
    while (!s->decided && !ht_stopped(s)) {
        struct timespec until = {.tv_sec = time(NULL) + 1};
        pthread_cond_timedwait(&g_ht_cond, &g_ht_lock, &until);
    }
    int approved = s->decided && s->approved;
    pthread_mutex_unlock(&g_ht_lock);
    if (!s->decided) { err = s->cancelled ? NULL : "history transfer session expired"; goto done; }
    if (!ht_send(s, approved ? "YES\n" : "NO\n", approved ? 4 : 3)) goto done;
    if (!approved) { err = "history transfer cancelled: declined on this device"; goto done; }
    ht_set(s, "transferring", NULL);
    if (!(db = open_db(s->db_path, ""))) goto done;
    me = scalar_text(db, "SELECT device_id FROM account_session WHERE id = 1", "", NULL, NULL);
    s->imported = s->present = s->skipped = 0;
    sqlite3_exec(db, "BEGIN IMMEDIATE", NULL, NULL, NULL);
    for (;;) {
        free(line);
        if (!(line = ht_line(s))) { sqlite3_exec(db, "ROLLBACK", NULL, NULL, NULL); goto done; }
        if (!strcmp(line, "END")) break;
        import_record(s, db, f, split_fields(line, f, 16), me ? me : s->target);
    }
    ht_set(s, "finalizing", NULL);
    if (sqlite3_exec(db, "COMMIT", NULL, NULL, NULL) != SQLITE_OK) { sqlite3_exec(db, "ROLLBACK", NULL, NULL, NULL); goto done; }
    char done_line[96];
    snprintf(done_line, sizeof done_line, "DONE\t%lld\t%lld\t%lld\n", s->imported, s->present, s->skipped);
    ht_send(s, done_line, strlen(done_line));
    s->bytes_done = s->bytes_total;
    err = NULL;
    ht_set(s, "complete", NULL);
done:
    ht_close(s, err, db);
    free(line); free(me); free(b.p);
    return NULL;
}

/* A string member of a flat JSON object we wrote ourselves (ids and names); NULL if absent. */
static char *json_member(const char *json, const char *key) {
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\":\"", key);
    const char *p = strstr(json, pat);
    if (!p) return NULL;
    p += strlen(pat);
    Buf b = {0};
    b_puts(&b, "");
    for (; *p && *p != '"'; p++) {
        if (*p == '\\' && p[1]) p++;
        b_put(&b, p, 1);
    }
    return b.p;
}

/* The devices this one can send its history to: the other active devices of its account. */
JNIFN(historyTransferCapability)(JNIEnv *env, jclass cls, jstring jpath, jstring jpickle, jstring jdevice) {
    (void)cls; (void)jpickle;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *device_id = trim(arg(&c, jdevice));
    TRY(open_dbs(&c, path));
    sqlite3_stmt *st = prep(c.srv, "SELECT device_id, name, platform FROM devices WHERE revoked_at IS NULL AND device_id <> ?1"
                                   " AND user_id = (SELECT user_id FROM devices WHERE device_id = ?1 AND revoked_at IS NULL)"
                                   " ORDER BY created_at, device_id", "s", device_id);
    if (!st) FAIL("server database error");
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_bool(&c.out, "available", 1);
    j_key(&c.out, "targets");
    j_open(&c.out, '[');
    while (sqlite3_step(st) == SQLITE_ROW) {
        j_open(&c.out, '{');
        j_str(&c.out, "device_id", (const char *)sqlite3_column_text(st, 0));
        j_str(&c.out, "name", (const char *)sqlite3_column_text(st, 1));
        j_str(&c.out, "platform", (const char *)sqlite3_column_text(st, 2));
        j_close(&c.out, '}');
    }
    sqlite3_finalize(st);
    j_close(&c.out, ']');
    j_close(&c.out, '}');
done:
    return finish(&c, err);
}

JNIFN(startHistoryExportServer)(JNIEnv *env, jclass cls, jstring jpath, jstring jpickle, jstring jdevice,
                                jstring jtarget, jstring jbind) {
    (void)cls; (void)jpickle;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *device_id = trim(arg(&c, jdevice)), *target = trim(arg(&c, jtarget));
    char *bind_address = trim(arg(&c, jbind)), *name = NULL;
    Session *s = NULL;
    TRY(open_dbs(&c, path));
    sqlite3_stmt *st = prep(c.srv, "SELECT t.device_id, COALESCE(NULLIF(d.name, ''), d.platform) FROM devices d"
                                   " JOIN devices t ON t.user_id = d.user_id AND t.revoked_at IS NULL AND t.device_id <> d.device_id"
                                   " WHERE d.device_id = ? AND d.revoked_at IS NULL AND t.device_id = ?", "ss", device_id, target);
    if (st && sqlite3_step(st) == SQLITE_ROW) name = col(st, 1);
    sqlite3_finalize(st);
    if (!name) FAIL("target is not another active device of this account");
    if (!(s = ht_new(1, path))) FAIL("too many history transfer sessions");
    snprintf(s->target, sizeof s->target, "%s", target);
    if (!rand_id(s->secret, "", 16)) FAIL("no randomness");
    struct sockaddr_in a = {.sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
    socklen_t al = sizeof a;
    s->listen_fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (s->listen_fd < 0 || bind(s->listen_fd, (struct sockaddr *)&a, sizeof a) || listen(s->listen_fd, 1) ||
        getsockname(s->listen_fd, (struct sockaddr *)&a, &al))
        FAIL("cannot open the export server");
    Buf offer = {0};
    j_open(&offer, '{');
    j_int(&offer, "v", 1);
    j_str(&offer, "session_id", s->id);
    j_str(&offer, "source_device_id", device_id);
    j_str(&offer, "source_name", name);
    j_str(&offer, "target_device_id", target);
    j_str(&offer, "host", bind_address);
    j_int(&offer, "port", ntohs(a.sin_port));
    j_str(&offer, "secret", s->secret);
    j_close(&offer, '}');
    pthread_t t;
    if (pthread_create(&t, NULL, export_thread, s)) { free(offer.p); FAIL("cannot start the export server"); }
    pthread_detach(t);
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_str(&c.out, "session_id", s->id);
    j_int(&c.out, "port", ntohs(a.sin_port));
    j_str(&c.out, "offer_json", offer.p);
    j_close(&c.out, '}');
    free(offer.p);
    s = NULL;
done:
    if (s) { if (s->listen_fd >= 0) close(s->listen_fd); s->used = s->running = 0; }
    free(name);
    return finish(&c, err);
}

JNIFN(startHistoryImport)(JNIEnv *env, jclass cls, jstring jpath, jstring jpickle, jstring jdevice, jstring jhost,
                          jint port, jstring joffer) {
    (void)cls; (void)jpickle;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *device_id = trim(arg(&c, jdevice)), *host = trim(arg(&c, jhost));
    char *offer = arg(&c, joffer), *sid = json_member(offer, "session_id"), *target = json_member(offer, "target_device_id");
    char *secret = json_member(offer, "secret"), *source = json_member(offer, "source_device_id");
    Session *s = NULL;
    (void)host;
    if (!sid || !target || !secret || !source) FAIL("invalid history transfer offer");
    if (strcmp(target, device_id) != 0) FAIL("the offer is for another device");
    if (port < 1 || port > 65535) FAIL("invalid port");
    TRY(open_dbs(&c, path)); /* the client database is there before the transfer writes it */
    if (!(s = ht_new(0, path))) FAIL("too many history transfer sessions");
    snprintf(s->offer_id, sizeof s->offer_id, "%s", sid);
    snprintf(s->target, sizeof s->target, "%s", target);
    snprintf(s->secret, sizeof s->secret, "%s", secret);
    snprintf(s->peer, sizeof s->peer, "%s", source);
    struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons((unsigned short)port),
                            .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
    s->fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
    if (s->fd < 0 || (connect(s->fd, (struct sockaddr *)&a, sizeof a) && errno != EINPROGRESS))
        FAIL("could not connect to the source device");
    pthread_t t;
    if (pthread_create(&t, NULL, import_thread, s)) FAIL("cannot start the import");
    pthread_detach(t);
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_str(&c.out, "session_id", s->id);
    j_close(&c.out, '}');
    s = NULL;
done:
    if (s) { if (s->fd >= 0) close(s->fd); s->used = s->running = 0; }
    free(sid); free(target); free(secret); free(source);
    return finish(&c, err);
}

/* The three calls below act on a session of this process by its id. */
static jstring ht_answer(JNIEnv *env, jstring jid, int action, int approved) {
    Call c = {.env = env};
    const char *err = NULL;
    char *id = trim(arg(&c, jid));
    pthread_mutex_lock(&g_ht_lock);
    Session *s = ht_find(id);
    if (!s) { pthread_mutex_unlock(&g_ht_lock); FAIL("unknown history transfer session"); }
    if (action == 1) { /* confirm: the target's consent */
        if (s->source || strcmp(s->phase, "awaiting_confirmation") != 0) err = "nothing to confirm";
        else { s->decided = 1; s->approved = approved; }
    } else if (action == 2) { /* cancel */
        s->cancelled = 1;
        if (strcmp(s->phase, "complete") != 0 && strcmp(s->phase, "failed") != 0) s->phase = "cancelled";
    }
    pthread_cond_broadcast(&g_ht_cond);
    if (!err) {
        j_open(&c.out, '{');
        j_bool(&c.out, "ok", 1);
        j_str(&c.out, "session_id", s->id);
        j_str(&c.out, "phase", s->phase);
        j_str(&c.out, "peer_device_id", *s->peer ? s->peer : NULL);
        j_int(&c.out, "records_done", s->records_done);
        j_int(&c.out, "records_total", s->records_total);
        j_int(&c.out, "conversations_done", s->convs_done);
        j_int(&c.out, "conversations_total", s->convs_total);
        j_int(&c.out, "bytes_done", s->bytes_done);
        j_int(&c.out, "bytes_total", s->bytes_total);
        if (s->imported >= 0 && !strcmp(s->phase, "complete")) {
            j_int(&c.out, "imported_records", s->imported);
            j_int(&c.out, "already_present_records", s->present);
            j_int(&c.out, "skipped_records", s->skipped);
        }
        j_str(&c.out, "error", s->error);
        j_close(&c.out, '}');
    }
    pthread_mutex_unlock(&g_ht_lock);
done:
    return finish(&c, err);
}

JNIFN(confirmHistoryTransfer)(JNIEnv *env, jclass cls, jstring jid, jboolean approved) {
    (void)cls;
    return ht_answer(env, jid, 1, approved);
}

JNIFN(historyTransferStatus)(JNIEnv *env, jclass cls, jstring jid) {
    (void)cls;
    return ht_answer(env, jid, 0, 0);
}

JNIFN(cancelHistoryTransfer)(JNIEnv *env, jclass cls, jstring jid) {
    (void)cls;
    return ht_answer(env, jid, 2, 0);
}
