/*
 * messenger_android_jni.c -- PLAIN STAND-IN for the app's native core (libmessenger_android_jni).
 *
 * This is NOT the real core. It exists only so the app can be run and tested here without the
 * real library. There is no encryption at all: pickle keys are stored as given and never used.
 *
 * It plays two roles at once, each backed by SQLite:
 *   - the client core: per-instance data in the SQLite file at the `databasePath` each call passes;
 *   - the messenger server: shared data in a second SQLite file, taken from the environment
 *     variable MESSENGER_SERVER_DB, or else `messenger-server.sqlite3` in the directory of the
 *     client database (for calls without a databasePath: the most recent one seen in this process).
 * So two app instances with different database paths but one server file can talk to each other.
 *
 * Every call returns a JSON string; failures are {"ok":false,"error":"<reason>"}.
 * Output JSON is pure ASCII (non-ASCII escaped as \uXXXX), so NewStringUTF is always safe.
 * Times handed to Kotlin are ISO-8601 UTC strings ("2024-05-01T12:00:00Z"), as Instant.parse expects.
 *
 * Implemented here: activate, refreshSession, beginDeviceLink, deviceLinkStatus,
 * cancelDeviceLink, approveDeviceLink, claimDeviceLink, advanceTargetDeviceLink,
 * listAccountDevices, removeCurrentAccountDevice. Conversations and messages: chat.c.
 * Helpers shared by both files: stub.h. Device ids are random UUIDs (contacts are added by UUID).
 *
 * Device link states: pending (code issued) -> claimed (target entered the code) -> approved
 * (source approved) -> completed (target received its session); or cancelled / expired.
 */
#include "stub.h"
#include <ctype.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define ACCESS_TTL (60 * 60)            /* access token: 1 hour */
#define REFRESH_TTL (30 * 24 * 60 * 60) /* refresh token: 30 days */
#define LINK_TTL (10 * 60)              /* device link: 10 minutes */
#define CODE_LEN 8                      /* manual link code: 8 chars, shown as XXXX-XXXX */
#define PLATFORM "android"

i64 now_s(void) { return (i64)time(NULL); }

/* ------------------------------------------------------------------ growable text buffer */

void b_put(Buf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->n + n + 1) cap *= 2;
        char *p = realloc(b->p, cap);
        if (!p) abort();
        b->p = p; b->cap = cap;
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}
void b_puts(Buf *b, const char *s) { b_put(b, s, strlen(s)); }

/* ------------------------------------------------------------------ JSON writer */

/* Writes s (UTF-8) as a JSON string literal using only ASCII; invalid bytes become U+FFFD. */
void j_esc(Buf *b, const char *s) {
    const unsigned char *u = (const unsigned char *)s;
    char tmp[16];
    b_put(b, "\"", 1);
    while (*u) {
        uint32_t c = *u;
        int len = 1;
        if (c >= 0x80) {
            int need = c >= 0xF0 && c < 0xF8 ? 3 : c >= 0xE0 ? 2 : c >= 0xC2 && c < 0xE0 ? 1 : -1;
            if (c >= 0xF8) need = -1;
            c &= need == 3 ? 0x07 : need == 2 ? 0x0F : 0x1F;
            for (int i = 1; need > 0 && i <= need; i++) {
                if ((u[i] & 0xC0) != 0x80) { need = -1; break; }
                c = (c << 6) | (u[i] & 0x3F);
            }
            if (need < 0) c = 0xFFFD; else len = need + 1;
        }
        u += len;
        if (c == '"') b_puts(b, "\\\"");
        else if (c == '\\') b_puts(b, "\\\\");
        else if (c == '\n') b_puts(b, "\\n");
        else if (c == '\r') b_puts(b, "\\r");
        else if (c == '\t') b_puts(b, "\\t");
        else if (c >= 0x20 && c < 0x7F) { tmp[0] = (char)c; b_put(b, tmp, 1); }
        else if (c >= 0x10000) {
            c -= 0x10000;
            snprintf(tmp, sizeof tmp, "\\u%04x\\u%04x", 0xD800 + (c >> 10), 0xDC00 + (c & 0x3FF));
            b_puts(b, tmp);
        } else { snprintf(tmp, sizeof tmp, "\\u%04x", c); b_puts(b, tmp); }
    }
    b_put(b, "\"", 1);
}

/* Comma before the next member unless right after '{', '[' or ':'. */
static void j_sep(Buf *b) {
    char c = b->n ? b->p[b->n - 1] : 0;
    if (c && c != '{' && c != '[' && c != ':') b_put(b, ",", 1);
}
void j_open(Buf *b, char c) { j_sep(b); b_put(b, &c, 1); }
void j_close(Buf *b, char c) { b_put(b, &c, 1); }
void j_key(Buf *b, const char *k) { j_sep(b); j_esc(b, k); b_put(b, ":", 1); }
void j_str(Buf *b, const char *k, const char *v) {
    j_key(b, k);
    if (v) j_esc(b, v); else b_puts(b, "null");
}
void j_int(Buf *b, const char *k, i64 v) {
    char t[32];
    snprintf(t, sizeof t, "%lld", v);
    j_key(b, k); b_puts(b, t);
}
void j_raw(Buf *b, const char *json) { j_sep(b); b_puts(b, json); }
void j_bool(Buf *b, const char *k, int v) { j_key(b, k); b_puts(b, v ? "true" : "false"); }
void j_time(Buf *b, const char *k, i64 t) {
    char s[32];
    time_t tt = (time_t)t;
    struct tm tm;
    gmtime_r(&tt, &tm);
    strftime(s, sizeof s, "%Y-%m-%dT%H:%M:%SZ", &tm);
    j_str(b, k, s);
}

