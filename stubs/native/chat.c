/*
 * chat.c -- conversations and messages of the native core's PLAIN STAND-IN (see the top comment of
 * messenger_android_jni.c: client data in SQLite at databasePath, the "server" in a shared SQLite
 * file, no encryption, JSON results, {"ok":false,"error":"..."} on failure).
 *
 * Calls: receive, sync (the same), loadCached, createDirect, createGroup, sendText, sendReply,
 * retryMessage, flushOutgoing, markConversationRead, renameConversation, deleteMessage,
 * deleteMessageWithOperation.
 *
 * Server: conversations (kind direct/group, shared title), their member devices with the sequence
 * each has received (delivered_seq) and read (read_seq), and messages numbered by seq; every
 * message change (new, deleted) takes a new value of the global counter "rev", so a client pulls a
 * conversation's changes after the rev it last saw.
 * Client: the conversations it has seen (with its own title for a direct chat it started and its
 * read position), their members with display names, and the messages (its outgoing ones first
 * stored as 'pending', then 'sent' or 'failed'). A message's id is the clientEventId its sender
 * gave, so DurableSendQueue's local:<id> rows reconcile with it and a repeated send is idempotent.
 */
#include "stub.h"
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define DEFAULT_HISTORY 50 /* messages per conversation when historyLimit <= 0 */
#define PULL_PAGE 200      /* changes pulled per conversation per receive; more -> has_more */
#define MAX_MEMBERS 64

static const char *CHAT_SERVER_SCHEMA =
    "CREATE TABLE IF NOT EXISTS counters(name TEXT PRIMARY KEY, value INTEGER NOT NULL);"
    "CREATE TABLE IF NOT EXISTS conversations(conversation_id TEXT PRIMARY KEY, kind TEXT NOT NULL,"
    " title TEXT NOT NULL DEFAULT '', created_by TEXT NOT NULL, created_at INTEGER NOT NULL);"
    "CREATE TABLE IF NOT EXISTS conversation_members(conversation_id TEXT NOT NULL, device_id TEXT NOT NULL,"
    " delivered_seq INTEGER NOT NULL DEFAULT 0, read_seq INTEGER NOT NULL DEFAULT 0,"
    " PRIMARY KEY(conversation_id, device_id));"
    "CREATE TABLE IF NOT EXISTS messages(seq INTEGER PRIMARY KEY AUTOINCREMENT, event_id TEXT NOT NULL UNIQUE,"
    " conversation_id TEXT NOT NULL, sender_device_id TEXT NOT NULL, content_kind TEXT NOT NULL,"
    " body TEXT NOT NULL, reply_target_id TEXT, reply_preview TEXT, created_at_ms INTEGER NOT NULL,"
    " edited INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, rev INTEGER NOT NULL);"
    "CREATE INDEX IF NOT EXISTS messages_by_rev ON messages(conversation_id, rev);"
    "CREATE TABLE IF NOT EXISTS operations(operation_id TEXT PRIMARY KEY, device_id TEXT NOT NULL,"
    " kind TEXT NOT NULL, target TEXT NOT NULL, created_at INTEGER NOT NULL);";

static const char *CHAT_CLIENT_SCHEMA =
    "CREATE TABLE IF NOT EXISTS conversations(conversation_id TEXT PRIMARY KEY, kind TEXT NOT NULL,"
    " title TEXT NOT NULL DEFAULT '', local_title TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL,"
    " pulled_rev INTEGER NOT NULL DEFAULT 0, read_seq INTEGER NOT NULL DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS members(conversation_id TEXT NOT NULL, device_id TEXT NOT NULL,"
    " display_name TEXT NOT NULL DEFAULT '', delivered_seq INTEGER NOT NULL DEFAULT 0,"
    " read_seq INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(conversation_id, device_id));"
    "CREATE TABLE IF NOT EXISTS messages(event_id TEXT PRIMARY KEY, conversation_id TEXT NOT NULL, seq INTEGER,"
    " sender_device_id TEXT NOT NULL, sender_name TEXT NOT NULL DEFAULT '', content_kind TEXT NOT NULL,"
    " body TEXT NOT NULL, reply_target_id TEXT, reply_preview TEXT, created_at_ms INTEGER NOT NULL,"
    " edited INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
    " state TEXT NOT NULL DEFAULT 'sent', last_error TEXT);"
    "CREATE INDEX IF NOT EXISTS messages_by_conversation ON messages(conversation_id, seq);";

i64 now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (i64)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

int blank(const char *s) {
    while (*s && isspace((unsigned char)*s)) s++;
    return !*s;
}

/* One text value of a one-row query (heap string), or NULL. */
char *scalar_text(sqlite3 *db, const char *sql, const char *fmt, const char *a, const char *b) {
    sqlite3_stmt *st = prep(db, sql, fmt, a, b);
    char *v = st && sqlite3_step(st) == SQLITE_ROW ? col(st, 0) : NULL;
    sqlite3_finalize(st);
    return v;
}

/* Opens both databases with the chat tables. */
const char *chat_open(Call *c, const char *path) {
    const char *err = open_dbs(c, path);
    if (err) return err;
    if (sqlite3_exec(c->cli, CHAT_CLIENT_SCHEMA, NULL, NULL, NULL) != SQLITE_OK ||
        sqlite3_exec(c->srv, CHAT_SERVER_SCHEMA, NULL, NULL, NULL) != SQLITE_OK)
        return "cannot prepare chat tables";
    return NULL;
}

/* Authenticates token (and device_id when non-empty); *dev gets the token's device. The token is
 * kept as the client's current one, for the calls that take no token (rename, retry, read). */
