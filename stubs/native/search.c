/*
 * search.c -- the conversation search of the native core's PLAIN STAND-IN (see messenger_android_jni.c
 * and chat.c: client data in SQLite at databasePath, no encryption).
 *
 * Calls: beginLocalConversationSearch, beginLocalConversationSearchFiltered,
 * beginLocalConversationSearchInRange, nextLocalConversationSearch, cancelLocalConversationSearch,
 * loadLocalMessageWindow.
 *
 * A search runs over the messages this device has stored and the server has numbered (seq), newest
 * first: a text's or reply's body, or an attachment's caption or file name, holding the query
 * (case-insensitive), optionally narrowed to photos (image/...), videos (video/...) or other files,
 * one sender device and a half-open time range. A begun search is a row of local_searches (its
 * handle); a cursor is the seq below which the scan goes on. The conversation's revision is the
 * server revision it last pulled (conversations.pulled_rev), so a page or window of another
 * revision shows that the messages changed meanwhile. Answers: {"version":1,"ok":true,...}, or
 * {"version":1,"ok":false,"errorCode":...} with LocalSearchError's names.
 */
#include "stub.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char *SEARCH_SCHEMA =
    "CREATE TABLE IF NOT EXISTS local_searches(handle TEXT PRIMARY KEY, conversation_id TEXT NOT NULL,"
    " query TEXT NOT NULL, kind TEXT NOT NULL, sender TEXT, start_ms INTEGER NOT NULL, end_ms INTEGER NOT NULL);";

#define NO_END 9223372036854775807LL
#define SNIPPET_MAX 240 /* code points */

#define SEARCH_FAIL(code) do { fail_reply(&c, code); goto done; } while (0)

static void ok_head(Buf *b) {
    j_open(b, '{');
    j_int(b, "version", 1);
    j_bool(b, "ok", 1);
}

/* Opens the databases for the signed-in device_id's conversation conv: NULL, or an error code;
 * *revision gets the conversation's revision. */
static const char *search_open(Call *c, const char *path, const char *device, const char *conv, i64 *revision) {
    char *token = NULL, *me = NULL;
    const char *code = NULL;
    /* attachment.c's client table too, for the kind filters before any attachment arrived */
    if (chat_open(c, path) || sqlite3_exec(c->cli, SEARCH_SCHEMA, NULL, NULL, NULL) != SQLITE_OK ||
        sqlite3_exec(c->cli, ATTACHMENT_CLIENT_SCHEMA, NULL, NULL, NULL) != SQLITE_OK)
        code = "STORAGE_ERROR";
    else if (local_session(c, &token, &me) || strcmp(me, device)) code = "ACCOUNT_MISMATCH";
    else {
        sqlite3_stmt *st = prep(c->cli, "SELECT pulled_rev FROM conversations WHERE conversation_id = ?", "s", conv);
        if (st && sqlite3_step(st) == SQLITE_ROW) *revision = sqlite3_column_int64(st, 0);
        else code = "CONVERSATION_UNAVAILABLE";
        sqlite3_finalize(st);
    }
    free(token);
    free(me);
    return code;
}