/* ------------------------------------------------------------------ randomness */

int rand_bytes(unsigned char *out, size_t n) {
    int fd = open("/dev/urandom", O_RDONLY | O_CLOEXEC);
    if (fd < 0) return 0;
    size_t got = 0;
    while (got < n) {
        ssize_t r = read(fd, out + got, n - got);
        if (r <= 0) { close(fd); return 0; }
        got += (size_t)r;
    }
    close(fd);
    return 1;
}

/* prefix + 2*nbytes hex chars into out (must be large enough). */
int rand_id(char *out, const char *prefix, size_t nbytes) {
    unsigned char r[64];
    if (nbytes > sizeof r || !rand_bytes(r, nbytes)) return 0;
    size_t k = strlen(prefix);
    memcpy(out, prefix, k);
    for (size_t i = 0; i < nbytes; i++) sprintf(out + k + 2 * i, "%02x", r[i]);
    return 1;
}

/* Random version-4 UUID ("xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx"); device and conversation ids. */
int rand_uuid(char out[37]) {
    unsigned char r[16];
    if (!rand_bytes(r, sizeof r)) return 0;
    r[6] = (unsigned char)((r[6] & 0x0F) | 0x40);
    r[8] = (unsigned char)((r[8] & 0x3F) | 0x80);
    char *o = out;
    for (int i = 0; i < 16; i++) {
        if (i == 4 || i == 6 || i == 8 || i == 10) *o++ = '-';
        o += sprintf(o, "%02x", r[i]);
    }
    return 1;
}

/* ------------------------------------------------------------------ JNI strings */

/* Java string -> standard UTF-8 (surrogate pairs joined), heap-allocated; NULL -> "". */
char *j_utf8(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    char *o = malloc((size_t)n * 3 + 1);
    size_t k = 0;
    if (!o) abort();
    for (jsize i = 0; u && i < n; i++) {
        uint32_t c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
        if (c == 0) continue;
        if (c < 0x80) o[k++] = (char)c;
        else if (c < 0x800) { o[k++] = (char)(0xC0 | c >> 6); o[k++] = (char)(0x80 | (c & 0x3F)); }
        else if (c < 0x10000) {
            o[k++] = (char)(0xE0 | c >> 12); o[k++] = (char)(0x80 | ((c >> 6) & 0x3F));
            o[k++] = (char)(0x80 | (c & 0x3F));
        } else {
            o[k++] = (char)(0xF0 | c >> 18); o[k++] = (char)(0x80 | ((c >> 12) & 0x3F));
            o[k++] = (char)(0x80 | ((c >> 6) & 0x3F)); o[k++] = (char)(0x80 | (c & 0x3F));
        }
    }
    o[k] = 0;
    if (u) (*env)->ReleaseStringChars(env, s, u);
    return o;
}

/* Trims ASCII whitespace in place. */
char *trim(char *s) {
    while (isspace((unsigned char)*s)) s++;
    size_t n = strlen(s);
    while (n && isspace((unsigned char)s[n - 1])) s[--n] = 0;
    return s;
}

/* ------------------------------------------------------------------ SQL helpers */

/* Prepares sql and binds parameters by fmt: 's' = const char* (NULL binds NULL), 'i' = i64. */
static sqlite3_stmt *vprep(sqlite3 *db, const char *sql, const char *fmt, va_list ap) {
    sqlite3_stmt *st = NULL;
    if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK) return NULL;
    for (int i = 0; fmt[i]; i++) {
        if (fmt[i] == 's') {
            const char *s = va_arg(ap, const char *);
            if (s) sqlite3_bind_text(st, i + 1, s, -1, SQLITE_TRANSIENT);
            else sqlite3_bind_null(st, i + 1);
        } else sqlite3_bind_int64(st, i + 1, va_arg(ap, i64));
    }
    return st;
}
sqlite3_stmt *prep(sqlite3 *db, const char *sql, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    sqlite3_stmt *st = vprep(db, sql, fmt, ap);
    va_end(ap);
    return st;
}
/* Runs a statement to completion; returns the final sqlite result code (SQLITE_DONE on success). */
int run(sqlite3 *db, const char *sql, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    sqlite3_stmt *st = vprep(db, sql, fmt, ap);
    va_end(ap);
    if (!st) return sqlite3_errcode(db);
    int rc;
    while ((rc = sqlite3_step(st)) == SQLITE_ROW) {}
    sqlite3_finalize(st);
    return rc;
}
char *col(sqlite3_stmt *st, int i) {
    const unsigned char *t = sqlite3_column_text(st, i);
    return t ? strdup((const char *)t) : NULL;
}