const char *who(Call *c, const char *token, const char *device_id, char **dev) {
    *dev = scalar_text(c->srv, "SELECT device_id FROM sessions WHERE access_token = ?", "s", token, NULL);
    if (!*dev) return "invalid access token";
    if (*device_id && strcmp(device_id, *dev) != 0) return "access token does not belong to this device";
    char *user = NULL;
    const char *err = auth(c->srv, token, *dev, &user);
    free(user);
    if (!err) run(c->cli, "UPDATE account_session SET access_token = ? WHERE device_id = ?", "ss", token, *dev);
    return err;
}

/* The client's stored session: its access token and device (heap strings). */
const char *local_session(Call *c, char **token, char **dev) {
    sqlite3_stmt *st = prep(c->cli, "SELECT access_token, device_id FROM account_session WHERE id = 1", "");
    if (st && sqlite3_step(st) == SQLITE_ROW) { *token = col(st, 0); *dev = col(st, 1); }
    sqlite3_finalize(st);
    return *token && *dev ? NULL : "not signed in";
}

i64 next_rev(sqlite3 *srv) {
    run(srv, "INSERT INTO counters(name, value) VALUES('rev', 1)"
             " ON CONFLICT(name) DO UPDATE SET value = value + 1", "");
    sqlite3_stmt *st = prep(srv, "SELECT value FROM counters WHERE name = 'rev'", "");
    i64 v = st && sqlite3_step(st) == SQLITE_ROW ? sqlite3_column_int64(st, 0) : 0;
    sqlite3_finalize(st);
    return v;
}

int is_member(sqlite3 *srv, const char *conv, const char *dev) {
    char *x = scalar_text(srv, "SELECT device_id FROM conversation_members WHERE conversation_id = ?"
                          " AND device_id IN " ACCOUNT_DEVICES("?") " LIMIT 1", "ss", conv, dev);
    free(x);
    return x != NULL;
}

/* ------------------------------------------------------------------ blob stores (voice.c, attachment.c, rich.c) */

const char *blob_tables(Call *c, const BlobStore *store) {
    if (sqlite3_exec(c->cli, store->client, NULL, NULL, NULL) != SQLITE_OK ||
        sqlite3_exec(c->srv, store->server, NULL, NULL, NULL) != SQLITE_OK)
        return store->error;
    return NULL;
}

const char *blob_open(Call *c, const BlobStore *store, const char *path, const char *token, const char *device,
                      const char *conv, const char *event_id, char **me, char **state) {
    const char *err = chat_open(c, path);
    if (!err) err = blob_tables(c, store);
    if (!err) err = who(c, token, device, me);
    if (!err && !is_member(c->srv, conv, *me)) err = "unknown conversation";
    if (!err && state)
        *state = scalar_text(c->cli, "SELECT state FROM messages WHERE event_id = ? AND conversation_id = ?", "ss", event_id, conv);
    return err;
}

const char *blob_pending(Call *c, const char *me, const char *conv, const char *event_id, const char *kind,
                         const char *body) {
    char *name = scalar_text(c->cli, "SELECT display_name FROM account_session WHERE device_id = ?", "s", me, NULL);
    int rc = run(c->cli, "INSERT INTO messages(event_id, conversation_id, sender_device_id, sender_name, content_kind,"
                         " body, created_at_ms, state) VALUES(?,?,?,?,?,?,?,'pending')",
                 "ssssssi", event_id, conv, me, name ? name : "", kind, body, now_ms());
    free(name);
    return DB_OK(rc) ? NULL : "cannot store message locally";
}

/* ------------------------------------------------------------------ server -> client */

/* Copies one server conversation (title, kind, members with names and positions) to the client. */
static const char *copy_conversation(Call *c, const char *conv) {
    sqlite3_stmt *st = prep(c->srv, "SELECT kind, title, created_at FROM conversations WHERE conversation_id = ?",
                            "s", conv);
    int rc = SQLITE_ERROR;
    if (st && sqlite3_step(st) == SQLITE_ROW)
        rc = run(c->cli, "INSERT INTO conversations(conversation_id, kind, title, created_at) VALUES(?,?,?,?)"
                         " ON CONFLICT(conversation_id) DO UPDATE SET kind = excluded.kind, title = excluded.title",
                 "sssi", conv, (const char *)sqlite3_column_text(st, 0), (const char *)sqlite3_column_text(st, 1),
                 sqlite3_column_int64(st, 2));
    sqlite3_finalize(st);
    if (!DB_OK(rc)) return "cannot store conversation";
    run(c->cli, "DELETE FROM members WHERE conversation_id = ?", "s", conv);
    /* Another device of this client's account stands as this device. */
    char *me = scalar_text(c->cli, "SELECT device_id FROM account_session WHERE id = 1", "", NULL, NULL);
    st = prep(c->srv, "SELECT CASE WHEN m.device_id IN " ACCOUNT_DEVICES("?2") " THEN ?2 ELSE m.device_id END,"
                      " COALESCE(u.display_name, ''), m.delivered_seq, m.read_seq"
                      " FROM conversation_members m LEFT JOIN devices d ON d.device_id = m.device_id"
                      " LEFT JOIN users u ON u.user_id = d.user_id WHERE m.conversation_id = ?1", "ss", conv, me);
    free(me);
    while (st && sqlite3_step(st) == SQLITE_ROW)
        run(c->cli, "INSERT OR IGNORE INTO members(conversation_id, device_id, display_name, delivered_seq, read_seq)"
                    " VALUES(?,?,?,?,?)", "sssii", conv, (const char *)sqlite3_column_text(st, 0),
            (const char *)sqlite3_column_text(st, 1), sqlite3_column_int64(st, 2), sqlite3_column_int64(st, 3));
    sqlite3_finalize(st);
    return NULL;
}

/* Pulls one conversation's changes after the client's pulled_rev; reports the client's read
 * position and what it has received. *more when changes remain. Inside a server transaction. */
