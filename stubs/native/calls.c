/*
 * calls.c -- voice-call signalling of the native core's PLAIN STAND-IN (see messenger_android_jni.c;
 * conversations and messages are chat.c's tables).
 *
 * Calls: startCall, sendCallControl, encryptCallFrame, decryptCallFrame.
 *
 * A call travels as messages of its direct conversation on the server: the caller's "call_offer",
 * then the peers' "call_answer", "call_reject" or "call_hangup". Each body is the call payload
 * {"version":1,"action":..,"call_id":..,"conversation_id":..,..}, which sync shows as call_payload.
 * An answer to an offer older than CALL_ANSWER_S, and any control after a reject or hangup, is
 * refused ("call already ended").
 * Call frames are not encrypted here: a frame is a header naming the call, the sender and the
 * sequence, then the plaintext; decryptCallFrame opens only a frame of that call from that sender
 * and throws IllegalArgumentException for any other.
 */
#include "stub.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CALL_ANSWER_S 60
#define FRAME_MAGIC "MCF1"

/* The string value of "key" in a flat JSON object (heap string), or NULL. */
static char *json_text(const char *json, const char *key) {
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\"", key);
    const char *p = json ? strstr(json, pat) : NULL;
    if (!p) return NULL;
    p += strlen(pat);
    while (*p == ' ' || *p == ':') p++;
    if (*p++ != '"') return NULL;
    const char *end = strchr(p, '"');
    return end ? strndup(p, end - p) : NULL;
}

/* The device behind token, which must be device_id's. */
static const char *call_who(Call *c, const char *token, const char *device_id) {
    char *user = NULL;
    const char *err = auth(c->srv, token, device_id, &user);
    free(user);
    return err;
}

/* Adds a call message (kind, payload body) from dev to conv; its event id goes to id. */
static const char *post(Call *c, const char *conv, const char *dev, const char *kind, const char *body, char id[37]) {
    if (!rand_uuid(id)) return "no randomness";
    if (!DB_OK(run(c->srv, "INSERT INTO messages(event_id, conversation_id, sender_device_id, content_kind, body,"
                           " created_at_ms, rev) VALUES(?,?,?,?,?,?,?)",
                   "sssssii", id, conv, dev, kind, body, now_ms(), next_rev(c->srv))))
        return "cannot store call message";
    return NULL;
}

/* startCall: a new call in a direct conversation; the offer payload with ok and its event_id. */
JNIFN(startCall)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice, jstring jpickle, jstring jconv) {
    (void)cls; (void)jpickle;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device = trim(arg(&c, jdevice));
    char *conv = trim(arg(&c, jconv)), *peer = NULL, call_id[37], id[37];
    Buf body = {0};
    TRY(open_dbs(&c, path));
    TRY(call_who(&c, token, device));
    TRY(begin_tx(&c));
    if (!is_member(c.srv, conv, device)) FAIL("not a member of this conversation");
    peer = scalar_text(c.srv, "SELECT m.device_id FROM conversation_members m JOIN conversations k"
                              " ON k.conversation_id = m.conversation_id WHERE m.conversation_id = ?"
                              " AND k.kind = 'direct' AND m.device_id NOT IN " ACCOUNT_DEVICES("?"), "ss", conv, device);
    if (!peer) FAIL("calls are for direct chats");
    if (!rand_uuid(call_id)) FAIL("no randomness");
    j_open(&body, '{');
    j_int(&body, "version", 1);
    j_str(&body, "action", "offer");
    j_str(&body, "call_id", call_id);
    j_str(&body, "conversation_id", conv);
    j_str(&body, "caller_device_id", device);
    j_str(&body, "peer_device_id", peer);
    j_close(&body, '}');
    TRY(post(&c, conv, device, "call_offer", body.p, id));
    TRY(commit_tx(&c));
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_str(&c.out, "event_id", id);
    b_puts(&c.out, ",");
    b_puts(&c.out, body.p + 1); /* the payload's members */
done:
    free(peer);
    free(body.p);
    return finish(&c, err);
}