static const char *SERVER_SCHEMA =
    "CREATE TABLE IF NOT EXISTS invites(code TEXT PRIMARY KEY, user_id TEXT, used_at INTEGER NOT NULL);"
    "CREATE TABLE IF NOT EXISTS users(user_id TEXT PRIMARY KEY, display_name TEXT NOT NULL,"
    " created_at INTEGER NOT NULL);"
    "CREATE TABLE IF NOT EXISTS devices(device_id TEXT PRIMARY KEY, user_id TEXT NOT NULL,"
    " name TEXT NOT NULL DEFAULT '', platform TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL,"
    " last_seen_at INTEGER NOT NULL, revoked_at INTEGER);"
    "CREATE TABLE IF NOT EXISTS sessions(access_token TEXT PRIMARY KEY, refresh_token TEXT NOT NULL UNIQUE,"
    " device_id TEXT NOT NULL, access_expires_at INTEGER NOT NULL, refresh_expires_at INTEGER NOT NULL);"
    "CREATE TABLE IF NOT EXISTS device_links(link_id TEXT PRIMARY KEY, user_id TEXT NOT NULL,"
    " source_device_id TEXT NOT NULL, source_name TEXT, source_platform TEXT,"
    " manual_code TEXT NOT NULL UNIQUE, state TEXT NOT NULL, created_at INTEGER NOT NULL,"
    " expires_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, claim_token TEXT, transcript_hash TEXT,"
    " target_pop TEXT, target_name TEXT, target_platform TEXT, target_confirmed INTEGER NOT NULL DEFAULT 0,"
    " target_device_id TEXT);";

static const char *CLIENT_SCHEMA =
    "CREATE TABLE IF NOT EXISTS account_session(id INTEGER PRIMARY KEY CHECK(id = 1), user_id TEXT,"
    " device_id TEXT, display_name TEXT, access_token TEXT, refresh_token TEXT, access_expires_at INTEGER,"
    " refresh_expires_at INTEGER, pickle_key TEXT, updated_at INTEGER);"
    "CREATE TABLE IF NOT EXISTS pending_device_link(link_id TEXT PRIMARY KEY, claim_token TEXT NOT NULL,"
    " manual_code TEXT, name TEXT, platform TEXT, pickle_key TEXT, created_at INTEGER);";

/* ------------------------------------------------------------------ database paths */

static pthread_mutex_t g_path_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_last_db_path;

static void remember_db_path(const char *path) {
    if (!path || !*path) return;
    pthread_mutex_lock(&g_path_lock);
    free(g_last_db_path);
    g_last_db_path = strdup(path);
    pthread_mutex_unlock(&g_path_lock);
}

/* MESSENGER_SERVER_DB, else messenger-server.sqlite3 next to db_path (or the last one seen). */
static char *server_db_path(const char *db_path) {
    const char *env = getenv("MESSENGER_SERVER_DB");
    if (env && *env) return strdup(env);
    char *base = NULL;
    if (db_path && *db_path) base = strdup(db_path);
    else {
        pthread_mutex_lock(&g_path_lock);
        if (g_last_db_path) base = strdup(g_last_db_path);
        pthread_mutex_unlock(&g_path_lock);
    }
    if (!base) return NULL;
    const char *slash = strrchr(base, '/');
    size_t dir = slash ? (size_t)(slash - base) + 1 : 0;
    const char *file = "messenger-server.sqlite3";
    char *out = malloc(dir + strlen(file) + 1);
    if (!out) abort();
    memcpy(out, base, dir);
    strcpy(out + dir, file);
    free(base);
    return out;
}

sqlite3 *open_db(const char *path, const char *schema) {
    sqlite3 *db = NULL;
    if (sqlite3_open_v2(path, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX, NULL)
        != SQLITE_OK) {
        sqlite3_close(db);
        return NULL;
    }
    sqlite3_busy_timeout(db, 10000);
    if (sqlite3_exec(db, schema, NULL, NULL, NULL) != SQLITE_OK) { sqlite3_close(db); return NULL; }
    return db;
}

/* ------------------------------------------------------------------ per-call context */

char *arg(Call *c, jstring s) { return c->arg[c->nargs++] = j_utf8(c->env, s); }

/* Opens the client db (if db_path given) and the server db. Returns an error or NULL. */
const char *open_dbs(Call *c, const char *db_path) {
    if (db_path) {
        if (!*db_path) return "database path required";
        remember_db_path(db_path);
        if (!(c->cli = open_db(db_path, CLIENT_SCHEMA))) return "cannot open client database";
    }
    char *sp = server_db_path(db_path);
    if (!sp) return "server database unknown (set MESSENGER_SERVER_DB)";
    c->srv = open_db(sp, SERVER_SCHEMA);
    free(sp);
    return c->srv ? NULL : "cannot open server database";
}

const char *begin_tx(Call *c) {
    if (sqlite3_exec(c->srv, "BEGIN IMMEDIATE", NULL, NULL, NULL) != SQLITE_OK) return "server database busy";
    c->in_tx = 1;
    return NULL;
}
const char *commit_tx(Call *c) {
    c->in_tx = 0;
    if (sqlite3_exec(c->srv, "COMMIT", NULL, NULL, NULL) == SQLITE_OK) return NULL;
    sqlite3_exec(c->srv, "ROLLBACK", NULL, NULL, NULL);
    return "server database write failed";
}