/* Registers a search and answers its handle, first cursor and revision. */
static jstring begin(JNIEnv *env, jstring jpath, jstring jdevice, jstring jconv, jstring jquery, const char *kind,
                     const char *sender, i64 start_ms, i64 end_ms, jstring jfilter) {
    Call c = {.env = env};
    char *path = arg(&c, jpath), *device = trim(arg(&c, jdevice)), *conv = trim(arg(&c, jconv));
    char *query = trim(arg(&c, jquery)), *filter = jfilter ? arg(&c, jfilter) : NULL, *owned_kind = NULL;
    char *owned_sender = NULL, handle[48], cursor[24];
    i64 revision = 0, top = 0;
    const char *code = search_open(&c, path, device, conv, &revision);
    if (code) SEARCH_FAIL(code);
    if (filter) {
        sqlite3_stmt *st = prep(c.cli, "SELECT COALESCE(json_extract(?1, '$.kind'), 'all'), json_extract(?1, '$.senderDeviceId'),"
                                       " COALESCE(json_extract(?1, '$.startInclusiveMs'), 0),"
                                       " COALESCE(json_extract(?1, '$.endExclusiveMs'), ?2)", "si", filter, NO_END);
        if (!st || sqlite3_step(st) != SQLITE_ROW) { sqlite3_finalize(st); SEARCH_FAIL("INVALID_ARGUMENT"); }
        kind = owned_kind = col(st, 0);
        sender = owned_sender = col(st, 1);
        start_ms = sqlite3_column_int64(st, 2);
        end_ms = sqlite3_column_int64(st, 3);
        sqlite3_finalize(st);
    }
    if (strcmp(kind, "all") && strcmp(kind, "photo") && strcmp(kind, "video") && strcmp(kind, "file"))
        SEARCH_FAIL("INVALID_ARGUMENT");
    if (start_ms >= end_ms) SEARCH_FAIL("INVALID_ARGUMENT");
    if (!rand_id(handle, "search_", 16)) SEARCH_FAIL("STORAGE_ERROR");
    if (!DB_OK(run(c.cli, "INSERT INTO local_searches(handle, conversation_id, query, kind, sender, start_ms, end_ms)"
                          " VALUES(?,?,?,?,?,?,?)", "sssssii", handle, conv, query, kind, sender, start_ms, end_ms)))
        SEARCH_FAIL("STORAGE_ERROR");
    sqlite3_stmt *st = prep(c.cli, "SELECT COALESCE(MAX(seq), 0) FROM messages WHERE conversation_id = ?", "s", conv);
    if (st && sqlite3_step(st) == SQLITE_ROW) top = sqlite3_column_int64(st, 0);
    sqlite3_finalize(st);
    snprintf(cursor, sizeof cursor, "%lld", top + 1);
    ok_head(&c.out);
    j_str(&c.out, "coverage", "local-confirmed");
    j_str(&c.out, "handle", handle);
    j_str(&c.out, "cursor", cursor);
    j_int(&c.out, "revision", revision);
    j_bool(&c.out, "preparing", 0);
    j_close(&c.out, '}');
done:
    free(owned_kind);
    free(owned_sender);
    return finish(&c, NULL);
}

JNIFN(beginLocalConversationSearch)(JNIEnv *env, jclass cls, jstring jpath, jstring jdevice, jstring jconv, jstring jquery) {
    (void)cls;
    return begin(env, jpath, jdevice, jconv, jquery, "all", NULL, 0, NO_END, NULL);
}

JNIFN(beginLocalConversationSearchFiltered)(JNIEnv *env, jclass cls, jstring jpath, jstring jdevice, jstring jconv,
                                            jstring jquery, jstring jfilter) {
    (void)cls;
    return begin(env, jpath, jdevice, jconv, jquery, "all", NULL, 0, NO_END, jfilter);
}

JNIFN(beginLocalConversationSearchInRange)(JNIEnv *env, jclass cls, jstring jpath, jstring jdevice, jstring jconv,
                                           jstring jquery, jlong start_ms, jlong end_ms) {
    (void)cls;
    return begin(env, jpath, jdevice, jconv, jquery, "all", NULL, start_ms, end_ms, NULL);
}