static const char *pull_conversation(Call *c, const char *me, const char *conv, int *more) {
    const char *err = copy_conversation(c, conv);
    if (err) return err;
    i64 pulled = 0, read_seq = 0, max_seq = 0;
    sqlite3_stmt *st = prep(c->cli, "SELECT pulled_rev, read_seq FROM conversations WHERE conversation_id = ?", "s", conv);
    if (st && sqlite3_step(st) == SQLITE_ROW) { pulled = sqlite3_column_int64(st, 0); read_seq = sqlite3_column_int64(st, 1); }
    sqlite3_finalize(st);
    st = prep(c->srv, "SELECT seq, event_id, sender_device_id, content_kind, body, reply_target_id, reply_preview,"
                      " created_at_ms, edited, deleted, rev FROM messages WHERE conversation_id = ? AND rev > ?"
                      /* a linked device gets what is sent after it joined; its history comes by transfer */
                      " AND created_at_ms >= (SELECT created_at * 1000 FROM devices WHERE device_id = ?)"
                      " ORDER BY rev LIMIT ?", "sisi", conv, pulled, me, (i64)PULL_PAGE + 1);
    int n = 0;
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        if (++n > PULL_PAGE) { *more = 1; break; }
        i64 seq = sqlite3_column_int64(st, 0);
        const char *t[6]; /* event_id, sender, kind, body, reply_target_id, reply_preview */
        for (int i = 0; i < 6; i++) t[i] = (const char *)sqlite3_column_text(st, i + 1);
        int rc = run(c->cli,
            "INSERT INTO messages(event_id, conversation_id, seq, sender_device_id, sender_name, content_kind, body,"
            " reply_target_id, reply_preview, created_at_ms, edited, deleted, state)"
            " VALUES(?1,?2,?3,?4,COALESCE((SELECT display_name FROM members WHERE conversation_id = ?2"
            " AND device_id = ?4),''),?5,?6,?7,?8,?9,?10,?11,'sent')"
            " ON CONFLICT(event_id) DO UPDATE SET seq = excluded.seq, sender_name = excluded.sender_name,"
            " content_kind = excluded.content_kind, body = excluded.body, reply_target_id = excluded.reply_target_id,"
            " reply_preview = excluded.reply_preview, edited = excluded.edited, deleted = excluded.deleted,"
            " state = 'sent', last_error = NULL",
            "ssisssssiii", t[0], conv, seq, t[1], t[2], t[3], t[4], t[5],
            sqlite3_column_int64(st, 7), sqlite3_column_int64(st, 8), sqlite3_column_int64(st, 9));
        if (!DB_OK(rc)) { sqlite3_finalize(st); return "cannot store message"; }
        if (!strcmp(t[2], "voice")) voice_pulled(c, t[0]);
        pulled = sqlite3_column_int64(st, 10);
        if (seq > max_seq) max_seq = seq;
        if (!strcmp(t[2], "attachment")) attachment_pulled(c, t[0]);
        if (!strcmp(t[2], "rich_text")) rich_pulled(c, t[0]);
    }
    sqlite3_finalize(st);
    run(c->cli, "UPDATE conversations SET pulled_rev = ? WHERE conversation_id = ?", "is", pulled, conv);
    run(c->srv, "UPDATE conversation_members SET delivered_seq = MAX(delivered_seq, ?), read_seq = MAX(read_seq, ?)"
                " WHERE conversation_id = ? AND device_id = ?", "iiss", max_seq, read_seq, conv, me);
    return NULL;
}

/* Pulls every conversation the device belongs to. */
static const char *pull_all(Call *c, const char *me, int *more) {
    char *ids[512];
    int n = 0;
    const char *err = NULL;
    sqlite3_stmt *st = prep(c->srv, "SELECT DISTINCT conversation_id FROM conversation_members WHERE device_id IN "
                                    ACCOUNT_DEVICES("?"), "s", me);
    while (st && n < 512 && sqlite3_step(st) == SQLITE_ROW) ids[n++] = col(st, 0);
    sqlite3_finalize(st);
    sqlite3_exec(c->cli, "BEGIN IMMEDIATE", NULL, NULL, NULL);
    for (int i = 0; i < n && !err; i++) err = pull_conversation(c, me, ids[i], more);
    sqlite3_exec(c->cli, err ? "ROLLBACK" : "COMMIT", NULL, NULL, NULL);
    for (int i = 0; i < n; i++) free(ids[i]);
    return err;
}

/* ------------------------------------------------------------------ JSON of the client's data */

/* The fields ui/chat/MessagePresentation reads, plus sender_name. */
void put_message(Buf *b, sqlite3_stmt *st, const char *me) {
#define T(i) ((const char *)sqlite3_column_text(st, i))
    int own = !strcmp(T(3), me), deleted = sqlite3_column_int(st, 11);
    const char *state = T(12);
    j_open(b, '{');
    j_str(b, "id", T(0));
    j_str(b, "event_id", T(0));
    j_str(b, "conversation_id", T(1));
    if (sqlite3_column_type(st, 2) != SQLITE_NULL) j_int(b, "server_sequence", sqlite3_column_int64(st, 2));
    j_str(b, "sender_device_id", T(3));
    j_str(b, "sender_name", T(4));
    j_bool(b, "own", own);
    j_int(b, "created_at_ms", sqlite3_column_int64(st, 9));
    j_str(b, "content_kind", T(5));
    /* A call message's body is its payload (calls.c). */
    int call = !strncmp(T(5), "call_", 5) && !deleted;
    j_str(b, "body", deleted || call ? "" : T(6));
    if (call) { j_key(b, "call_payload"); j_raw(b, T(6)); }
    if (T(7) && !deleted) j_str(b, "reply_target_id", T(7));
    if (T(8) && !deleted) j_str(b, "reply_preview", T(8));
    j_bool(b, "edited", sqlite3_column_int(st, 10));
    j_bool(b, "deleted", deleted);
    if (!strcmp(T(5), "voice")) voice_put_fields(b, sqlite3_db_handle(st), T(0));
    j_bool(b, "pending", !strcmp(state, "pending"));
    j_bool(b, "failed", !strcmp(state, "failed"));
    if (T(13)) j_str(b, "last_error", T(13));
    if (!strcmp(T(5), "attachment")) attachment_put_fields(b, sqlite3_db_handle(st), T(0));
    if (!strcmp(T(5), "rich_text") && !deleted) rich_put_content(b, sqlite3_db_handle(st), "rich_content", T(0));
    j_bool(b, "delivered", own && sqlite3_column_int(st, 14));
    j_bool(b, "read", own && sqlite3_column_int(st, 15));
    j_close(b, '}');
#undef T
}