/* Ends the call: error JSON if err, else the built object; rolls back, closes, frees. */
jstring finish(Call *c, const char *err) {
    if (err) {
        c->out.n = 0;
        j_open(&c->out, '{');
        j_bool(&c->out, "ok", 0);
        j_str(&c->out, "error", err);
        j_close(&c->out, '}');
    }
    if (c->in_tx) sqlite3_exec(c->srv, "ROLLBACK", NULL, NULL, NULL);
    if (c->srv) sqlite3_close(c->srv);
    if (c->cli) sqlite3_close(c->cli);
    for (int i = 0; i < c->nargs; i++) free(c->arg[i]);
    jstring r = (*c->env)->NewStringUTF(c->env, c->out.p ? c->out.p : "{\"ok\":false}");
    free(c->out.p);
    return r;
}


/* ------------------------------------------------------------------ sessions & auth */

typedef struct { char access[80], refresh[80]; i64 access_exp, refresh_exp; } Tokens;

/* Issues a new access/refresh token pair for device_id on the server. */
static const char *issue_tokens(sqlite3 *srv, const char *device_id, Tokens *t) {
    if (!rand_id(t->access, "at_", 32) || !rand_id(t->refresh, "rt_", 32)) return "no randomness";
    i64 now = now_s();
    t->access_exp = now + ACCESS_TTL;
    t->refresh_exp = now + REFRESH_TTL;
    int rc = run(srv, "INSERT INTO sessions(access_token, refresh_token, device_id, access_expires_at,"
                      " refresh_expires_at) VALUES(?,?,?,?,?)",
                 "sssii", t->access, t->refresh, device_id, t->access_exp, t->refresh_exp);
    return DB_OK(rc) ? NULL : "cannot store session";
}

static void put_tokens(Buf *b, const Tokens *t) {
    j_str(b, "access_token", t->access);
    j_str(b, "refresh_token", t->refresh);
    j_time(b, "access_expires_at", t->access_exp);
    j_time(b, "refresh_expires_at", t->refresh_exp);
}

static const char *save_client_session(sqlite3 *cli, const char *user_id, const char *device_id,
                                       const char *display_name, const Tokens *t, const char *pickle_key) {
    chat_forget_others(cli, device_id);
    int rc = run(cli, "INSERT OR REPLACE INTO account_session(id, user_id, device_id, display_name,"
                      " access_token, refresh_token, access_expires_at, refresh_expires_at, pickle_key,"
                      " updated_at) VALUES(1,?,?,?,?,?,?,?,?,?)",
                 "sssssiisi", user_id, device_id, display_name, t->access, t->refresh, t->access_exp,
                 t->refresh_exp, pickle_key, now_s());
    return DB_OK(rc) ? NULL : "cannot store session locally";
}

/* Checks accessToken belongs to deviceId, is unexpired and the device not revoked. */
const char *auth(sqlite3 *srv, const char *token, const char *device_id, char **user_out) {
    const char *err = NULL;
    sqlite3_stmt *st = prep(srv, "SELECT s.device_id, s.access_expires_at, d.user_id, d.revoked_at"
                                 " FROM sessions s JOIN devices d ON d.device_id = s.device_id"
                                 " WHERE s.access_token = ?", "s", token);
    if (!st) return "server database error";
    if (!*token || sqlite3_step(st) != SQLITE_ROW) err = "invalid access token";
    else if (*device_id && strcmp((const char *)sqlite3_column_text(st, 0), device_id) != 0)
        err = "access token does not belong to this device";
    else if (sqlite3_column_type(st, 3) != SQLITE_NULL) err = "device revoked";
    else if (sqlite3_column_int64(st, 1) <= now_s()) err = "access token expired";
    else *user_out = col(st, 2);
    sqlite3_finalize(st);
    if (!err) run(srv, "UPDATE devices SET last_seen_at = ? WHERE device_id = ?", "is", now_s(), device_id);
    return err;
}

/* ------------------------------------------------------------------ activate / refresh */

JNIFN(activate)(JNIEnv *env, jclass cls, jstring jpath, jstring jinvite, jstring jname, jstring jpickle) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *invite = trim(arg(&c, jinvite)), *name = trim(arg(&c, jname));
    char *pickle = arg(&c, jpickle);
    char user_id[40], device_id[40];
    Tokens t;
    if (!*invite) FAIL("invite required");
    TRY(open_dbs(&c, path));
    TRY(begin_tx(&c));
    i64 now = now_s();
    int rc = run(c.srv, "INSERT INTO invites(code, used_at) VALUES(?,?)", "si", invite, now);
    if (rc == SQLITE_CONSTRAINT) FAIL("invite already used");
    if (!DB_OK(rc)) FAIL("cannot record invite");
    if (!rand_id(user_id, "u_", 12) || !rand_uuid(device_id)) FAIL("no randomness");
    if (!DB_OK(run(c.srv, "UPDATE invites SET user_id = ? WHERE code = ?", "ss", user_id, invite)) ||
        !DB_OK(run(c.srv, "INSERT INTO users(user_id, display_name, created_at) VALUES(?,?,?)",
                   "ssi", user_id, name, now)) ||
        !DB_OK(run(c.srv, "INSERT INTO devices(device_id, user_id, platform, created_at, last_seen_at)"
                          " VALUES(?,?,?,?,?)", "sssii", device_id, user_id, PLATFORM, now, now)))
        FAIL("cannot create account");
    TRY(issue_tokens(c.srv, device_id, &t));
    TRY(commit_tx(&c));
    TRY(save_client_session(c.cli, user_id, device_id, name, &t, pickle));
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_str(&c.out, "user_id", user_id);
    j_str(&c.out, "device_id", device_id);
    j_str(&c.out, "display_name", name);
    put_tokens(&c.out, &t);
    j_close(&c.out, '}');