/* The next page: at most limit hits below the cursor, newest first. */
JNIFN(nextLocalConversationSearch)(JNIEnv *env, jclass cls, jstring jpath, jstring jdevice, jstring jconv,
                                   jstring jhandle, jstring jcursor, jint limit) {
    (void)cls;
    Call c = {.env = env};
    char *path = arg(&c, jpath), *device = trim(arg(&c, jdevice)), *conv = trim(arg(&c, jconv));
    char *handle = trim(arg(&c, jhandle)), *cursor = trim(arg(&c, jcursor)), *end = NULL;
    char *query = NULL, *kind = NULL, *sender = NULL, next[24];
    i64 revision = 0, start_ms = 0, end_ms = NO_END, last = 0, scanned = 0;
    int n = 0, more = 0;
    Buf hits = {0};
    const char *code = search_open(&c, path, device, conv, &revision);
    if (code) SEARCH_FAIL(code);
    if (limit < 1 || limit > 50) SEARCH_FAIL("INVALID_ARGUMENT");
    i64 below = strtoll(cursor, &end, 10);
    if (!*cursor || *end) SEARCH_FAIL("INVALID_CURSOR");
    sqlite3_stmt *st = prep(c.cli, "SELECT query, kind, sender, start_ms, end_ms FROM local_searches"
                                   " WHERE handle = ? AND conversation_id = ?", "ss", handle, conv);
    if (st && sqlite3_step(st) == SQLITE_ROW) {
        query = col(st, 0); kind = col(st, 1); sender = col(st, 2);
        start_ms = sqlite3_column_int64(st, 3); end_ms = sqlite3_column_int64(st, 4);
    }
    sqlite3_finalize(st);
    if (!query) SEARCH_FAIL("INVALID_CURSOR");
    st = prep(c.cli,
        "SELECT m.event_id, m.seq, CASE WHEN m.body <> '' THEN m.body ELSE COALESCE(a.name, '') END"
        " FROM messages m LEFT JOIN attachments a ON a.event_id = m.event_id"
        " WHERE m.conversation_id = ?1 AND m.seq IS NOT NULL AND m.seq < ?2 AND m.deleted = 0"
        " AND m.content_kind IN ('text', 'reply', 'attachment')"
        " AND (?3 = '' OR instr(lower(m.body), lower(?3)) > 0 OR instr(lower(COALESCE(a.name, '')), lower(?3)) > 0)"
        " AND (?4 = 'all' OR (m.content_kind = 'attachment' AND CASE ?4 WHEN 'photo' THEN a.mime LIKE 'image/%'"
        " WHEN 'video' THEN a.mime LIKE 'video/%' ELSE a.mime NOT LIKE 'image/%' AND a.mime NOT LIKE 'video/%' END))"
        " AND (?5 IS NULL OR m.sender_device_id = ?5) AND m.created_at_ms >= ?6 AND m.created_at_ms < ?7"
        " ORDER BY m.seq DESC LIMIT ?8",
        "sisssiii", conv, below, query, kind, sender, start_ms, end_ms, (i64)limit + 1);
    if (!st) SEARCH_FAIL("STORAGE_ERROR");
    j_open(&hits, '[');
    while (sqlite3_step(st) == SQLITE_ROW) {
        if (++n > limit) { more = 1; break; }
        last = sqlite3_column_int64(st, 1);
        /* The snippet: the first SNIPPET_MAX code points. */
        const char *text = (const char *)sqlite3_column_text(st, 2);
        size_t cut = 0;
        for (int points = 0; text[cut]; cut++)
            if (((unsigned char)text[cut] & 0xC0) != 0x80 && ++points > SNIPPET_MAX) break;
        char *snippet = strndup(text, cut);
        j_open(&hits, '{');
        j_str(&hits, "eventId", (const char *)sqlite3_column_text(st, 0));
        j_int(&hits, "serverSequence", last);
        j_str(&hits, "snippet", snippet);
        j_close(&hits, '}');
        free(snippet);
    }
    sqlite3_finalize(st);
    j_close(&hits, ']');
    /* Scanned so far: every stored message from the newest down to the last hit (all when done). */
    st = prep(c.cli, "SELECT COUNT(*) FROM messages WHERE conversation_id = ? AND seq IS NOT NULL AND seq >= ?",
              "si", conv, more ? last : (i64)0);
    if (st && sqlite3_step(st) == SQLITE_ROW) scanned = sqlite3_column_int64(st, 0);
    sqlite3_finalize(st);
    snprintf(next, sizeof next, "%lld", last);
    ok_head(&c.out);
    j_str(&c.out, "coverage", "local-confirmed");
    j_str(&c.out, "handle", handle);
    j_key(&c.out, "hits");
    j_raw(&c.out, hits.p);
    j_str(&c.out, "nextCursor", more ? next : NULL);
    j_bool(&c.out, "scanComplete", !more);
    j_int(&c.out, "scannedCount", scanned);
    j_int(&c.out, "unavailableCount", 0);
    j_int(&c.out, "revision", revision);
    j_bool(&c.out, "preparing", 0);
    j_close(&c.out, '}');
done:
    free(hits.p); free(query); free(kind); free(sender);
    return finish(&c, NULL);
}

