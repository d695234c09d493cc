/*
 * stub.h -- helpers shared by the files of the native core's plain stand-in
 * (messenger_android_jni.c: accounts, sessions, device links; chat.c: conversations and messages;
 * voice.c: voice notes).
 */
#ifndef MESSENGER_STUB_H
#define MESSENGER_STUB_H

#include <jni.h>
#include <sqlite3.h>
#include <stddef.h>

typedef long long i64;

/* Growable text buffer. */
typedef struct { char *p; size_t n, cap; } Buf;

/* One JNI call: its arguments (freed by finish), its databases and its JSON result. */
typedef struct {
    JNIEnv *env;
    char *arg[10];
    int nargs;
    sqlite3 *cli, *srv;
    int in_tx; /* server transaction open */
    Buf out;
} Call;

#define FAIL(msg) do { err = (msg); goto done; } while (0)
#define TRY(expr) do { if ((err = (expr)) != NULL) goto done; } while (0)
#define DB_OK(rc) ((rc) == SQLITE_DONE)
#define JNIFN(name) JNIEXPORT jstring JNICALL Java_com_belmeza_messenger_NativeBridge_##name

i64 now_s(void);

void b_put(Buf *b, const char *s, size_t n);
void b_puts(Buf *b, const char *s);

/* JSON writer: members are separated automatically. */
void j_esc(Buf *b, const char *s);
void j_open(Buf *b, char c);
void j_close(Buf *b, char c);
void j_key(Buf *b, const char *k);
void j_str(Buf *b, const char *k, const char *v); /* NULL writes null */
void j_int(Buf *b, const char *k, i64 v);
void j_bool(Buf *b, const char *k, int v);
void j_time(Buf *b, const char *k, i64 t); /* ISO-8601 UTC */
void j_raw(Buf *b, const char *json);      /* a ready JSON value as the next element */

int rand_bytes(unsigned char *out, size_t n);
int rand_id(char *out, const char *prefix, size_t nbytes);
int rand_uuid(char out[37]); /* random version-4 UUID, lower case */

char *j_utf8(JNIEnv *env, jstring s);
char *trim(char *s);

/* SQL with bound parameters: fmt 's' = const char* (NULL binds NULL), 'i' = i64. */
sqlite3_stmt *prep(sqlite3 *db, const char *sql, const char *fmt, ...);
int run(sqlite3 *db, const char *sql, const char *fmt, ...);
char *col(sqlite3_stmt *st, int i);

char *arg(Call *c, jstring s);
const char *open_dbs(Call *c, const char *db_path);
const char *begin_tx(Call *c);
const char *commit_tx(Call *c);
jstring finish(Call *c, const char *err);
/* chat.c, shared with voice.c: both databases with the chat tables; the token's device (*dev);
 * membership; pushing an own stored message to the server; the result of a send. */
const char *chat_open(Call *c, const char *path);
const char *who(Call *c, const char *token, const char *device_id, char **dev);
int is_member(sqlite3 *srv, const char *conv, const char *dev);
/* A conversation's members are devices; every device of a member's account takes part in it. */
#define ACCOUNT_DEVICES(dev) "(SELECT device_id FROM devices WHERE user_id = (SELECT user_id FROM devices WHERE device_id = " dev "))"
const char *push(Call *c, const char *me, const char *event_id);
void put_sent(Call *c, const char *me, const char *event_id, int duplicate);
/* chat.c, shared by the blob stores (voice.c, attachment.c, rich.c): a store's own client and server tables
 * (NULL, or its error); a call on a conversation: the chat and store tables, the token's device (*me),
 * its membership and, with state, the local state of message event_id (*state, NULL when new); a
 * new message's pending local row of content kind kind with its body. */
typedef struct { const char *client, *server, *error; } BlobStore;
const char *blob_tables(Call *c, const BlobStore *store);
const char *blob_open(Call *c, const BlobStore *store, const char *path, const char *token, const char *device,
                      const char *conv, const char *event_id, char **me, char **state);
const char *blob_pending(Call *c, const char *me, const char *conv, const char *event_id, const char *kind,
                         const char *body);
/* voice.c: a pulled voice message's length and levels reach the client; its JSON fields. */
void voice_pulled(Call *c, const char *event_id);
void voice_put_fields(Buf *b, sqlite3 *cli, const char *event_id);
/* attachment.c: a pulled attachment message's metadata reaches the client; its JSON fields. */
void attachment_pulled(Call *c, const char *event_id);
void attachment_put_fields(Buf *b, sqlite3 *cli, const char *event_id);
extern const char ATTACHMENT_CLIENT_SCHEMA[]; /* its client table (search.c's kind filters read it) */
/* chat_edit_search.c: the failure envelope, the accepted-edit envelope and the check of an edit's target. */
void fail_reply(Call *c, const char *code);
void edit_reply(Call *c, const char *op, const char *target, i64 edits);
const char *edit_target(Call *c, const char *conv, const char *me, const char *op, const char *target,
                        char **done_target, char **kind, char **body, i64 *edits, int *deleted);
/* rich.c: a pulled rich message's content reaches the client; the stored content as member key. */
void rich_pulled(Call *c, const char *event_id);
void rich_put_content(Buf *b, sqlite3 *cli, const char *key, const char *event_id);
/* chat.c: clears a client database's chats unless they are device_id's (NULL: always). */
void chat_forget_others(sqlite3 *cli, const char *device_id);
/* chat.c, for the chat calls of other files */
i64 now_ms(void);
int blank(const char *s);
char *scalar_text(sqlite3 *db, const char *sql, const char *fmt, const char *a, const char *b);
const char *local_session(Call *c, char **token, char **dev);
i64 next_rev(sqlite3 *srv);
/* Message columns of the client's messages m, as put_message reads them; ?1 is the own device. */
#define MSG_COLS                                                                                           \
    "m.event_id, m.conversation_id, m.seq, m.sender_device_id, m.sender_name, m.content_kind, m.body,"     \
    " m.reply_target_id, m.reply_preview, m.created_at_ms, m.edited, m.deleted, m.state, m.last_error,"   \
    " EXISTS(SELECT 1 FROM members x WHERE x.conversation_id = m.conversation_id AND x.device_id <> ?1"    \
    " AND x.delivered_seq >= m.seq),"                                                                      \
    " EXISTS(SELECT 1 FROM members x WHERE x.conversation_id = m.conversation_id AND x.device_id <> ?1"    \
    " AND x.read_seq >= m.seq)"
void put_message(Buf *b, sqlite3_stmt *st, const char *me);
jstring chat_send(JNIEnv *env, jstring jpath, jstring jtoken, jstring jdevice, jstring jconv, jstring jevent,
                  jstring jtarget, jstring jtext, jstring jquote);

const char *auth(sqlite3 *srv, const char *token, const char *device_id, char **user_out);
int device_revoke(sqlite3 *srv, const char *device_id);
sqlite3 *open_db(const char *path, const char *schema); /* read-write, created if missing, schema run */

#endif