done:
    return finish(&c, err);
}

JNIFN(refreshSession)(JNIEnv *env, jclass cls, jstring jrefresh) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *refresh = trim(arg(&c, jrefresh)), *device_id = NULL, *user_id = NULL;
    Tokens t;
    if (!*refresh) FAIL("refresh token required");
    TRY(open_dbs(&c, NULL));
    TRY(begin_tx(&c));
    sqlite3_stmt *st = prep(c.srv, "SELECT s.device_id, s.refresh_expires_at, d.user_id, d.revoked_at"
                                   " FROM sessions s JOIN devices d ON d.device_id = s.device_id"
                                   " WHERE s.refresh_token = ?", "s", refresh);
    if (!st) FAIL("server database error");
    int found = sqlite3_step(st) == SQLITE_ROW;
    i64 exp = found ? sqlite3_column_int64(st, 1) : 0;
    int revoked = found && sqlite3_column_type(st, 3) != SQLITE_NULL;
    if (found) { device_id = col(st, 0); user_id = col(st, 2); }
    sqlite3_finalize(st);
    if (!found) FAIL("unknown refresh token");
    if (revoked) FAIL("device revoked");
    if (!DB_OK(run(c.srv, "DELETE FROM sessions WHERE refresh_token = ?", "s", refresh)))
        FAIL("cannot rotate session");
    if (exp <= now_s()) { commit_tx(&c); FAIL("refresh token expired"); }
    TRY(issue_tokens(c.srv, device_id, &t));
    TRY(commit_tx(&c));
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_str(&c.out, "user_id", user_id);
    j_str(&c.out, "device_id", device_id);
    put_tokens(&c.out, &t);
    j_close(&c.out, '}');
done:
    free(device_id);
    free(user_id);
    return finish(&c, err);
}

/* ------------------------------------------------------------------ device links */

typedef struct {
    char *link_id, *user_id, *source_device_id, *source_name, *source_platform, *code, *state;
    char *claim_token, *transcript_hash, *target_pop, *target_name, *target_platform, *target_device_id;
    i64 expires_at;
    int target_confirmed;
} Link;

static void link_free(Link *l) {
    char **f[] = {&l->link_id, &l->user_id, &l->source_device_id, &l->source_name, &l->source_platform,
                  &l->code, &l->state, &l->claim_token, &l->transcript_hash, &l->target_pop,
                  &l->target_name, &l->target_platform, &l->target_device_id};
    for (size_t i = 0; i < sizeof f / sizeof f[0]; i++) { free(*f[i]); *f[i] = NULL; }
}

static int is_open_state(const char *s) {
    return !strcmp(s, "pending") || !strcmp(s, "claimed") || !strcmp(s, "approved");
}

/* Loads a link by id (where="link_id") or code (where="manual_code"); marks it expired if due. */
static int link_load(sqlite3 *srv, const char *where, const char *value, Link *l) {
    char sql[512];
    snprintf(sql, sizeof sql,
             "SELECT link_id, user_id, source_device_id, source_name, source_platform, manual_code, state,"
             " claim_token, transcript_hash, target_pop, target_name, target_platform, target_device_id,"
             " expires_at, target_confirmed FROM device_links WHERE %s = ?",
             strcmp(where, "manual_code") ? "link_id" : "manual_code");
    sqlite3_stmt *st = prep(srv, sql, "s", value);
    memset(l, 0, sizeof *l);
    if (!st) return 0;
    int found = sqlite3_step(st) == SQLITE_ROW;
    if (found) {
        char **f[] = {&l->link_id, &l->user_id, &l->source_device_id, &l->source_name, &l->source_platform,
                      &l->code, &l->state, &l->claim_token, &l->transcript_hash, &l->target_pop,
                      &l->target_name, &l->target_platform, &l->target_device_id};
        for (int i = 0; i < 13; i++) *f[i] = col(st, i);
        l->expires_at = sqlite3_column_int64(st, 13);
        l->target_confirmed = sqlite3_column_int(st, 14);
    }
    sqlite3_finalize(st);
    if (found && is_open_state(l->state) && l->expires_at <= now_s()) {
        run(srv, "UPDATE device_links SET state = 'expired', updated_at = ? WHERE link_id = ?", "is",
            now_s(), l->link_id);
        free(l->state);
        l->state = strdup("expired");
    }
    return found;
}

static const char *link_set_state(sqlite3 *srv, Link *l, const char *state) {
    if (!DB_OK(run(srv, "UPDATE device_links SET state = ?, updated_at = ? WHERE link_id = ?", "sis",
                   state, now_s(), l->link_id)))
        return "cannot update device link";
    free(l->state);
    l->state = strdup(state);
    return NULL;
}

/* Error for a link that can no longer move forward, else NULL. */
static const char *link_closed_error(const Link *l) {
    if (!strcmp(l->state, "cancelled")) return "device link cancelled";
    if (!strcmp(l->state, "expired")) return "device link expired";
    if (!strcmp(l->state, "completed")) return "device link already completed";
    return NULL;
}

/* Six-digit security code derived from the link's random transcript (same on both sides). */
static void security_code(const char *transcript_hash, char out[8]) {
    char hex[11] = {0};
    strncpy(hex, transcript_hash + 3, 10); /* skip "th_" */
    snprintf(out, 8, "%06llu", strtoull(hex, NULL, 16) % 1000000ULL);
}

