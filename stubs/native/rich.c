/*
 * rich.c -- rich messages of the native core's PLAIN STAND-IN (see the top comment of
 * messenger_android_jni.c and chat.c: client data in SQLite at databasePath, the "server" in a
 * shared SQLite file, no encryption).
 *
 * Calls: enqueueRichMessage (a new rich message, sent with the client's stored session),
 * enqueueRichEdit (a conditional edit of one's own rich message). Both answer in the versioned
 * envelope the rich editor reads: {"version":1,"ok":..,"errorCode":..}.
 *
 * A rich message is an ordinary chat.c message of content_kind "rich_text" whose body is the plain
 * text; its content (the JSON that RichMessageContent writes, kept unchanged) stands in
 * rich_contents on the server and on each client that has the message, and message JSON carries it
 * as rich_content. As with text edits (chat_edit_search.c), a message's revision is its edit count.
 */
#include "stub.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RICH_MAX_CONTENT 65536 /* bytes of the content JSON */
#define RICH_MAX_TEXT 4096     /* UTF-8 bytes of its text */

static const char RICH_SCHEMA[] =
    "CREATE TABLE IF NOT EXISTS rich_contents(event_id TEXT PRIMARY KEY, content TEXT NOT NULL);";

static const BlobStore RICH = {RICH_SCHEMA, RICH_SCHEMA, "cannot prepare rich message tables"};

static const char *rich_open(Call *c, const char *path) {
    const char *err = chat_open(c, path);
    return err ? err : blob_tables(c, &RICH);
}

#define RICH_FAIL(code) do { fail_reply(&c, code); goto done; } while (0)

/* The content's error code, or NULL when it is a version-1 object with a non-blank text within the
 * limits; *text gets the text (heap string). */
static const char *rich_check(sqlite3 *db, const char *content, char **text) {
    if (strlen(content) > RICH_MAX_CONTENT) return "RESOURCE_LIMIT";
    sqlite3_stmt *st = prep(db, "SELECT json_valid(?1) AND json_type(?1) = 'object' AND json_extract(?1, '$.version') = 1"
                                " AND json_type(?1, '$.text') = 'text', json_extract(?1, '$.text')", "s", content);
    int ok = st && sqlite3_step(st) == SQLITE_ROW && sqlite3_column_int(st, 0);
    if (ok) *text = col(st, 1);
    sqlite3_finalize(st);
    if (!ok || blank(*text)) return "INVALID_ARGUMENT";
    return strlen(*text) > RICH_MAX_TEXT ? "RESOURCE_LIMIT" : NULL;
}

/* The client's stored session, which must be deviceId's; *me gets the device. */
static const char *rich_session(Call *c, const char *device, char **token, char **me) {
    if (local_session(c, token, me) || strcmp(*me, device)) return "ACCOUNT_MISMATCH";
    return NULL;
}

/* Stores a new rich message on the client once per operation (its event id) and sends it; a send
 * that fails leaves it failed for a retry, as an unsent text. */
JNIFN(enqueueRichMessage)(JNIEnv *env, jclass cls, jstring jpath, jstring jdevice, jstring jconv, jstring jop,
                          jstring jcontent) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL, *code = NULL;
    char *path = arg(&c, jpath), *device = trim(arg(&c, jdevice)), *conv = trim(arg(&c, jconv));
    char *event_id = trim(arg(&c, jop)), *content = arg(&c, jcontent);
    char *token = NULL, *me = NULL, *dev = NULL, *text = NULL, *state = NULL, *other_conv = NULL;
    if (!*event_id) RICH_FAIL("INVALID_ARGUMENT");
    if (rich_open(&c, path)) RICH_FAIL("STORAGE_ERROR");
    if ((code = rich_check(c.cli, content, &text))) RICH_FAIL(code);
    if ((code = rich_session(&c, device, &token, &me))) RICH_FAIL(code);
    sqlite3_stmt *st = prep(c.cli, "SELECT state, conversation_id FROM messages WHERE event_id = ?", "s", event_id);
    if (st && sqlite3_step(st) == SQLITE_ROW) { state = col(st, 0); other_conv = col(st, 1); }
    sqlite3_finalize(st);
    if (other_conv && strcmp(other_conv, conv)) RICH_FAIL("OPERATION_CONFLICT");
    if (!state) {
        other_conv = scalar_text(c.cli, "SELECT conversation_id FROM conversations WHERE conversation_id = ?", "s", conv, NULL);
        if (!other_conv) RICH_FAIL("CONVERSATION_UNAVAILABLE");
        if (blob_pending(&c, me, conv, event_id, "rich_text", text) ||
            !DB_OK(run(c.cli, "INSERT OR REPLACE INTO rich_contents(event_id, content) VALUES(?,?)", "ss", event_id, content)))
            RICH_FAIL("STORAGE_ERROR");
    }
    if (!state || strcmp(state, "sent")) {
        /* The content reaches the server before the message, so no member pulls one without it. */
        run(c.srv, "INSERT OR REPLACE INTO rich_contents(event_id, content) VALUES(?,?)", "ss", event_id, content);
        run(c.cli, "UPDATE messages SET state = 'pending' WHERE event_id = ?", "s", event_id);
        if (who(&c, token, me, &dev))
            run(c.cli, "UPDATE messages SET state = 'failed', last_error = 'not signed in' WHERE event_id = ?", "s", event_id);
        else push(&c, me, event_id);
    }
    put_sent(&c, me, event_id, state != NULL);
