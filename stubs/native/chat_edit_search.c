/*
 * chat_edit_search.c -- replies, edits and the conversation search of the native core's PLAIN
 * STAND-IN (see messenger_android_jni.c and chat.c: client data in SQLite at databasePath, the
 * "server" in a shared SQLite file, no encryption, {"ok":false,"error":"..."} on failure).
 *
 * Calls: sendQuotedReply, replyTargetState.
 */
#include "stub.h"
#include <stdlib.h>
#include <string.h>

JNIFN(sendQuotedReply)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice, jstring jpickle,
                       jstring jconv, jstring jevent, jstring jtarget, jstring jtext, jstring jquote) {
    (void)cls; (void)jpickle;
    return chat_send(env, jpath, jtoken, jdevice, jconv, jevent, jtarget, jtext, jquote);
}

/* What the client knows of a reply's target: {"ok":true,"state":AVAILABLE|DELETED|UNAVAILABLE|PREPARING}
 * (PREPARING while it is one's own message not yet sent; UNAVAILABLE when this device has no such
 * message in the conversation). */
JNIFN(replyTargetState)(JNIEnv *env, jclass cls, jstring jpath, jstring jdevice, jstring jconv, jstring jevent) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL, *state = "UNAVAILABLE";
    char *path = arg(&c, jpath), *device = trim(arg(&c, jdevice)), *conv = trim(arg(&c, jconv));
    char *event_id = trim(arg(&c, jevent));
    if (!strncmp(event_id, "local:", 6)) event_id += 6;
    TRY(chat_open(&c, path));
    sqlite3_stmt *st = prep(c.cli, "SELECT deleted, state FROM messages WHERE event_id = ? AND conversation_id = ?",
                            "ss", event_id, conv);
    if (st && sqlite3_step(st) == SQLITE_ROW)
        state = sqlite3_column_int(st, 0) ? "DELETED"
              : strcmp((const char *)sqlite3_column_text(st, 1), "sent") ? "PREPARING" : "AVAILABLE";
    sqlite3_finalize(st);
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_str(&c.out, "device_id", device);
    j_str(&c.out, "state", state);
    j_close(&c.out, '}');
done:
    return finish(&c, err);
}