/* Writes the link's fields into an open JSON object; secrets only for the source side. */
static void put_link(Buf *b, const Link *l, int for_source) {
    char code[CODE_LEN + 2];
    snprintf(code, sizeof code, "%.4s-%.4s", l->code, l->code + 4);
    j_str(b, "link_id", l->link_id);
    j_str(b, "state", l->state);
    j_str(b, "manual_code", code);
    j_time(b, "expires_at", l->expires_at);
    j_str(b, "source_device_id", l->source_device_id);
    j_str(b, "source_name", l->source_name);
    j_str(b, "source_platform", l->source_platform);
    if (l->transcript_hash) {
        char sc[8];
        security_code(l->transcript_hash, sc);
        j_str(b, "security_code", sc);
        j_str(b, "target_name", l->target_name);
        j_str(b, "target_platform", l->target_platform);
        j_bool(b, "target_confirmed", l->target_confirmed);
        if (for_source) {
            j_str(b, "transcript_hash", l->transcript_hash);
            j_str(b, "target_pop", l->target_pop);
        }
    }
    if (l->target_device_id) j_str(b, "target_device_id", l->target_device_id);
}

/* Source-side prologue: open dbs, auth, load the link of the caller's account. */
static const char *source_link(Call *c, const char *path, const char *token, const char *device_id,
                               const char *link_id, char **user_id, Link *l) {
    const char *err = open_dbs(c, path);
    if (!err) err = begin_tx(c);
    if (!err) err = auth(c->srv, token, device_id, user_id);
    if (!err && (!link_load(c->srv, "link_id", link_id, l) || strcmp(l->user_id, *user_id) != 0))
        err = "device link not found";
    return err;
}

JNIFN(beginDeviceLink)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice,
                       jstring jpickle, jstring jname, jstring jplatform) {
    (void)cls; (void)jpickle;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device_id = trim(arg(&c, jdevice));
    char *name = trim(arg(&c, jname)), *platform = trim(arg(&c, jplatform)), *user_id = NULL;
    char link_id[40], code[CODE_LEN + 1];
    Link l = {0};
    static const char alphabet[] = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"; /* 32 symbols */
    TRY(open_dbs(&c, path));
    TRY(begin_tx(&c));
    TRY(auth(c.srv, token, device_id, &user_id));
    i64 now = now_s();
    /* One open link per source device: starting a new one cancels the previous. */
    run(c.srv, "UPDATE device_links SET state = 'cancelled', updated_at = ? WHERE source_device_id = ?"
               " AND state IN ('pending','claimed','approved')", "is", now, device_id);
    /* Only a device that joined without a name (an activation) takes the one it links under. */
    if (*name) run(c.srv, "UPDATE devices SET name = ? WHERE device_id = ? AND COALESCE(name, '') = ''", "ss", name, device_id);
    int rc = SQLITE_CONSTRAINT;
    for (int attempt = 0; attempt < 5 && rc == SQLITE_CONSTRAINT; attempt++) {
        unsigned char r[CODE_LEN];
        if (!rand_id(link_id, "link_", 12) || !rand_bytes(r, sizeof r)) FAIL("no randomness");
        for (int i = 0; i < CODE_LEN; i++) code[i] = alphabet[r[i] & 31];
        code[CODE_LEN] = 0;
        rc = run(c.srv, "INSERT INTO device_links(link_id, user_id, source_device_id, source_name,"
                        " source_platform, manual_code, state, created_at, expires_at, updated_at)"
                        " VALUES(?,?,?,?,?,?,'pending',?,?,?)",
                 "ssssssiii", link_id, user_id, device_id, name, platform, code, now, now + LINK_TTL, now);
    }
    if (!DB_OK(rc)) FAIL("cannot create device link");
    if (!link_load(c.srv, "link_id", link_id, &l)) FAIL("cannot create device link");
    TRY(commit_tx(&c));
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    put_link(&c.out, &l, 1);
    j_close(&c.out, '}');
done:
    link_free(&l);
    free(user_id);
    return finish(&c, err);
}

JNIFN(deviceLinkStatus)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice, jstring jlink) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device_id = trim(arg(&c, jdevice));
    char *link_id = trim(arg(&c, jlink)), *user_id = NULL;
    Link l = {0};
    TRY(source_link(&c, path, token, device_id, link_id, &user_id, &l));
    TRY(commit_tx(&c)); /* keeps a possible pending -> expired update */
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    put_link(&c.out, &l, 1);
    j_close(&c.out, '}');
done:
    link_free(&l);
    free(user_id);
    return finish(&c, err);
}

JNIFN(cancelDeviceLink)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice, jstring jlink) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device_id = trim(arg(&c, jdevice));
    char *link_id = trim(arg(&c, jlink)), *user_id = NULL;
    Link l = {0};
    TRY(source_link(&c, path, token, device_id, link_id, &user_id, &l));
    if (!strcmp(l.state, "completed")) FAIL("device link already completed");
    if (is_open_state(l.state)) TRY(link_set_state(c.srv, &l, "cancelled"));
    TRY(commit_tx(&c));
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    put_link(&c.out, &l, 1);
    j_close(&c.out, '}');
done:
    link_free(&l);
    free(user_id);
    return finish(&c, err);
}

