/*
 * attachment.c -- attachments of the native core's PLAIN STAND-IN (see the top comment of
 * messenger_android_jni.c; no encryption).
 *
 * Calls: sendAttachmentFile (a file message whose bytes the server keeps as sent, with its name,
 * type, size and thumbnail), downloadAttachmentToFile (those bytes, unchanged, written to a path).
 *
 * Server: attachments holds each attachment message's bytes and metadata. Client: attachments holds
 * the metadata of the attachment messages it has, which message JSON carries as attachment_name,
 * attachment_mime, attachment_size, attachment_thumbnail_mime and attachment_thumbnail (base64).
 * The message itself is an ordinary chat.c message of content_kind "attachment".
 */
#include "stub.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char ATTACHMENT_SERVER_SCHEMA[] =
    "CREATE TABLE IF NOT EXISTS attachments(event_id TEXT PRIMARY KEY, conversation_id TEXT NOT NULL,"
    " name TEXT NOT NULL, mime TEXT NOT NULL, size INTEGER NOT NULL, thumbnail_mime TEXT NOT NULL,"
    " thumbnail TEXT NOT NULL, data BLOB NOT NULL);";
const char ATTACHMENT_CLIENT_SCHEMA[] =
    "CREATE TABLE IF NOT EXISTS attachments(event_id TEXT PRIMARY KEY, name TEXT NOT NULL, mime TEXT NOT NULL,"
    " size INTEGER NOT NULL, thumbnail_mime TEXT NOT NULL, thumbnail TEXT NOT NULL);";
static const BlobStore ATTACHMENTS = {ATTACHMENT_CLIENT_SCHEMA, ATTACHMENT_SERVER_SCHEMA, "cannot prepare attachment tables"};

static void base64(Buf *b, const unsigned char *p, size_t n) {
    static const char *A = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char q[4];
    for (size_t i = 0; i < n; i += 3) {
        unsigned v = p[i] << 16 | (i + 1 < n ? p[i + 1] << 8 : 0) | (i + 2 < n ? p[i + 2] : 0);
        q[0] = A[v >> 18 & 63]; q[1] = A[v >> 12 & 63];
        q[2] = i + 1 < n ? A[v >> 6 & 63] : '=';
        q[3] = i + 2 < n ? A[v & 63] : '=';
        b_put(b, q, 4);
    }
    b_put(b, "", 0);
}

/* Sends an attachment once per clientEventId: the server keeps the file's bytes, then the message
 * is pushed as chat.c pushes a text. Repeating a sent one reports it as a duplicate. */
JNIEXPORT jstring JNICALL Java_com_belmeza_messenger_NativeBridge_sendAttachmentFile(
    JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice, jstring jpickle, jstring jconv,
    jstring jevent, jstring jname, jstring jmime, jstring jfile, jstring jthumb_mime, jbyteArray jthumb) {
    (void)cls; (void)jpickle;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device = trim(arg(&c, jdevice));
    char *conv = trim(arg(&c, jconv)), *event_id = trim(arg(&c, jevent)), *name = arg(&c, jname);
    char *mime = trim(arg(&c, jmime)), *file = arg(&c, jfile), *thumb_mime = trim(arg(&c, jthumb_mime));
    char *me = NULL, *state = NULL, *data = NULL;
    Buf thumb = {0};
    jsize tn = jthumb ? (*env)->GetArrayLength(env, jthumb) : 0;
    jbyte *tb = jthumb ? (*env)->GetByteArrayElements(env, jthumb, NULL) : NULL;
    long size = 0;
    if (!*event_id) FAIL("client event id required");
    if (!*name) FAIL("file name required");
    FILE *f = fopen(file, "rb");
    if (!f) FAIL("cannot read attachment file");
    if (fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0 &&
        (data = malloc((size_t)size)) && fread(data, 1, (size_t)size, f) != (size_t)size) size = -1;
    fclose(f);
    if (size == 0) FAIL("attachment is empty");
    if (size < 0 || !data) FAIL("cannot read attachment file");
    base64(&thumb, (const unsigned char *)tb, (size_t)tn);
    TRY(blob_open(&c, &ATTACHMENTS, path, token, device, conv, event_id, &me, &state));
    if (state && !strcmp(state, "sent")) { put_sent(&c, me, event_id, 1); goto done; }
    sqlite3_stmt *st = prep(c.srv, "INSERT OR IGNORE INTO attachments(event_id, conversation_id, name, mime, size, thumbnail_mime,"
                     " thumbnail, data) VALUES(?,?,?,?,?,?,?,?)", "ssssiss", event_id, conv, name, mime, (i64)size,
              tn ? thumb_mime : "", thumb.p);
    if (st) sqlite3_bind_blob(st, 8, data, (int)size, SQLITE_TRANSIENT);
    int rc = st ? sqlite3_step(st) : SQLITE_ERROR;
    sqlite3_finalize(st);
    if (!DB_OK(rc)) FAIL("cannot store attachment");
    if (!state) TRY(blob_pending(&c, me, conv, event_id, "attachment", ""));
    run(c.cli, "INSERT OR REPLACE INTO attachments(event_id, name, mime, size, thumbnail_mime, thumbnail)"
               " VALUES(?,?,?,?,?,?)", "sssiss", event_id, name, mime, (i64)size, tn ? thumb_mime : "", thumb.p);
    TRY(push(&c, me, event_id));
    put_sent(&c, me, event_id, state != NULL);
done:
    if (tb) (*env)->ReleaseByteArrayElements(env, jthumb, tb, JNI_ABORT);
    free(me); free(state); free(data); free(thumb.p);
    return finish(&c, err);
}