/* One conversation: id, kind, title, members, peer (direct), unread_count, last_message, messages
 * (the newest `history`, oldest first) and has_older. */
static void put_conversation(Buf *b, sqlite3 *cli, const char *me, const char *conv, int history) {
    sqlite3_stmt *st = prep(cli, "SELECT kind, title, local_title, created_at, read_seq FROM conversations"
                                 " WHERE conversation_id = ?", "s", conv);
    if (!st || sqlite3_step(st) != SQLITE_ROW) { sqlite3_finalize(st); return; }
    char *kind = col(st, 0), *title = col(st, 1), *local_title = col(st, 2);
    i64 created_at = sqlite3_column_int64(st, 3), read_seq = sqlite3_column_int64(st, 4);
    sqlite3_finalize(st);

    Buf names = {0};
    char *peer = NULL, *peer_name = NULL;
    j_open(b, '{');
    j_str(b, "id", conv);
    j_str(b, "conversation_id", conv);
    j_str(b, "kind", kind);
    j_key(b, "members");
    j_open(b, '[');
    st = prep(cli, "SELECT device_id, display_name FROM members WHERE conversation_id = ? ORDER BY display_name, device_id",
              "s", conv);
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        const char *dev = (const char *)sqlite3_column_text(st, 0), *name = (const char *)sqlite3_column_text(st, 1);
        int self = !strcmp(dev, me);
        j_open(b, '{');
        j_str(b, "device_id", dev);
        j_str(b, "display_name", name);
        j_bool(b, "self", self);
        j_close(b, '}');
        if (!self) {
            if (names.n) b_puts(&names, ", ");
            b_puts(&names, name);
            if (!peer) { peer = strdup(dev); peer_name = strdup(name); }
        }
    }
    sqlite3_finalize(st);
    j_close(b, ']');
    /* Shared title (a group's name or a rename), else the starter's own name for a direct chat,
     * else the other members' names. */
    j_str(b, "title", *title ? title : *local_title ? local_title : names.p ? names.p : "");
    if (!strcmp(kind, "direct") && peer) {
        j_str(b, "peer_device_id", peer);
        j_str(b, "peer_display_name", peer_name);
    }
    j_time(b, "created_at", created_at);

    i64 unread = 0, total = 0;
    st = prep(cli, "SELECT COUNT(*), SUM(sender_device_id <> ? AND deleted = 0 AND seq > ?) FROM messages"
                   " WHERE conversation_id = ?", "sis", me, read_seq, conv);
    if (st && sqlite3_step(st) == SQLITE_ROW) { total = sqlite3_column_int64(st, 0); unread = sqlite3_column_int64(st, 1); }
    sqlite3_finalize(st);
    j_int(b, "unread_count", unread);

    /* Unsent messages (no seq yet) are the newest. */
    st = prep(cli, "SELECT * FROM (SELECT " MSG_COLS ", m.seq IS NULL AS unsent FROM messages m"
                   " WHERE m.conversation_id = ? ORDER BY unsent DESC, m.seq DESC, m.created_at_ms DESC LIMIT ?)"
                   " ORDER BY unsent, seq, created_at_ms", "ssi", me, conv, (i64)history);
    Buf last = {0};
    i64 last_at = created_at * 1000;
    j_key(b, "messages");
    j_open(b, '[');
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        last.n = 0;
        put_message(&last, st, me);
        j_raw(b, last.p);
        last_at = sqlite3_column_int64(st, 9);
    }
    sqlite3_finalize(st);
    j_close(b, ']');
    j_key(b, "last_message");
    j_raw(b, last.n ? last.p : "null");
    j_int(b, "last_activity_ms", last_at);
    j_bool(b, "has_older", total > history);
    j_close(b, '}');
    free(last.p);
    free(names.p);
    free(peer);
    free(peer_name);
    free(kind);
    free(title);
    free(local_title);
}

/* {"ok":true,"device_id":..,"conversations":[...] newest activity first (+ has_more when >= 0)} */
static void put_conversations(Call *c, const char *me, int history, int has_more) {
    if (history <= 0) history = DEFAULT_HISTORY;
    j_open(&c->out, '{');
    j_bool(&c->out, "ok", 1);
    j_str(&c->out, "device_id", me);
    j_key(&c->out, "conversations");
    j_open(&c->out, '[');
    sqlite3_stmt *st = prep(c->cli, "SELECT conversation_id FROM conversations c ORDER BY COALESCE((SELECT"
                                    " MAX(created_at_ms) FROM messages m WHERE m.conversation_id = c.conversation_id),"
                                    " c.created_at * 1000) DESC, conversation_id", "");
    while (st && sqlite3_step(st) == SQLITE_ROW)
        put_conversation(&c->out, c->cli, me, (const char *)sqlite3_column_text(st, 0), history);
    sqlite3_finalize(st);
    j_close(&c->out, ']');
    if (has_more >= 0) j_bool(&c->out, "has_more", has_more);
    j_close(&c->out, '}');
}