JNIFN(approveDeviceLink)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice,
                         jstring jpickle, jstring jlink, jstring jhash, jstring jpop) {
    (void)cls; (void)jpickle;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device_id = trim(arg(&c, jdevice));
    char *link_id = trim(arg(&c, jlink)), *hash = trim(arg(&c, jhash)), *pop = trim(arg(&c, jpop));
    char *user_id = NULL;
    Link l = {0};
    TRY(source_link(&c, path, token, device_id, link_id, &user_id, &l));
    if (!strcmp(l.state, "pending")) FAIL("device link not claimed yet");
    if (!strcmp(l.state, "claimed") || !strcmp(l.state, "approved")) {
        if (strcmp(hash, l.transcript_hash) != 0 || strcmp(pop, l.target_pop) != 0)
            FAIL("security check mismatch: link was claimed by another device");
        if (!strcmp(l.state, "claimed")) TRY(link_set_state(c.srv, &l, "approved"));
    } else if (strcmp(l.state, "completed") != 0) TRY(link_closed_error(&l));
    TRY(commit_tx(&c));
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    put_link(&c.out, &l, 1);
    j_close(&c.out, '}');
done:
    link_free(&l);
    free(user_id);
    return finish(&c, err);
}

JNIFN(claimDeviceLink)(JNIEnv *env, jclass cls, jstring jpath, jstring jpickle, jstring jname,
                       jstring jplatform, jstring jcode) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *pickle = arg(&c, jpickle), *name = trim(arg(&c, jname));
    char *platform = trim(arg(&c, jplatform)), *raw = arg(&c, jcode), *display_name = NULL;
    char code[CODE_LEN + 1], claim[80], hash[80], pop[80];
    size_t n = 0;
    Link l = {0};
    for (char *p = raw; *p; p++) { /* normalise: drop separators, uppercase */
        if (isalnum((unsigned char)*p)) {
            if (n == CODE_LEN) FAIL("invalid link code");
            code[n++] = (char)toupper((unsigned char)*p);
        }
    }
    code[n] = 0;
    if (n != CODE_LEN) FAIL("invalid link code");
    TRY(open_dbs(&c, path));
    TRY(begin_tx(&c));
    if (!link_load(c.srv, "manual_code", code, &l)) FAIL("unknown link code");
    if (strcmp(l.state, "pending") != 0) {
        TRY(link_closed_error(&l));
        FAIL("link code already used");
    }
    if (!rand_id(claim, "ct_", 24) || !rand_id(hash, "th_", 32) || !rand_id(pop, "pop_", 16))
        FAIL("no randomness");
    if (!DB_OK(run(c.srv, "UPDATE device_links SET state = 'claimed', claim_token = ?, transcript_hash = ?,"
                          " target_pop = ?, target_name = ?, target_platform = ?, updated_at = ?"
                          " WHERE link_id = ? AND state = 'pending'",
                   "sssssis", claim, hash, pop, name, *platform ? platform : PLATFORM, now_s(), l.link_id)))
        FAIL("cannot claim device link");
    link_free(&l);
    if (!link_load(c.srv, "manual_code", code, &l)) FAIL("cannot claim device link");
    display_name = scalar_text(c.srv, "SELECT display_name FROM users WHERE user_id = ?", "s", l.user_id, NULL);
    TRY(commit_tx(&c));
    if (!DB_OK(run(c.cli, "DELETE FROM pending_device_link", "")) ||
        !DB_OK(run(c.cli, "INSERT INTO pending_device_link(link_id, claim_token, manual_code, name, platform,"
                          " pickle_key, created_at) VALUES(?,?,?,?,?,?,?)",
                   "ssssssi", l.link_id, claim, code, name, platform, pickle, now_s())))
        FAIL("cannot store device link locally");
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    put_link(&c.out, &l, 0);
    j_str(&c.out, "display_name", display_name);
    j_close(&c.out, '}');
done:
    link_free(&l);
    free(display_name);
    return finish(&c, err);
}

