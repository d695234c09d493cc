/*
 * voice.c -- voice notes of the native core's PLAIN STAND-IN (see the top comment of
 * messenger_android_jni.c; no encryption).
 *
 * Calls: sendVoice (a voice message whose WAV the server keeps as sent), downloadVoice (that WAV,
 * bytes unchanged; failures throw IllegalStateException with the reason).
 *
 * Server: voice_notes holds each voice message's WAV, its length and 42 levels (0..31, the peaks of
 * the PCM16 data in equal slices) for the bubble's waveform. Client: voice_notes holds the length
 * and levels of the voice messages it has, which message JSON carries as voice_duration_ms and
 * voice_waveform. The message itself is an ordinary chat.c message of content_kind "voice".
 */
#include "stub.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LEVELS 42

static const char VOICE_SERVER_SCHEMA[] =
    "CREATE TABLE IF NOT EXISTS voice_notes(event_id TEXT PRIMARY KEY, conversation_id TEXT NOT NULL,"
    " wav BLOB NOT NULL, duration_ms INTEGER NOT NULL, waveform TEXT NOT NULL);";
static const char VOICE_CLIENT_SCHEMA[] =
    "CREATE TABLE IF NOT EXISTS voice_notes(event_id TEXT PRIMARY KEY, duration_ms INTEGER NOT NULL,"
    " waveform TEXT NOT NULL);";
static const BlobStore VOICE_NOTES = {VOICE_CLIENT_SCHEMA, VOICE_SERVER_SCHEMA, "cannot prepare voice tables"};

static unsigned le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24; }

/* The waveform of a PCM16 WAV as a JSON array (into b); NULL, or the reason it is no such WAV. */
static const char *levels(const unsigned char *wav, size_t n, Buf *b) {
    if (n < 12 || memcmp(wav, "RIFF", 4) || memcmp(wav + 8, "WAVE", 4)) return "voice note is not a WAV";
    size_t at = 12, data = 0, size = 0;
    int bits = 0;
    while (at + 8 <= n) {
        size_t len = le32(wav + at + 4);
        if (len > n - at - 8) len = n - at - 8;
        if (!memcmp(wav + at, "fmt ", 4) && len >= 16) bits = wav[at + 22] | wav[at + 23] << 8;
        if (!memcmp(wav + at, "data", 4)) { data = at + 8; size = len; break; }
        at += 8 + len + (len & 1);
    }
    if (!data || bits != 16) return "voice note is not PCM16";
    size_t samples = size / 2;
    char num[8];
    b_puts(b, "[");
    for (int i = 0; i < LEVELS; i++) {
        int peak = 0;
        for (size_t k = samples * i / LEVELS; k < samples * (i + 1) / LEVELS; k++) {
            int v = (short)(wav[data + 2 * k] | wav[data + 2 * k + 1] << 8);
            if (v < 0) v = -v;
            if (v > peak) peak = v;
        }
        snprintf(num, sizeof num, i ? ",%d" : "%d", peak * 31 / 32768);
        b_puts(b, num);
    }
    b_puts(b, "]");
    return NULL;
}

/* Sends a voice message once per clientEventId: the server keeps the WAV, then the message is
 * pushed as chat.c pushes a text. Repeating a sent one reports it as a duplicate. */
