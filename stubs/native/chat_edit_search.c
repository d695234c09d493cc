/*
 * chat_edit_search.c -- replies and edits of the native core's PLAIN STAND-IN (the conversation
 * search is search.c; see messenger_android_jni.c and chat.c: client data in SQLite at databasePath,
 * the "server" in a shared SQLite file, no encryption, {"ok":false,"error":"..."} on failure).
 *
 * Calls: sendQuotedReply, replyTargetState, loadEditableMessage, editTextConditionally,
 * editCaptionConditionally, confirmLegacyEditReceipt.
 *
 * Edits: a message's revision is its edit count (messages.edited), so an edit based on an older
 * revision is refused as EDIT_CONFLICT; each accepted edit is kept as an operation (kind 'edit'),
 * so repeating one is accepted again without a second change. The edit calls answer in the
 * versioned envelope NativeMessageEditRepository reads: {"version":1,"ok":..,"errorCode":..}.
 * Captions are the body of an attachment message (content kinds image, video, file); this
 * stand-in keeps no caption entities.
 */
#include "stub.h"
#include <stdio.h>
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

/* ------------------------------------------------------------------ edits */

/* The failed call's envelope, as the edits, rich messages (rich.c) and the search (search.c) answer. */
void fail_reply(Call *c, const char *code) {
    c->out.n = 0;
    j_open(&c->out, '{');
    j_int(&c->out, "version", 1);
    j_bool(&c->out, "ok", 0);
    j_str(&c->out, "errorCode", code);
    j_close(&c->out, '}');
}

#define EDIT_FAIL(code) do { fail_reply(&c, code); goto done; } while (0)

/* An accepted edit's envelope (here and rich.c): the edit's operation, its target and the new revision. */
void edit_reply(Call *c, const char *op, const char *target, i64 edits) {
    char rev[24];
    snprintf(rev, sizeof rev, "%lld", edits);
    j_open(&c->out, '{');
    j_int(&c->out, "version", 1);
    j_bool(&c->out, "ok", 1);
    j_bool(&c->out, "accepted", 1);
    j_str(&c->out, "event_id", op);
    j_str(&c->out, "target_event_id", target);
    j_str(&c->out, "revision", rev);
    j_close(&c->out, '}');
}
#define IS_CAPTION_KIND(k) (!strcmp(k, "image") || !strcmp(k, "video") || !strcmp(k, "file"))

/* {"version":1,"ok":true,"text":..,"revision":"<edits>","caption":..} for one's own sent message; a rich
 * message's also "rich": its content (rich.c). */
JNIFN(loadEditableMessage)(JNIEnv *env, jclass cls, jstring jpath, jstring jdevice, jstring jconv, jstring jevent) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *device = trim(arg(&c, jdevice)), *conv = trim(arg(&c, jconv));
    char *event_id = trim(arg(&c, jevent));
    if (chat_open(&c, path)) EDIT_FAIL("STORAGE_ERROR");
    sqlite3_stmt *st = prep(c.cli, "SELECT sender_device_id, content_kind, body, edited, deleted, state FROM messages"
                                   " WHERE event_id = ? AND conversation_id = ?", "ss", event_id, conv);
    if (!st || sqlite3_step(st) != SQLITE_ROW) { sqlite3_finalize(st); EDIT_FAIL("CONVERSATION_UNAVAILABLE"); }
    const char *kind = (const char *)sqlite3_column_text(st, 1);
    int caption = IS_CAPTION_KIND(kind);
    const char *code = strcmp((const char *)sqlite3_column_text(st, 0), device) ? "NOT_OWNER"
                     : sqlite3_column_int(st, 4) || (!caption && strcmp(kind, "text") && strcmp(kind, "reply") && strcmp(kind, "rich_text")) ? "NOT_EDITABLE"
                     : strcmp((const char *)sqlite3_column_text(st, 5), "sent") ? "PREPARING" : NULL;
    if (code) fail_reply(&c, code);
    else {
        char rev[24];
        snprintf(rev, sizeof rev, "%lld", (i64)sqlite3_column_int64(st, 3));
        j_open(&c.out, '{');
        j_int(&c.out, "version", 1);
        j_bool(&c.out, "ok", 1);
        j_str(&c.out, "event_id", event_id);
        j_str(&c.out, "text", (const char *)sqlite3_column_text(st, 2));
        j_str(&c.out, "revision", rev);
        j_bool(&c.out, "caption", caption);
        if (!strcmp(kind, "rich_text")) rich_put_content(&c.out, c.cli, "rich", event_id);
        j_close(&c.out, '}');
    }
    sqlite3_finalize(st);
done:
    return finish(&c, err);
}

/* An edit's target on the server, checked as the edits and rich edits (rich.c) check it: the
 * conversation's member edits a message of their own, and the operation id names no other target
 * (*done_target is set when the operation was already applied). NULL, or the error code. */