JNIFN(advanceTargetDeviceLink)(JNIEnv *env, jclass cls, jstring jpath, jstring jpickle, jstring jlink,
                               jboolean sas_approved) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *pickle = arg(&c, jpickle), *link_id = trim(arg(&c, jlink));
    char *claim = NULL, *display_name = NULL, device_id[40];
    Link l = {0};
    Tokens t;
    TRY(open_dbs(&c, path));
    claim = scalar_text(c.cli, "SELECT claim_token FROM pending_device_link WHERE link_id = ?", "s", link_id, NULL);
    if (!claim) FAIL("unknown device link");
    TRY(begin_tx(&c));
    if (!link_load(c.srv, "link_id", link_id, &l) || !l.claim_token || strcmp(l.claim_token, claim) != 0)
        FAIL("unknown device link");
    int done_local = 0; /* drop the local pending row after this call */
    if (!sas_approved) {
        if (is_open_state(l.state)) TRY(link_set_state(c.srv, &l, "cancelled"));
        done_local = 1;
    } else if (link_closed_error(&l)) {
        err = link_closed_error(&l);
        commit_tx(&c); /* keep a possible expiry update */
        run(c.cli, "DELETE FROM pending_device_link WHERE link_id = ?", "s", link_id);
        goto done;
    } else if (!strcmp(l.state, "claimed")) {
        if (!DB_OK(run(c.srv, "UPDATE device_links SET target_confirmed = 1, updated_at = ? WHERE link_id = ?",
                       "is", now_s(), l.link_id)))
            FAIL("cannot update device link");
        l.target_confirmed = 1;
    } else { /* approved: create the new device and its session for the same account */
        i64 now = now_s();
        if (!rand_uuid(device_id)) FAIL("no randomness");
        if (!DB_OK(run(c.srv, "INSERT INTO devices(device_id, user_id, name, platform, created_at, last_seen_at)"
                              " VALUES(?,?,?,?,?,?)", "ssssii", device_id, l.user_id,
                       l.target_name ? l.target_name : "", l.target_platform ? l.target_platform : "", now, now)) ||
            !DB_OK(run(c.srv, "UPDATE device_links SET state = 'completed', target_confirmed = 1,"
                              " target_device_id = ?, updated_at = ? WHERE link_id = ?",
                       "sis", device_id, now, l.link_id)))
            FAIL("cannot create device");
        TRY(issue_tokens(c.srv, device_id, &t));
        display_name = scalar_text(c.srv, "SELECT display_name FROM users WHERE user_id = ?", "s", l.user_id, NULL);
        TRY(commit_tx(&c));
        TRY(save_client_session(c.cli, l.user_id, device_id, display_name, &t, pickle));
        run(c.cli, "DELETE FROM pending_device_link WHERE link_id = ?", "s", link_id);
        j_open(&c.out, '{');
        j_bool(&c.out, "ok", 1);
        j_str(&c.out, "link_id", l.link_id);
        j_str(&c.out, "state", "completed");
        j_bool(&c.out, "completed", 1);
        j_str(&c.out, "user_id", l.user_id);
        j_str(&c.out, "device_id", device_id);
        j_str(&c.out, "display_name", display_name);
        put_tokens(&c.out, &t);
        j_close(&c.out, '}');
        goto done;
    }
    TRY(commit_tx(&c));
    if (done_local) run(c.cli, "DELETE FROM pending_device_link WHERE link_id = ?", "s", link_id);
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    put_link(&c.out, &l, 0);
    j_bool(&c.out, "completed", 0);
    j_close(&c.out, '}');
done:
    link_free(&l);
    free(claim);
    free(display_name);
    return finish(&c, err);
}

/* ------------------------------------------------------------------ account devices */

JNIFN(listAccountDevices)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice) {
    (void)cls;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device_id = trim(arg(&c, jdevice));
    char *user_id = NULL;
    TRY(open_dbs(&c, path));
    TRY(auth(c.srv, token, device_id, &user_id));
    sqlite3_stmt *st = prep(c.srv, "SELECT device_id, name, platform, created_at, last_seen_at FROM devices"
                                   " WHERE user_id = ? AND revoked_at IS NULL ORDER BY created_at, device_id",
                            "s", user_id);
    if (!st) FAIL("server database error");
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_str(&c.out, "user_id", user_id);
    j_str(&c.out, "current_device_id", device_id);
    j_key(&c.out, "devices");
    j_open(&c.out, '[');
    while (sqlite3_step(st) == SQLITE_ROW) {
        const char *id = (const char *)sqlite3_column_text(st, 0);
        j_open(&c.out, '{');
        j_str(&c.out, "device_id", id);
        j_str(&c.out, "name", (const char *)sqlite3_column_text(st, 1));
        j_str(&c.out, "platform", (const char *)sqlite3_column_text(st, 2));
        j_time(&c.out, "created_at", sqlite3_column_int64(st, 3));
        j_time(&c.out, "last_seen_at", sqlite3_column_int64(st, 4));
        j_bool(&c.out, "current", !strcmp(id, device_id));
        j_close(&c.out, '}');
    }
    sqlite3_finalize(st);
    j_close(&c.out, ']');
    j_close(&c.out, '}');
done:
    free(user_id);
    return finish(&c, err);
}

/* Marks device_id revoked and cancels the device links that it opened; 0 when the server file refuses. */
int device_revoke(sqlite3 *srv, const char *device_id) {
    i64 now = now_s();
    return DB_OK(run(srv, "UPDATE devices SET revoked_at = ? WHERE device_id = ?", "is", now, device_id)) &&
           DB_OK(run(srv, "UPDATE device_links SET state = 'cancelled', updated_at = ? WHERE source_device_id = ?"
                          " AND state IN ('pending','claimed','approved')", "is", now, device_id));
}

JNIFN(removeCurrentAccountDevice)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice,
                                  jstring jpickle) {
    (void)cls; (void)jpickle;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device_id = trim(arg(&c, jdevice));
    char *user_id = NULL;
    TRY(open_dbs(&c, path));
    TRY(begin_tx(&c));
    TRY(auth(c.srv, token, device_id, &user_id));
    if (!device_revoke(c.srv, device_id) || !DB_OK(run(c.srv, "DELETE FROM sessions WHERE device_id = ?", "s", device_id)))
        FAIL("cannot remove device");
    TRY(commit_tx(&c));
    chat_forget_others(c.cli, NULL);
    run(c.cli, "DELETE FROM account_session", "");
    run(c.cli, "DELETE FROM pending_device_link", "");
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_str(&c.out, "device_id", device_id);
    j_bool(&c.out, "removed", 1);
    j_close(&c.out, '}');
done:
    free(user_id);
    return finish(&c, err);
}