/* {"ok":true,"id":..,"conversation_id":..,"created":..,"conversation":{...}} */
static void put_one(Call *c, const char *me, const char *conv, int created) {
    j_open(&c->out, '{');
    j_bool(&c->out, "ok", 1);
    j_str(&c->out, "id", conv);
    j_str(&c->out, "conversation_id", conv);
    j_bool(&c->out, "created", created);
    j_key(&c->out, "conversation");
    put_conversation(&c->out, c->cli, me, conv, DEFAULT_HISTORY);
    j_close(&c->out, '}');
}

/* ------------------------------------------------------------------ receive / sync / loadCached */

static jstring do_receive(JNIEnv *env, jstring jpath, jstring jtoken, jstring jdevice, jint history) {
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device = trim(arg(&c, jdevice)), *me = NULL;
    int more = 0;
    TRY(chat_open(&c, path));
    TRY(who(&c, token, device, &me));
    TRY(begin_tx(&c));
    TRY(pull_all(&c, me, &more));
    TRY(commit_tx(&c));
    put_conversations(&c, me, history, more);
done:
    free(me);
    return finish(&c, err);
}

JNIFN(receive)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice, jstring jpickle, jint history) {
    (void)cls; (void)jpickle;
    return do_receive(env, jpath, jtoken, jdevice, history);
}

JNIFN(sync)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice, jstring jpickle, jint history) {
    (void)cls; (void)jpickle;
    return do_receive(env, jpath, jtoken, jdevice, history);
}

/* The client's stored conversations only; none when the stored session is another device's. */
JNIFN(loadCached)(JNIEnv *env, jclass cls, jstring jpath, jstring jdevice, jint history) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *device = trim(arg(&c, jdevice)), *token = NULL, *me = NULL;
    TRY(chat_open(&c, path));
    if (local_session(&c, &token, &me) || strcmp(me, device) != 0) {
        j_open(&c.out, '{');
        j_bool(&c.out, "ok", 1);
        j_key(&c.out, "conversations");
        j_raw(&c.out, "[]");
        j_close(&c.out, '}');
    } else put_conversations(&c, me, history, -1);
done:
    free(token);
    free(me);
    return finish(&c, err);
}

/* ------------------------------------------------------------------ creating conversations */

static int device_active(sqlite3 *srv, const char *dev) {
    char *x = scalar_text(srv, "SELECT device_id FROM devices WHERE device_id = ? AND revoked_at IS NULL", "s", dev, NULL);
    free(x);
    return x != NULL;
}

/* New conversation on the server with members[0..n) (the creator first). */
static const char *new_conversation(Call *c, const char *kind, const char *title, char **members, int n, char id[37]) {
    if (!rand_uuid(id)) return "no randomness";
    if (!DB_OK(run(c->srv, "INSERT INTO conversations(conversation_id, kind, title, created_by, created_at)"
                           " VALUES(?,?,?,?,?)", "ssssi", id, kind, title, members[0], now_s())))
        return "cannot create conversation";
    for (int i = 0; i < n; i++)
        if (!DB_OK(run(c->srv, "INSERT OR IGNORE INTO conversation_members(conversation_id, device_id) VALUES(?,?)",
                       "ss", id, members[i])))
            return "cannot create conversation";
    return NULL;
}

/* Opens the direct chat with peerDeviceId, creating it unless the two already have one. title is
 * the starter's own name for it (the peer sees the starter's display name). */
JNIFN(createDirect)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jpeer, jstring jtitle) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *peer = trim(arg(&c, jpeer));
    char *title = trim(arg(&c, jtitle)), *me = NULL, *existing = NULL, id[37];
    if (!*peer) FAIL("peer device id required");
    TRY(chat_open(&c, path));
    TRY(who(&c, token, "", &me));
    if (!strcmp(peer, me)) FAIL("cannot start a chat with this device");
    TRY(begin_tx(&c));
    if (!device_active(c.srv, peer)) FAIL("unknown device");
    existing = scalar_text(c.srv, "SELECT c.conversation_id FROM conversations c"
                                  " JOIN conversation_members a ON a.conversation_id = c.conversation_id AND a.device_id = ?"
                                  " JOIN conversation_members b ON b.conversation_id = c.conversation_id AND b.device_id = ?"
                                  " WHERE c.kind = 'direct' ORDER BY c.created_at LIMIT 1", "ss", me, peer);
    if (existing) snprintf(id, sizeof id, "%s", existing);
    else {
        char *members[2] = {me, peer};
        TRY(new_conversation(&c, "direct", "", members, 2, id));
    }
    TRY(copy_conversation(&c, id));
    TRY(commit_tx(&c));
    if (*title) run(c.cli, "UPDATE conversations SET local_title = ? WHERE conversation_id = ?", "ss", title, id);
    put_one(&c, me, id, !existing);
done:
    free(me);
    free(existing);
    return finish(&c, err);
}

/* memberDeviceIds: any list of device ids -- a JSON array, comma or space separated. */
JNIFN(createGroup)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jmembers, jstring jtitle) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *list = arg(&c, jmembers);
    char *title = trim(arg(&c, jtitle)), *me = NULL, *members[MAX_MEMBERS + 1], id[37];
    int n = 1;
    if (!*title) FAIL("group name required");
    TRY(chat_open(&c, path));
    TRY(who(&c, token, "", &me));
    members[0] = me;
    for (char *p = list; *p;) { /* split into runs of id characters */
        while (*p && !(isalnum((unsigned char)*p) || *p == '-' || *p == '_')) p++;
        char *start = p;
        while (isalnum((unsigned char)*p) || *p == '-' || *p == '_') p++;
        if (p == start) break;
        char save = *p;
        *p = 0; /* stays: start is one id */
        int dup = 0;
        for (int i = 0; i < n; i++) dup |= !strcmp(members[i], start);
        if (!dup) {
            if (n > MAX_MEMBERS) FAIL("too many members");
            members[n++] = start;
        }
        if (save) p++;
    }
    if (n < 2) FAIL("select at least one member");
    TRY(begin_tx(&c));
    for (int i = 1; i < n; i++)
        if (!device_active(c.srv, members[i])) FAIL("unknown device");
    TRY(new_conversation(&c, "group", title, members, n, id));
    TRY(copy_conversation(&c, id));
    TRY(commit_tx(&c));
    put_one(&c, me, id, 1);