JNIFN(cancelLocalConversationSearch)(JNIEnv *env, jclass cls, jstring jpath, jstring jdevice, jstring jconv, jstring jhandle) {
    (void)cls;
    Call c = {.env = env};
    char *path = arg(&c, jpath), *device = trim(arg(&c, jdevice)), *conv = trim(arg(&c, jconv));
    char *handle = trim(arg(&c, jhandle));
    i64 revision = 0;
    const char *code = search_open(&c, path, device, conv, &revision);
    if (code) SEARCH_FAIL(code);
    run(c.cli, "DELETE FROM local_searches WHERE handle = ? AND conversation_id = ?", "ss", handle, conv);
    ok_head(&c.out);
    j_close(&c.out, '}');
done:
    return finish(&c, NULL);
}

/* The messages around event_id (before older, after newer ones, oldest first) for a search of the
 * same revision. */
JNIFN(loadLocalMessageWindow)(JNIEnv *env, jclass cls, jstring jpath, jstring jdevice, jstring jconv, jstring jevent,
                              jint before, jint after, jlong expected, jstring jhandle) {
    (void)cls;
    Call c = {.env = env};
    char *path = arg(&c, jpath), *device = trim(arg(&c, jdevice)), *conv = trim(arg(&c, jconv));
    char *event_id = trim(arg(&c, jevent)), *handle = trim(arg(&c, jhandle)), *known = NULL;
    i64 revision = 0, seq = -1, oldest = 0, newest = 0, total_older = 0, total_newer = 0;
    int n = 0;
    const char *code = search_open(&c, path, device, conv, &revision);
    if (code) SEARCH_FAIL(code);
    if (before < 0 || after < 0) SEARCH_FAIL("INVALID_ARGUMENT");
    known = scalar_text(c.cli, "SELECT handle FROM local_searches WHERE handle = ? AND conversation_id = ?", "ss", handle, conv);
    if (!known) SEARCH_FAIL("INVALID_CURSOR");
    if (expected != revision) SEARCH_FAIL("STALE_REVISION");
    sqlite3_stmt *st = prep(c.cli, "SELECT seq FROM messages WHERE event_id = ? AND conversation_id = ? AND seq IS NOT NULL",
                            "ss", event_id, conv);
    if (st && sqlite3_step(st) == SQLITE_ROW) seq = sqlite3_column_int64(st, 0);
    sqlite3_finalize(st);
    if (seq < 0) SEARCH_FAIL("RESULT_UNAVAILABLE");
    st = prep(c.cli, "SELECT SUM(seq < ?2), SUM(seq > ?2) FROM messages WHERE conversation_id = ?1 AND seq IS NOT NULL",
              "si", conv, seq);
    if (st && sqlite3_step(st) == SQLITE_ROW) { total_older = sqlite3_column_int64(st, 0); total_newer = sqlite3_column_int64(st, 1); }
    sqlite3_finalize(st);
    ok_head(&c.out);
    j_key(&c.out, "messages");
    j_open(&c.out, '[');
    st = prep(c.cli, "SELECT * FROM (SELECT " MSG_COLS " FROM messages m WHERE m.conversation_id = ?2"
                     " AND m.seq < ?3 ORDER BY m.seq DESC LIMIT ?4)"
                     " UNION ALL SELECT * FROM (SELECT " MSG_COLS " FROM messages m WHERE m.conversation_id = ?2"
                     " AND m.seq >= ?3 ORDER BY m.seq LIMIT ?5 + 1) ORDER BY 3",
              "ssiii", device, conv, seq, (i64)before, (i64)after);
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        i64 s = sqlite3_column_int64(st, 2);
        if (!n++) oldest = s;
        newest = s;
        put_message(&c.out, st, device);
    }
    sqlite3_finalize(st);
    j_close(&c.out, ']');
    j_str(&c.out, "targetId", event_id);
    j_int(&c.out, "revision", revision);
    j_bool(&c.out, "hasOlder", total_older > before);
    j_bool(&c.out, "hasNewer", total_newer > after);
    j_int(&c.out, "oldestSequence", oldest);
    j_int(&c.out, "newestSequence", newest);
    j_close(&c.out, '}');
done:
    free(known);
    return finish(&c, NULL);
}