JNIEXPORT jstring JNICALL Java_com_belmeza_messenger_NativeBridge_sendVoice(
    JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice, jstring jpickle, jstring jconv,
    jstring jevent, jbyteArray jwav, jlong duration_ms) {
    (void)cls; (void)jpickle;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device = trim(arg(&c, jdevice));
    char *conv = trim(arg(&c, jconv)), *event_id = trim(arg(&c, jevent)), *me = NULL, *state = NULL;
    Buf wave = {0};
    jsize n = jwav ? (*env)->GetArrayLength(env, jwav) : 0;
    jbyte *wav = jwav ? (*env)->GetByteArrayElements(env, jwav, NULL) : NULL;
    if (!*event_id) FAIL("client event id required");
    if (duration_ms <= 0) FAIL("voice note is empty");
    TRY(levels((const unsigned char *)wav, (size_t)n, &wave));
    TRY(blob_open(&c, &VOICE_NOTES, path, token, device, conv, event_id, &me, &state));
    if (state && !strcmp(state, "sent")) { put_sent(&c, me, event_id, 1); goto done; }
    sqlite3_stmt *st = prep(c.srv, "INSERT OR IGNORE INTO voice_notes(event_id, conversation_id, wav, duration_ms, waveform)"
                     " VALUES(?, ?, ?, ?, ?)", "ss", event_id, conv);
    if (st) {
        sqlite3_bind_blob(st, 3, wav, n, SQLITE_TRANSIENT);
        sqlite3_bind_int64(st, 4, duration_ms);
        sqlite3_bind_text(st, 5, wave.p, -1, SQLITE_TRANSIENT);
    }
    int rc = st ? sqlite3_step(st) : SQLITE_ERROR;
    sqlite3_finalize(st);
    if (!DB_OK(rc)) FAIL("cannot store voice note");
    if (!state) TRY(blob_pending(&c, me, conv, event_id, "voice", ""));
    run(c.cli, "INSERT OR REPLACE INTO voice_notes(event_id, duration_ms, waveform) VALUES(?,?,?)", "sis",
        event_id, (i64)duration_ms, wave.p);
    TRY(push(&c, me, event_id));
    put_sent(&c, me, event_id, state != NULL);
done:
    if (wav) (*env)->ReleaseByteArrayElements(env, jwav, wav, JNI_ABORT);
    free(me); free(state); free(wave.p);
    return finish(&c, err);
}

/* The WAV of a voice message of a conversation the device belongs to. */
JNIEXPORT jbyteArray JNICALL Java_com_belmeza_messenger_NativeBridge_downloadVoice(
    JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice, jstring jpickle, jstring jconv,
    jstring jevent) {
    (void)cls; (void)jpickle;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device = trim(arg(&c, jdevice));
    char *conv = trim(arg(&c, jconv)), *event_id = trim(arg(&c, jevent)), *me = NULL;
    jbyteArray out = NULL;
    if (!strncmp(event_id, "local:", 6)) event_id += 6;
    TRY(blob_open(&c, &VOICE_NOTES, path, token, device, conv, event_id, &me, NULL));
    sqlite3_stmt *st = prep(c.srv, "SELECT v.wav FROM voice_notes v JOIN messages m ON m.event_id = v.event_id"
                                   " WHERE v.event_id = ? AND v.conversation_id = ? AND m.deleted = 0", "ss", event_id, conv);
    if (st && sqlite3_step(st) == SQLITE_ROW) {
        jsize n = sqlite3_column_bytes(st, 0);
        out = (*env)->NewByteArray(env, n);
        if (out) (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)sqlite3_column_blob(st, 0));
    }
    sqlite3_finalize(st);
    if (!out) FAIL("voice note not found");
done:
    free(me);
    (*env)->DeleteLocalRef(env, finish(&c, err));
    if (err) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), err);
    return err ? NULL : out;
}

/* Inside the receive's transaction: copies the pulled voice message's length and levels. */
void voice_pulled(Call *c, const char *event_id) {
    if (blob_tables(c, &VOICE_NOTES)) return;
    sqlite3_stmt *st = prep(c->srv, "SELECT duration_ms, waveform FROM voice_notes WHERE event_id = ?", "s", event_id);
    if (st && sqlite3_step(st) == SQLITE_ROW)
        run(c->cli, "INSERT OR REPLACE INTO voice_notes(event_id, duration_ms, waveform) VALUES(?,?,?)", "sis",
            event_id, sqlite3_column_int64(st, 0), (const char *)sqlite3_column_text(st, 1));
    sqlite3_finalize(st);
}

/* "voice_duration_ms" and "voice_waveform" of a voice message the client knows. */
void voice_put_fields(Buf *b, sqlite3 *cli, const char *event_id) {
    sqlite3_stmt *st = prep(cli, "SELECT duration_ms, waveform FROM voice_notes WHERE event_id = ?", "s", event_id);
    if (st && sqlite3_step(st) == SQLITE_ROW) {
        j_int(b, "voice_duration_ms", sqlite3_column_int64(st, 0));
        j_key(b, "voice_waveform");
        j_raw(b, (const char *)sqlite3_column_text(st, 1));
    }
    sqlite3_finalize(st);
}