done:
    free(me);
    return finish(&c, err);
}

/* ------------------------------------------------------------------ sending */

/* Pushes the client's outgoing message event_id to the server; marks it sent (with its seq) or
 * failed (with the reason). Idempotent: a message already on the server counts as sent. */
const char *push(Call *c, const char *me, const char *event_id) {
    const char *err = NULL;
    char *conv = NULL, *kind = NULL, *body = NULL, *target = NULL, *preview = NULL;
    i64 created = 0, seq = 0;
    sqlite3_stmt *st = prep(c->cli, "SELECT conversation_id, content_kind, body, reply_target_id, reply_preview,"
                                    " created_at_ms FROM messages WHERE event_id = ? AND sender_device_id = ?",
                            "ss", event_id, me);
    if (st && sqlite3_step(st) == SQLITE_ROW) {
        conv = col(st, 0); kind = col(st, 1); body = col(st, 2); target = col(st, 3); preview = col(st, 4);
        created = sqlite3_column_int64(st, 5);
    }
    sqlite3_finalize(st);
    if (!conv) return "message not found";
    if ((err = begin_tx(c))) goto done;
    if (!is_member(c->srv, conv, me)) { err = "not a member of this conversation"; goto done; }
    st = prep(c->srv, "SELECT seq, conversation_id, sender_device_id FROM messages WHERE event_id = ?", "s", event_id);
    if (st && sqlite3_step(st) == SQLITE_ROW) {
        seq = sqlite3_column_int64(st, 0);
        if (strcmp((const char *)sqlite3_column_text(st, 1), conv) || strcmp((const char *)sqlite3_column_text(st, 2), me))
            err = "client event id already used";
    }
    sqlite3_finalize(st);
    if (err) goto done;
    if (!seq) {
        if (!DB_OK(run(c->srv, "INSERT INTO messages(event_id, conversation_id, sender_device_id, content_kind, body,"
                               " reply_target_id, reply_preview, created_at_ms, rev) VALUES(?,?,?,?,?,?,?,?,?)",
                       "sssssssii", event_id, conv, me, kind, body, target, preview, created, next_rev(c->srv)))) {
            err = "cannot store message";
            goto done;
        }
        seq = sqlite3_last_insert_rowid(c->srv);
    }
    run(c->srv, "UPDATE conversation_members SET delivered_seq = MAX(delivered_seq, ?), read_seq = MAX(read_seq, ?)"
                " WHERE conversation_id = ? AND device_id = ?", "iiss", seq, seq, conv, me);
    err = commit_tx(c);
done:
    if (c->in_tx) { sqlite3_exec(c->srv, "ROLLBACK", NULL, NULL, NULL); c->in_tx = 0; }
    if (err) run(c->cli, "UPDATE messages SET state = 'failed', last_error = ? WHERE event_id = ?", "ss", err, event_id);
    else {
        run(c->cli, "UPDATE messages SET state = 'sent', seq = ?, last_error = NULL WHERE event_id = ?", "is", seq, event_id);
        /* one's own message is read up to here */
        run(c->cli, "UPDATE conversations SET read_seq = MAX(read_seq, ?) WHERE conversation_id = ?", "is", seq, conv);
    }
    free(conv); free(kind); free(body); free(target); free(preview);
    return err;
}

/* {"ok":true,"id":..,"event_id":..,"conversation_id":..,"duplicate":..,"message":{...}} */
void put_sent(Call *c, const char *me, const char *event_id, int duplicate) {
    j_open(&c->out, '{');
    j_bool(&c->out, "ok", 1);
    j_str(&c->out, "id", event_id);
    j_str(&c->out, "event_id", event_id);
    j_bool(&c->out, "duplicate", duplicate);
    sqlite3_stmt *st = prep(c->cli, "SELECT " MSG_COLS " FROM messages m WHERE m.event_id = ?", "ss", me, event_id);
    if (st && sqlite3_step(st) == SQLITE_ROW) {
        j_str(&c->out, "conversation_id", (const char *)sqlite3_column_text(st, 1));
        if (sqlite3_column_type(st, 2) != SQLITE_NULL) j_int(&c->out, "server_sequence", sqlite3_column_int64(st, 2));
        j_key(&c->out, "message");
        put_message(&c->out, st, me);
    }
    sqlite3_finalize(st);
    j_close(&c->out, '}');
}

/* sendText / sendReply / sendQuotedReply: stores the message locally once per clientEventId, then
 * pushes it. A reply's preview is its target's text, or the quote ({"start","end","text"}) that the
 * target's text holds; a reply to a deleted message has none. */