/* Writes a member's attachment bytes, unchanged, to destinationPath: {"ok":true,"size":n}. */
JNIEXPORT jstring JNICALL Java_com_belmeza_messenger_NativeBridge_downloadAttachmentToFile(
    JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice, jstring jpickle, jstring jconv,
    jstring jevent, jstring jdest) {
    (void)cls; (void)jpickle;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device = trim(arg(&c, jdevice));
    char *conv = trim(arg(&c, jconv)), *event_id = trim(arg(&c, jevent)), *dest = arg(&c, jdest), *me = NULL;
    TRY(blob_open(&c, &ATTACHMENTS, path, token, device, conv, event_id, &me, NULL));
    sqlite3_stmt *st = prep(c.srv, "SELECT a.data FROM attachments a JOIN messages m ON m.event_id = a.event_id"
                                   " WHERE a.event_id = ? AND a.conversation_id = ? AND m.deleted = 0", "ss", event_id, conv);
    if (!st || sqlite3_step(st) != SQLITE_ROW) { sqlite3_finalize(st); FAIL("attachment not found"); }
    int n = sqlite3_column_bytes(st, 0);
    const void *bytes = sqlite3_column_blob(st, 0);
    FILE *f = fopen(dest, "wb");
    int ok = f && fwrite(bytes, 1, (size_t)n, f) == (size_t)n;
    if (f && fclose(f) != 0) ok = 0;
    sqlite3_finalize(st);
    if (!ok) { remove(dest); FAIL("cannot write attachment file"); }
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_int(&c.out, "size", n);
    j_close(&c.out, '}');
done:
    free(me);
    return finish(&c, err);
}

/* A pulled attachment message's metadata reaches the client (chat.c's receive). */
void attachment_pulled(Call *c, const char *event_id) {
    if (blob_tables(c, &ATTACHMENTS)) return;
    sqlite3_stmt *st = prep(c->srv, "SELECT name, mime, size, thumbnail_mime, thumbnail FROM attachments WHERE event_id = ?",
                            "s", event_id);
    if (st && sqlite3_step(st) == SQLITE_ROW)
        run(c->cli, "INSERT OR REPLACE INTO attachments(event_id, name, mime, size, thumbnail_mime, thumbnail)"
                    " VALUES(?,?,?,?,?,?)", "sssiss", event_id, (const char *)sqlite3_column_text(st, 0),
            (const char *)sqlite3_column_text(st, 1), sqlite3_column_int64(st, 2),
            (const char *)sqlite3_column_text(st, 3), (const char *)sqlite3_column_text(st, 4));
    sqlite3_finalize(st);
}

/* The message JSON fields of an attachment message (chat.c's put_message). */
void attachment_put_fields(Buf *b, sqlite3 *cli, const char *event_id) {
    sqlite3_stmt *st = prep(cli, "SELECT name, mime, size, thumbnail_mime, thumbnail FROM attachments WHERE event_id = ?",
                            "s", event_id);
    if (st && sqlite3_step(st) == SQLITE_ROW) {
        j_str(b, "attachment_name", (const char *)sqlite3_column_text(st, 0));
        j_str(b, "attachment_mime", (const char *)sqlite3_column_text(st, 1));
        j_int(b, "attachment_size", sqlite3_column_int64(st, 2));
        j_str(b, "attachment_thumbnail_mime", (const char *)sqlite3_column_text(st, 3));
        j_str(b, "attachment_thumbnail", (const char *)sqlite3_column_text(st, 4));
    }
    sqlite3_finalize(st);
}