/* sendCallControl: answer, reject or hangup of offerJson's call, addressed to peerDeviceId. */
JNIFN(sendCallControl)(JNIEnv *env, jclass cls, jstring jpath, jstring jtoken, jstring jdevice, jstring jpickle,
                       jstring jpeer, jstring joffer, jstring jaction) {
    (void)cls; (void)jpickle;
    Call c = {.env = env};
    const char *err = NULL;
    char *path = arg(&c, jpath), *token = trim(arg(&c, jtoken)), *device = trim(arg(&c, jdevice));
    char *peer = trim(arg(&c, jpeer)), *offer = arg(&c, joffer), *action = trim(arg(&c, jaction));
    char *call_id = json_text(offer, "call_id"), *conv = json_text(offer, "conversation_id"), kind[32], quoted[64], id[37];
    Buf body = {0};
    if (strcmp(action, "answer") && strcmp(action, "reject") && strcmp(action, "hangup")) FAIL("unknown call action");
    if (!call_id || !conv) FAIL("invalid call offer");
    TRY(open_dbs(&c, path));
    TRY(call_who(&c, token, device));
    TRY(begin_tx(&c));
    if (!is_member(c.srv, conv, device) || !is_member(c.srv, conv, peer)) FAIL("not a member of this conversation");
    snprintf(quoted, sizeof quoted, "\"%s\"", call_id);
    i64 offered = -1;
    int ended = 0;
    sqlite3_stmt *st = prep(c.srv, "SELECT content_kind, created_at_ms FROM messages WHERE conversation_id = ?"
                                   " AND content_kind LIKE 'call\\_%' ESCAPE '\\' AND instr(body, ?) > 0", "ss", conv, quoted);
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        const char *k = (const char *)sqlite3_column_text(st, 0);
        if (!strcmp(k, "call_offer")) offered = sqlite3_column_int64(st, 1);
        else if (!strcmp(k, "call_reject") || !strcmp(k, "call_hangup")) ended = 1;
    }
    sqlite3_finalize(st);
    if (offered < 0) FAIL("unknown call");
    if (ended || (!strcmp(action, "answer") && now_ms() - offered > CALL_ANSWER_S * 1000)) FAIL("call already ended");
    j_open(&body, '{');
    j_int(&body, "version", 1);
    j_str(&body, "action", action);
    j_str(&body, "call_id", call_id);
    j_str(&body, "conversation_id", conv);
    j_str(&body, "target_device_id", peer);
    j_close(&body, '}');
    snprintf(kind, sizeof kind, "call_%s", action);
    TRY(post(&c, conv, device, kind, body.p, id));
    TRY(commit_tx(&c));
    j_open(&c.out, '{');
    j_bool(&c.out, "ok", 1);
    j_str(&c.out, "event_id", id);
    j_close(&c.out, '}');
done:
    free(call_id);
    free(conv);
    free(body.p);
    return finish(&c, err);
}

static jbyteArray bytes(JNIEnv *env, const Buf *b) {
    jbyteArray out = (*env)->NewByteArray(env, (jsize)b->n);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, (jsize)b->n, (const jbyte *)b->p);
    return out;
}

static void fail(JNIEnv *env, const char *msg) {
    jclass e = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (e) (*env)->ThrowNew(env, e, msg);
}

/* Header: magic, call id, NUL, device id, NUL. */
static void header(Buf *b, const char *call_id, const char *device) {
    b_put(b, FRAME_MAGIC, 4);
    b_put(b, call_id, strlen(call_id) + 1);
    b_put(b, device, strlen(device) + 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_belmeza_messenger_NativeBridge_encryptCallFrame(
    JNIEnv *env, jclass cls, jstring joffer, jstring jdevice, jlong sequence, jbyteArray pcm) {
    (void)cls;
    char *offer = j_utf8(env, joffer), *device = j_utf8(env, jdevice), *call_id = json_text(offer, "call_id");
    jbyteArray out = NULL;
    Buf b = {0};
    if (!call_id || !device || !*device || !pcm) fail(env, "invalid call frame input");
    else {
        header(&b, call_id, device);
        unsigned char seq[8];
        for (int i = 0; i < 8; i++) seq[i] = (unsigned char)((unsigned long long)sequence >> (56 - 8 * i));
        b_put(&b, (const char *)seq, 8);
        jsize n = (*env)->GetArrayLength(env, pcm);
        jbyte *p = (*env)->GetByteArrayElements(env, pcm, NULL);
        b_put(&b, (const char *)p, (size_t)n);
        (*env)->ReleaseByteArrayElements(env, pcm, p, JNI_ABORT);
        out = bytes(env, &b);
    }
    free(offer); free(device); free(call_id); free(b.p);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_belmeza_messenger_NativeBridge_decryptCallFrame(
    JNIEnv *env, jclass cls, jstring joffer, jstring jsender, jbyteArray frame) {
    (void)cls;
    char *offer = j_utf8(env, joffer), *sender = j_utf8(env, jsender), *call_id = json_text(offer, "call_id");
    jbyteArray out = NULL;
    Buf h = {0};
    jsize n = frame ? (*env)->GetArrayLength(env, frame) : 0;
    jbyte *p = frame ? (*env)->GetByteArrayElements(env, frame, NULL) : NULL;
    if (call_id && sender) header(&h, call_id, sender);
    if (!h.p || (size_t)n < h.n + 8 || memcmp(p, h.p, h.n) != 0) fail(env, "call frame cannot be opened");
    else {
        Buf b = {(char *)p + h.n + 8, (size_t)n - h.n - 8, 0};
        out = bytes(env, &b);
    }
    if (p) (*env)->ReleaseByteArrayElements(env, frame, p, JNI_ABORT);
    free(offer); free(sender); free(call_id); free(h.p);
    return out;
}
