/*
 * notify.c -- new-message notifications of the native core's PLAIN STAND-IN (see the top comment of
 * messenger_android_jni.c: client data in SQLite at databasePath, the "server" in a shared SQLite
 * file, no encryption, JSON results, {"ok":false,"error":"..."} on failure).
 *
 * Calls: pendingNotifications, finishNotification.
 *
 * Over the messages that sync (chat.c) brought into the client database: a message is pending when
 * another device sent it, it is not deleted, it lies after the conversation's read position and its
 * notification has not been finished yet. Finishing records the event for the device, once.
 */
#include "stub.h"
#include <stdlib.h>
#include <string.h>

static const char *NOTIFY_CLIENT_SCHEMA =
    "CREATE TABLE IF NOT EXISTS finished_notifications(device_id TEXT NOT NULL, event_id TEXT NOT NULL,"
    " finished_at INTEGER NOT NULL, PRIMARY KEY(device_id, event_id));";

static const char *notify_open(Call *c, const char *path) {
    const char *err = open_dbs(c, path);
    if (err) return err;
    if (sqlite3_exec(c->cli, NOTIFY_CLIENT_SCHEMA, NULL, NULL, NULL) != SQLITE_OK) return "cannot prepare notification table";
    return NULL;
}

/* {"ok":true,"notifications":[{event_id, conversation_id, conversation_kind, title, sender_device_id,
 * sender_name, content_kind, body, created_at_ms}, ...] oldest first}; none when the stored session
 * is another device's. */
JNIFN(pendingNotifications)(JNIEnv *env, jclass cls, jstring jpath, jstring jdevice) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *device = trim(arg(&c, jdevice));
    TRY(notify_open(&c, path));
    sqlite3_stmt *st = prep(c.cli,
        "SELECT m.event_id, m.conversation_id, c.kind, CASE WHEN c.title <> '' THEN c.title"
        " WHEN c.local_title <> '' THEN c.local_title ELSE m.sender_name END, m.sender_device_id, m.sender_name,"
        " m.content_kind, m.body, m.created_at_ms"
        " FROM messages m JOIN conversations c ON c.conversation_id = m.conversation_id"
        " JOIN account_session a ON a.id = 1 AND a.device_id = ?1"
        /* a call's offer and controls ring on the calls' own channel, not as messages */
        " WHERE m.sender_device_id <> ?1 AND m.deleted = 0 AND m.seq > c.read_seq"
        " AND m.content_kind NOT LIKE 'call\\_%' ESCAPE '\\' AND NOT EXISTS(SELECT 1"
        " FROM finished_notifications f WHERE f.device_id = ?1 AND f.event_id = m.event_id)"
        " ORDER BY m.seq, m.created_at_ms", "s", device);
    if (!st) FAIL("cannot read messages");
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_key(&c.out, "notifications");
    j_open(&c.out, '[');
    while (sqlite3_step(st) == SQLITE_ROW) {
#define T(i) ((const char *)sqlite3_column_text(st, i))
        j_open(&c.out, '{');
        j_str(&c.out, "event_id", T(0));
        j_str(&c.out, "conversation_id", T(1));
        j_str(&c.out, "conversation_kind", T(2));
        j_str(&c.out, "title", T(3));
        j_str(&c.out, "sender_device_id", T(4));
        j_str(&c.out, "sender_name", T(5));
        j_str(&c.out, "content_kind", T(6));
        j_str(&c.out, "body", T(7));
        j_int(&c.out, "created_at_ms", sqlite3_column_int64(st, 8));
        j_close(&c.out, '}');
#undef T
    }
    sqlite3_finalize(st);
    j_close(&c.out, ']');
    j_close(&c.out, '}');
done:
    return finish(&c, err);
}

/* {"ok":true,"event_id":..,"finished":true} the first time, "finished":false when it already was. */
JNIFN(finishNotification)(JNIEnv *env, jclass cls, jstring jpath, jstring jdevice, jstring jevent) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *device = trim(arg(&c, jdevice)), *event = trim(arg(&c, jevent));
    TRY(notify_open(&c, path));
    sqlite3_stmt *st = prep(c.cli, "SELECT 1 FROM messages WHERE event_id = ?", "s", event);
    int known = st && sqlite3_step(st) == SQLITE_ROW;
    sqlite3_finalize(st);
    if (!known) FAIL("unknown event");
    if (!DB_OK(run(c.cli, "INSERT OR IGNORE INTO finished_notifications(device_id, event_id, finished_at) VALUES(?,?,?)",
                   "ssi", device, event, now_s())))
        FAIL("cannot store notification");
    int finished = sqlite3_changes(c.cli) > 0;
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_str(&c.out, "event_id", event);
    j_bool(&c.out, "finished", finished);
    j_close(&c.out, '}');
done:
    return finish(&c, err);
}