jstring chat_send(JNIEnv *env, jstring jpath, jstring jtoken, jstring jdevice, jstring jconv, jstring jevent,
                  jstring jtarget, jstring jtext, jstring jquote) {
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device = trim(arg(&c, jdevice));
    char *conv = trim(arg(&c, jconv)), *event_id = trim(arg(&c, jevent)), *text = arg(&c, jtext);
    char *target = jtarget ? trim(arg(&c, jtarget)) : NULL, *quote = jquote ? arg(&c, jquote) : NULL;
    char *me = NULL, *state = NULL, *other_conv = NULL, *name = NULL, *preview = NULL;
    if (!*event_id) FAIL("client event id required");
    if (blank(text)) FAIL("message is empty");
    if (target && !*target) FAIL("reply target required");
    TRY(chat_open(&c, path));
    TRY(who(&c, token, device, &me));
    sqlite3_stmt *st = prep(c.cli, "SELECT state, conversation_id FROM messages WHERE event_id = ?", "s", event_id);
    if (st && sqlite3_step(st) == SQLITE_ROW) { state = col(st, 0); other_conv = col(st, 1); }
    sqlite3_finalize(st);
    if (other_conv && strcmp(other_conv, conv) != 0) FAIL("client event id already used");
    if (state && !strcmp(state, "sent")) { put_sent(&c, me, event_id, 1); goto done; }
    if (!state) {
        free(other_conv);
        other_conv = scalar_text(c.cli, "SELECT conversation_id FROM conversations WHERE conversation_id = ?", "s", conv, NULL);
        if (!other_conv) FAIL("unknown conversation");
        if (target) {
            st = prep(c.srv, "SELECT CASE WHEN ?3 IS NULL THEN body ELSE json_extract(?3, '$.text') END, deleted,"
                             " ?3 IS NULL OR (json_valid(?3) AND instr(body, json_extract(?3, '$.text')) > 0)"
                             " FROM messages WHERE event_id = ?1 AND conversation_id = ?2", "sss", target, conv, quote);
            int found = st && sqlite3_step(st) == SQLITE_ROW, deleted = found && sqlite3_column_int(st, 1);
            int quoted = found && sqlite3_column_int(st, 2);
            if (found && !deleted) preview = col(st, 0);
            sqlite3_finalize(st);
            if (!found) FAIL("reply target not found");
            if (!deleted && !quoted) FAIL("quote not in reply target");
        }
        name = scalar_text(c.cli, "SELECT display_name FROM account_session WHERE device_id = ?", "s", me, NULL);
        if (!DB_OK(run(c.cli, "INSERT INTO messages(event_id, conversation_id, sender_device_id, sender_name, content_kind,"
                              " body, reply_target_id, reply_preview, created_at_ms, state) VALUES(?,?,?,?,?,?,?,?,?,'pending')",
                       "ssssssssi", event_id, conv, me, name ? name : "", target ? "reply" : "text", text, target,
                       preview, now_ms())))
            FAIL("cannot store message locally");
    }
    TRY(push(&c, me, event_id));
    put_sent(&c, me, event_id, state != NULL);
done:
    free(me); free(state); free(other_conv); free(name); free(preview);
    return finish(&c, err);
}

JNIFN(sendText)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice, jstring jpickle,
                jstring jconv, jstring jevent, jstring jtext) {
    (void)cls; (void)jpickle;
    return chat_send(env, jpath, jtoken, jdevice, jconv, jevent, NULL, jtext, NULL);
}

JNIFN(sendReply)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice, jstring jpickle,
                 jstring jconv, jstring jevent, jstring jtarget, jstring jtext) {
    (void)cls; (void)jpickle;
    return chat_send(env, jpath, jtoken, jdevice, jconv, jevent, jtarget, jtext, NULL);
}

/* Re-sends one of the client's own unsent (pending or failed) messages with the stored session. */
JNIFN(retryMessage)(JNIEnv *env, jclass cls, jstring jpath, jstring jevent) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *event_id = trim(arg(&c, jevent)), *token = NULL, *dev = NULL, *me = NULL, *state = NULL;
    if (!strncmp(event_id, "local:", 6)) event_id += 6;
    TRY(chat_open(&c, path));
    TRY(local_session(&c, &token, &dev));
    state = scalar_text(c.cli, "SELECT state FROM messages WHERE event_id = ? AND sender_device_id = ?", "ss", event_id, dev);
    if (!state) FAIL("message not found");
    TRY(who(&c, token, dev, &me));
    if (strcmp(state, "sent") != 0) {
        run(c.cli, "UPDATE messages SET state = 'pending' WHERE event_id = ?", "s", event_id);
        TRY(push(&c, me, event_id));
    }
    put_sent(&c, me, event_id, !strcmp(state, "sent"));
done:
    free(token); free(dev); free(me); free(state);
    return finish(&c, err);
}

/* Pushes every unsent own message: {"ok":true,"sent":n,"failed":m}. */
JNIFN(flushOutgoing)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice, jstring jpickle) {
    (void)cls; (void)jpickle;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device = trim(arg(&c, jdevice)), *me = NULL;
    char *ids[256];
    int n = 0, sent = 0;
    TRY(chat_open(&c, path));
    TRY(who(&c, token, device, &me));
    sqlite3_stmt *st = prep(c.cli, "SELECT event_id FROM messages WHERE sender_device_id = ? AND state <> 'sent'"
                                   " ORDER BY created_at_ms LIMIT 256", "s", me);
    while (st && sqlite3_step(st) == SQLITE_ROW) ids[n++] = col(st, 0);
    sqlite3_finalize(st);
    for (int i = 0; i < n; i++) {
        sent += push(&c, me, ids[i]) == NULL;
        free(ids[i]);
    }
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_int(&c.out, "sent", sent);
    j_int(&c.out, "failed", n - sent);
    j_close(&c.out, '}');
done:
    free(me);
    return finish(&c, err);
}

/* ------------------------------------------------------------------ read, rename, delete */

/* Everything in the conversation counts as read here; the server learns the position now when
 * the stored session is valid, else on the next receive. */