const char *edit_target(Call *c, const char *conv, const char *me, const char *op, const char *target,
                        char **done_target, char **kind, char **body, i64 *edits, int *deleted) {
    if (!is_member(c->srv, conv, me)) return "CONVERSATION_UNAVAILABLE";
    *done_target = scalar_text(c->srv, "SELECT target FROM operations WHERE operation_id = ?", "s", op, NULL);
    if (*done_target && strcmp(*done_target, target)) return "OPERATION_CONFLICT";
    char *sender = NULL;
    sqlite3_stmt *st = prep(c->srv, "SELECT sender_device_id, content_kind, body, edited, deleted FROM messages"
                                    " WHERE event_id = ? AND conversation_id = ?", "ss", target, conv);
    if (st && sqlite3_step(st) == SQLITE_ROW) {
        sender = col(st, 0); *kind = col(st, 1); *body = col(st, 2);
        *edits = sqlite3_column_int64(st, 3); *deleted = sqlite3_column_int(st, 4);
    }
    sqlite3_finalize(st);
    const char *code = !sender ? "CONVERSATION_UNAVAILABLE" : strcmp(sender, me) ? "NOT_OWNER" : NULL;
    free(sender);
    return code;
}

/* Applies an edit on the server (and the client's copy). revision NULL: only confirms an edit
 * already applied (the operation, or the same text). */
static jstring do_edit(JNIEnv *env, jstring jpath, jstring jtoken, jstring jdevice, jstring jconv, jstring jevent,
                       jstring jtext, jstring jop, jstring jrevision, int caption) {
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *device = trim(arg(&c, jdevice)), *conv = trim(arg(&c, jconv));
    char *event_id = trim(arg(&c, jevent)), *text = arg(&c, jtext), *op = trim(arg(&c, jop));
    char *token = jtoken ? trim(arg(&c, jtoken)) : NULL, *revision = jrevision ? trim(arg(&c, jrevision)) : NULL;
    char *me = NULL, *dev = NULL, *stored = NULL, *done_target = NULL, *kind = NULL, *body = NULL;
    i64 edits = 0;
    int deleted = 0;
    if (!*op || (!caption && blank(text))) EDIT_FAIL("INVALID_ARGUMENT");
    if (chat_open(&c, path)) EDIT_FAIL("STORAGE_ERROR");
    if (!token && local_session(&c, &stored, &dev)) EDIT_FAIL("ACCOUNT_MISMATCH");
    if (!token) token = stored;
    if (who(&c, token, device, &me)) EDIT_FAIL("ACCOUNT_MISMATCH");
    if (begin_tx(&c)) EDIT_FAIL("RETRY_REQUIRED");
    const char *code = edit_target(&c, conv, me, op, event_id, &done_target, &kind, &body, &edits, &deleted);
    if (code) EDIT_FAIL(code);
    if (deleted || (caption ? !IS_CAPTION_KIND(kind) : strcmp(kind, "text") && strcmp(kind, "reply")))
        EDIT_FAIL("NOT_EDITABLE");
    if (!done_target) {
        if (!revision) { if (strcmp(body, text)) EDIT_FAIL("RETRY_REQUIRED"); }
        else if (atoll(revision) != edits || !*revision) EDIT_FAIL("EDIT_CONFLICT");
        else {
            if (!DB_OK(run(c.srv, "UPDATE messages SET body = ?, edited = edited + 1, rev = ? WHERE event_id = ?",
                           "sis", text, next_rev(c.srv), event_id)))
                EDIT_FAIL("STORAGE_ERROR");
            edits++;
            run(c.cli, "UPDATE messages SET body = ?, edited = ? WHERE event_id = ?", "sis", text, edits, event_id);
        }
        run(c.srv, "INSERT INTO operations(operation_id, device_id, kind, target, created_at) VALUES(?,?,'edit',?,?)",
            "sssi", op, me, event_id, now_s());
    }
    if (commit_tx(&c)) EDIT_FAIL("RETRY_REQUIRED");
    edit_reply(&c, op, event_id, edits);
done:
    free(me); free(dev); free(stored); free(done_target); free(kind); free(body);
    return finish(&c, err);
}

JNIFN(editTextConditionally)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice, jstring jpickle,
                             jstring jconv, jstring jevent, jstring jtext, jstring jop, jstring jrevision) {
    (void)cls; (void)jpickle;
    return do_edit(env, jpath, jtoken, jdevice, jconv, jevent, jtext, jop, jrevision, 0);
}

JNIFN(editCaptionConditionally)(JNIEnv *env, jclass cls, jstring jpath, jstring jdevice, jstring jconv, jstring jevent,
                                jstring jtext, jstring jentities, jstring jop, jstring jrevision) {
    (void)cls; (void)jentities;
    return do_edit(env, jpath, NULL, jdevice, jconv, jevent, jtext, jop, jrevision, 1);
}

JNIFN(confirmLegacyEditReceipt)(JNIEnv *env, jclass cls, jstring jpath, jstring jdevice, jstring jconv, jstring jevent,
                                jstring jtext, jstring jop) {
    (void)cls;
    return do_edit(env, jpath, NULL, jdevice, jconv, jevent, jtext, jop, NULL, 0);
}