done:
    free(token); free(me); free(dev); free(text); free(state); free(other_conv);
    return finish(&c, err);
}

/* Replaces the content of one's own rich message when expectedRevision is its edit count; each
 * accepted edit is kept as an operation, so repeating one is accepted again without a change. */
JNIFN(enqueueRichEdit)(JNIEnv *env, jclass cls, jstring jpath, jstring jdevice, jstring jconv, jstring jtarget,
                       jstring jop, jstring jcontent, jstring jrevision) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL, *code = NULL;
    char *path = arg(&c, jpath), *device = trim(arg(&c, jdevice)), *conv = trim(arg(&c, jconv));
    char *target = trim(arg(&c, jtarget)), *op = trim(arg(&c, jop)), *content = arg(&c, jcontent);
    char *revision = trim(arg(&c, jrevision));
    char *token = NULL, *me = NULL, *dev = NULL, *text = NULL, *done_target = NULL, *kind = NULL, *body = NULL;
    i64 edits = 0;
    int deleted = 0;
    if (!*op || !*target) RICH_FAIL("INVALID_ARGUMENT");
    if (rich_open(&c, path)) RICH_FAIL("STORAGE_ERROR");
    if ((code = rich_check(c.cli, content, &text))) RICH_FAIL(code);
    if ((code = rich_session(&c, device, &token, &me)) || who(&c, token, me, &dev)) RICH_FAIL("ACCOUNT_MISMATCH");
    if (begin_tx(&c)) RICH_FAIL("RETRY_REQUIRED");
    if ((code = edit_target(&c, conv, me, op, target, &done_target, &kind, &body, &edits, &deleted))) RICH_FAIL(code);
    if (deleted || strcmp(kind, "rich_text")) RICH_FAIL("NOT_EDITABLE");
    if (!done_target) {
        if (!*revision || atoll(revision) != edits) RICH_FAIL("EDIT_CONFLICT");
        if (!DB_OK(run(c.srv, "UPDATE messages SET body = ?, edited = edited + 1, rev = ? WHERE event_id = ?",
                       "sis", text, next_rev(c.srv), target)) ||
            !DB_OK(run(c.srv, "INSERT OR REPLACE INTO rich_contents(event_id, content) VALUES(?,?)", "ss", target, content)))
            RICH_FAIL("STORAGE_ERROR");
        edits++;
        run(c.srv, "INSERT INTO operations(operation_id, device_id, kind, target, created_at) VALUES(?,?,'edit',?,?)",
            "sssi", op, me, target, now_s());
        run(c.cli, "UPDATE messages SET body = ?, edited = ? WHERE event_id = ?", "sis", text, edits, target);
        run(c.cli, "INSERT OR REPLACE INTO rich_contents(event_id, content) VALUES(?,?)", "ss", target, content);
    }
    if (commit_tx(&c)) RICH_FAIL("RETRY_REQUIRED");
    edit_reply(&c, op, target, edits);
done:
    free(token); free(me); free(dev); free(text); free(done_target); free(kind); free(body);
    return finish(&c, err);
}

/* A pulled rich message's content reaches the client (chat.c's receive). */
void rich_pulled(Call *c, const char *event_id) {
    if (blob_tables(c, &RICH)) return;
    char *content = scalar_text(c->srv, "SELECT content FROM rich_contents WHERE event_id = ?", "s", event_id, NULL);
    if (content) run(c->cli, "INSERT OR REPLACE INTO rich_contents(event_id, content) VALUES(?,?)", "ss", event_id, content);
    free(content);
}

/* The stored content of a rich message as the JSON member key (chat.c's put_message: rich_content;
 * loadEditableMessage: rich). */
void rich_put_content(Buf *b, sqlite3 *cli, const char *key, const char *event_id) {
    char *content = scalar_text(cli, "SELECT content FROM rich_contents WHERE event_id = ?", "s", event_id, NULL);
    if (content) { j_key(b, key); j_raw(b, content); }
    free(content);
}