JNIFN(markConversationRead)(JNIEnv *env, jclass cls, jstring jpath, jstring jconv) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *conv = trim(arg(&c, jconv)), *token = NULL, *dev = NULL, *me = NULL;
    TRY(chat_open(&c, path));
    if (!DB_OK(run(c.cli, "UPDATE conversations SET read_seq = MAX(read_seq, (SELECT COALESCE(MAX(seq), 0)"
                          " FROM messages WHERE conversation_id = ?1)) WHERE conversation_id = ?1", "s", conv)))
        FAIL("cannot mark read");
    if (!sqlite3_changes(c.cli)) FAIL("unknown conversation");
    char *seq = scalar_text(c.cli, "SELECT read_seq FROM conversations WHERE conversation_id = ?", "s", conv, NULL);
    if (seq && !local_session(&c, &token, &dev) && !who(&c, token, dev, &me))
        run(c.srv, "UPDATE conversation_members SET read_seq = MAX(read_seq, ?) WHERE conversation_id = ?"
                   " AND device_id = ?", "iss", (i64)atoll(seq), conv, me);
    free(seq);
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_str(&c.out, "conversation_id", conv);
    j_int(&c.out, "unread_count", 0);
    j_close(&c.out, '}');
done:
    free(token); free(dev); free(me);
    return finish(&c, err);
}

/* Sets the title every member sees (with the stored session). */
JNIFN(renameConversation)(JNIEnv *env, jclass cls, jstring jpath, jstring jconv, jstring jtitle) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *conv = trim(arg(&c, jconv)), *title = trim(arg(&c, jtitle));
    char *token = NULL, *dev = NULL, *me = NULL;
    if (!*title) FAIL("title required");
    TRY(chat_open(&c, path));
    TRY(local_session(&c, &token, &dev));
    TRY(who(&c, token, dev, &me));
    TRY(begin_tx(&c));
    if (!is_member(c.srv, conv, me)) FAIL("unknown conversation");
    if (!DB_OK(run(c.srv, "UPDATE conversations SET title = ? WHERE conversation_id = ?", "ss", title, conv)))
        FAIL("cannot rename conversation");
    TRY(copy_conversation(&c, conv));
    TRY(commit_tx(&c));
    put_one(&c, me, conv, 0);
done:
    free(token); free(dev); free(me);
    return finish(&c, err);
}

/* Deletes one's own message for every member; repeating an operation (or a delete) is a no-op.
 * An own message that never reached the server is just dropped. */
static jstring do_delete(JNIEnv *env, jstring jpath, jstring jtoken, jstring jdevice, jstring jconv,
                         jstring jtarget, jstring jop) {
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device = trim(arg(&c, jdevice));
    char *conv = trim(arg(&c, jconv)), *target = trim(arg(&c, jtarget)), *op = jop ? trim(arg(&c, jop)) : "";
    char *me = NULL, *done_target = NULL, *sender = NULL;
    if (!strncmp(target, "local:", 6)) target += 6;
    TRY(chat_open(&c, path));
    TRY(who(&c, token, device, &me));
    TRY(begin_tx(&c));
    if (*op) done_target = scalar_text(c.srv, "SELECT target FROM operations WHERE operation_id = ?", "s", op, NULL);
    if (done_target && strcmp(done_target, target) != 0) FAIL("operation id already used");
    if (!is_member(c.srv, conv, me)) FAIL("unknown conversation");
    sqlite3_stmt *st = prep(c.srv, "SELECT sender_device_id, deleted FROM messages WHERE event_id = ? AND conversation_id = ?",
                            "ss", target, conv);
    int found = st && sqlite3_step(st) == SQLITE_ROW, deleted = found && sqlite3_column_int(st, 1);
    if (found) sender = col(st, 0);
    sqlite3_finalize(st);
    if (!found) {
        if (!DB_OK(run(c.cli, "DELETE FROM messages WHERE event_id = ? AND conversation_id = ? AND sender_device_id = ?"
                              " AND state <> 'sent'", "sss", target, conv, me)) || !sqlite3_changes(c.cli))
            FAIL("message not found");
    } else {
        if (strcmp(sender, me) != 0) FAIL("only the sender can delete a message");
        if (!deleted && !DB_OK(run(c.srv, "UPDATE messages SET deleted = 1, body = '', reply_preview = NULL, rev = ?"
                                          " WHERE event_id = ?", "is", next_rev(c.srv), target)))
            FAIL("cannot delete message");
        if (*op && !done_target)
            run(c.srv, "INSERT INTO operations(operation_id, device_id, kind, target, created_at) VALUES(?,?,'delete',?,?)",
                "sssi", op, me, target, now_s());
        run(c.cli, "UPDATE messages SET deleted = 1, body = '', reply_preview = NULL WHERE event_id = ?", "s", target);
    }
    TRY(commit_tx(&c));
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_str(&c.out, "conversation_id", conv);
    j_str(&c.out, "target_event_id", target);
    if (*op) j_str(&c.out, "operation_id", op);
    j_bool(&c.out, "deleted", 1);
    j_close(&c.out, '}');
done:
    free(me); free(done_target); free(sender);
    return finish(&c, err);
}

JNIFN(deleteMessage)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice, jstring jpickle,
                     jstring jconv, jstring jtarget) {
    (void)cls; (void)jpickle;
    return do_delete(env, jpath, jtoken, jdevice, jconv, jtarget, NULL);
}

JNIFN(deleteMessageWithOperation)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice,
                                  jstring jpickle, jstring jconv, jstring jtarget, jstring jop) {
    (void)cls; (void)jpickle;
    return do_delete(env, jpath, jtoken, jdevice, jconv, jtarget, jop);
}

/* Drops the chat data of another account from a client database (sign-in of a new device). */
void chat_forget_others(sqlite3 *cli, const char *device_id) {
    char *old = scalar_text(cli, "SELECT device_id FROM account_session WHERE id = 1", "", NULL, NULL);
    if (!old || !device_id || strcmp(old, device_id) != 0)
        sqlite3_exec(cli, "DELETE FROM messages; DELETE FROM members; DELETE FROM conversations;", NULL, NULL, NULL);
    free(old);
}
