/*
 * The native core of Hype, loaded by Bridge with System.loadLibrary("hype").
 *
 * It keeps one link per provider, speaks the frames below over the provider's reliable streams
 * and tells Bridge about instances and messages. Every call from Bridge runs on the one event
 * executor thread, so the state below takes no lock.
 *
 * Host identifier (Instance parses it back):
 *   app part     2 or 4 bytes, big-endian. An app identifier below 0x8000 gives 2 bytes; any other
 *                gives 4 bytes with the first byte's high bit set, since Instance reads a clear
 *                high bit as a 2-byte app part. Identifiers 80000000..FFFFFFFF are kept as they
 *                are; 00008000..7FFFFFFF come back with that bit set (12345678 -> 92345678).
 *   device part  4 random bytes per install, kept through Bridge.setPersistenceCertificate under
 *                the user identifier in decimal ("-1" for none), so a user keeps its identifier.
 *   user part    the user identifier as 4 bytes in native byte order; absent when it is -1.
 *
 * Frames (integers big-endian):
 *   type     1 byte: 1 HELLO, 2 DATA, 3 ACK
 *   length   4 bytes: the payload's length
 *   payload  HELLO: 1 byte identifier length, the sender's identifier, its announcement (the
 *                   rest; empty when it has none)
 *            DATA:  4 byte message identifier, 1 byte reliable flag (1 asks for an ACK), data
 *            ACK:   4 byte message identifier of the reliable DATA received
 * Each side sends HELLO first, once its output stream opens. The first HELLO on a link names the
 * peer; later ones are ignored, and so is one from another app identifier (the peer is not
 * reported). Any other frame type, a DATA or ACK before the HELLO, or a payload too short for its
 * type is a protocol violation: the link is disconnected.
 */

#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define FRAME_HELLO 1
#define FRAME_DATA 2
#define FRAME_ACK 3
// Type and payload length
#define HEADER_LENGTH 5
// Most bytes asked of the input stream in one read; frames are put together across reads
#define READ_LENGTH 65536
// Most bytes offered to the output stream in one write
#define WRITE_LENGTH 65536

#define ERROR_SIGNATURE "Lcom/lantavel/hype/Error;"

/**
 * A growing byte array.
 */
struct buffer {
    unsigned char *data;
    size_t length;
    size_t capacity;
};

/**
 * A frame waiting to be written; DATA frames report their progress.
 */
struct frame {
    struct frame *next;
    unsigned char *bytes;
    size_t length;
    size_t written;
    jint mid;
    int report;
};

/**
 * What the core knows of one provider.
 */
struct link {
    struct link *next;
    char *id;
    int outputOpen;
    int helloSent;
    unsigned char peer[255];
    size_t peerLength;
    struct buffer announcement;
    struct buffer input;
    struct frame *first;
    struct frame *last;
};

static unsigned char hostIdentifier[12];
static size_t hostLength;
static struct buffer hostAnnouncement;
static struct link *links;

// ---------------------------------------------------------------------------------------------
// Memory
// ---------------------------------------------------------------------------------------------

static void *grow(void *memory, size_t size) {
    memory = realloc(memory, size);
    // Out of memory leaves nothing sensible to do
    if (memory == NULL) {
        abort();
    }
    return memory;
}

/**
 * Makes room for length more bytes and returns where they go.
 */
static unsigned char *buffer_reserve(struct buffer *buffer, size_t length) {
    // Doubling keeps appends of a large message cheap
    if (buffer->length + length > buffer->capacity) {
        buffer->capacity = (buffer->length + length) * 2;
        buffer->data = grow(buffer->data, buffer->capacity);
    }
    return buffer->data + buffer->length;
}

static void buffer_append(struct buffer *buffer, const void *data, size_t length) {
    if (length > 0) {
        memcpy(buffer_reserve(buffer, length), data, length);
        buffer->length += length;
    }
}

static void buffer_clear(struct buffer *buffer) {
    free(buffer->data);
    memset(buffer, 0, sizeof(*buffer));
}

static uint32_t read_be32(const unsigned char *bytes) {
    return ((uint32_t) bytes[0] << 24) | ((uint32_t) bytes[1] << 16) | ((uint32_t) bytes[2] << 8) | bytes[3];
}

static void write_be32(unsigned char *bytes, uint32_t value) {
    bytes[0] = (unsigned char) (value >> 24);
    bytes[1] = (unsigned char) (value >> 16);
    bytes[2] = (unsigned char) (value >> 8);
    bytes[3] = (unsigned char) value;
}

static void random_bytes(unsigned char *out, size_t length) {
    FILE *source = fopen("/dev/urandom", "rb");
    // Without /dev/urandom the clock and process id seed rand()
    if (source == NULL || fread(out, 1, length, source) != length) {
        srand((unsigned) time(NULL) ^ (unsigned) getpid());
        for (size_t i = 0; i < length; i++) {
            out[i] = (unsigned char) rand();
        }
    }
    if (source != NULL) {
        fclose(source);
    }
}

// ---------------------------------------------------------------------------------------------
// Java
// ---------------------------------------------------------------------------------------------

/**
 * Calls a method of the Bridge (or of another object); kind is the return type's letter ('V',
 * 'Z', 'I' or 'L'). A Java exception is cleared and gives a zero result.
 */
static jvalue call(JNIEnv *env, jobject bridge, char kind, const char *name, const char *signature, ...) {
    jvalue result;
    va_list args;
    jclass type = (*env)->GetObjectClass(env, bridge);
    jmethodID method = (*env)->GetMethodID(env, type, name, signature);

    memset(&result, 0, sizeof(result));
    (*env)->DeleteLocalRef(env, type);
    if (method != NULL) {
        va_start(args, signature);
        switch (kind) {
            case 'Z': result.z = (*env)->CallBooleanMethodV(env, bridge, method, args); break;
            case 'I': result.i = (*env)->CallIntMethodV(env, bridge, method, args); break;
            case 'L': result.l = (*env)->CallObjectMethodV(env, bridge, method, args); break;
            default: (*env)->CallVoidMethodV(env, bridge, method, args); break;
        }
        va_end(args);
    }
    // A provider gone from Bridge's map, for example, throws a NullPointerException
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        memset(&result, 0, sizeof(result));
    }
    return result;
}

static jbyteArray new_bytes(JNIEnv *env, const void *data, size_t length) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
    if (array != NULL && length > 0) {
        (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, data);
    }
    return array;
}

/**
 * An empty announcement goes up as none.
 */
static jbyteArray new_announcement(JNIEnv *env, const struct buffer *announcement) {
    return announcement->length > 0 ? new_bytes(env, announcement->data, announcement->length) : NULL;
}

static jobject new_map(JNIEnv *env) {
    jclass type = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
    (*env)->DeleteLocalRef(env, type);
    return map;
}

/**
 * Builds a com.lantavel.hype.Error; code is the name of an ErrorCode constant.
 */
static jobject new_error(JNIEnv *env, const char *code, const char *description, const char *reason,
                         const char *suggestion) {
    jclass codes = (*env)->FindClass(env, "com/lantavel/hype/ErrorCode");
    jclass errors = (*env)->FindClass(env, "com/lantavel/hype/Error");
    jfieldID field = (*env)->GetStaticFieldID(env, codes, code, "Lcom/lantavel/hype/ErrorCode;");
    jobject value = (*env)->GetStaticObjectField(env, codes, field);
    jmethodID init = (*env)->GetMethodID(env, errors, "<init>",
            "(Lcom/lantavel/hype/ErrorCode;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    // Null strings stay null
    jstring d = description != NULL ? (*env)->NewStringUTF(env, description) : NULL;
    jstring r = reason != NULL ? (*env)->NewStringUTF(env, reason) : NULL;
    jstring s = suggestion != NULL ? (*env)->NewStringUTF(env, suggestion) : NULL;
    jobject error = (*env)->NewObject(env, errors, init, value, d, r, s);

    (*env)->DeleteLocalRef(env, codes);
    (*env)->DeleteLocalRef(env, errors);
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, d);
    (*env)->DeleteLocalRef(env, r);
    (*env)->DeleteLocalRef(env, s);
    return error;
}

// ---------------------------------------------------------------------------------------------
// Links
// ---------------------------------------------------------------------------------------------

static struct link *link_find(JNIEnv *env, jstring id) {
    struct link *link;
    const char *text;

    if (id == NULL) {
        return NULL;
    }
    text = (*env)->GetStringUTFChars(env, id, NULL);
    for (link = links; link != NULL; link = link->next) {
        if (strcmp(link->id, text) == 0) {
            break;
        }
    }
    (*env)->ReleaseStringUTFChars(env, id, text);
    return link;
}

static jstring provider_identifier(JNIEnv *env, jobject provider) {
    return (jstring) call(env, provider, 'L', "getIdentifier", "()Ljava/lang/String;").l;
}

/**
 * The first link whose peer has this identifier, or NULL.
 */
static struct link *link_to(const unsigned char *peer, size_t length, const struct link *except) {
    struct link *link;

    for (link = links; link != NULL; link = link->next) {
        if (link != except && link->peerLength > 0 && link->peerLength == length &&
            memcmp(link->peer, peer, length) == 0) {
            return link;
        }
    }
    return NULL;
}

/**
 * The app part is 4 bytes when the first byte's high bit is set, else 2.
 */
static size_t app_length(const unsigned char *identifier) {
    return (identifier[0] & 0x80) ? 4 : 2;
}

/**
 * Whether an identifier has the host's app part. Before the host exists every app is taken.
 */
static int same_app(const unsigned char *identifier, size_t length) {
    size_t app = app_length(hostIdentifier);
    return hostLength == 0 || (length >= app && memcmp(identifier, hostIdentifier, app) == 0);
}

static struct frame *frame_new(unsigned char type, const void *head, size_t headLength, const void *body,
                               size_t bodyLength) {
    struct frame *frame = grow(NULL, sizeof(*frame));

    memset(frame, 0, sizeof(*frame));
    frame->length = HEADER_LENGTH + headLength + bodyLength;
    frame->bytes = grow(NULL, frame->length);
    // Type, payload length, then the payload's two parts
    frame->bytes[0] = type;
    write_be32(frame->bytes + 1, (uint32_t) (headLength + bodyLength));
    if (headLength > 0) {
        memcpy(frame->bytes + HEADER_LENGTH, head, headLength);
    }
    if (bodyLength > 0) {
        memcpy(frame->bytes + HEADER_LENGTH + headLength, body, bodyLength);
    }
    return frame;
}

static void link_queue(struct link *link, struct frame *frame) {
    if (link->last != NULL) {
        link->last->next = frame;
    } else {
        link->first = frame;
    }
    link->last = frame;
}

/**
 * Writes queued frames until the stream takes fewer bytes than offered; the rest waits for
 * reliableHasSpaceAvailable. The HELLO goes first, once the host identifier exists.
 */
static void link_flush(JNIEnv *env, jobject bridge, struct link *link) {
    jstring id;
    jbyteArray peer;

    if (!link->outputOpen) {
        return;
    }
    if (!link->helloSent) {
        unsigned char head[256];
        struct frame *hello;

        if (hostLength == 0) {
            return;
        }
        // Identifier length, identifier; the announcement follows
        head[0] = (unsigned char) hostLength;
        memcpy(head + 1, hostIdentifier, hostLength);
        hello = frame_new(FRAME_HELLO, head, hostLength + 1, hostAnnouncement.data, hostAnnouncement.length);
        // Put in front of any message queued before the stream opened
        hello->next = link->first;
        link->first = hello;
        if (link->last == NULL) {
            link->last = hello;
        }
        link->helloSent = 1;
    }

    id = (*env)->NewStringUTF(env, link->id);
    peer = link->peerLength > 0 ? new_bytes(env, link->peer, link->peerLength) : NULL;
    while (link->first != NULL) {
        struct frame *frame = link->first;
        size_t length = frame->length - frame->written;
        jbyteArray chunk;
        jobject error;
        jint taken;

        // A large message goes out in pieces
        if (length > WRITE_LENGTH) {
            length = WRITE_LENGTH;
        }
        chunk = new_bytes(env, frame->bytes + frame->written, length);
        error = new_error(env, "Unknown", NULL, NULL, NULL);
        taken = call(env, bridge, 'I', "reliableOutputStreamWrite", "(Ljava/lang/String;[B" ERROR_SIGNATURE ")I",
                id, chunk, error).i;
        (*env)->DeleteLocalRef(env, chunk);
        (*env)->DeleteLocalRef(env, error);
        if (taken <= 0) {
            break;
        }

        frame->written += (size_t) taken;
        // Progress is the share of the frame written so far
        if (frame->report) {
            call(env, bridge, 'V', "messageSent", "([BIFZ)V", peer, frame->mid,
                 (jdouble) ((float) frame->written / (float) frame->length), frame->written >= frame->length);
        }
        if (frame->written < frame->length) {
            // The stream is full when it took less than offered
            if ((size_t) taken < length) {
                break;
            }
            continue;
        }

        // Done with this frame
        link->first = frame->next;
        if (link->first == NULL) {
            link->last = NULL;
        }
        free(frame->bytes);
        free(frame);
    }
    (*env)->DeleteLocalRef(env, id);
    (*env)->DeleteLocalRef(env, peer);
}

/**
 * Forgets what the link carried: messages still queued fail, and the peer is lost when no other
 * link reaches it. The link stays known until its provider is lost.
 */
static void link_down(JNIEnv *env, jobject bridge, struct link *link, jobject error) {
    jbyteArray peer = link->peerLength > 0 ? new_bytes(env, link->peer, link->peerLength) : NULL;

    while (link->first != NULL) {
        struct frame *frame = link->first;

        link->first = frame->next;
        // Messages not written in full failed
        if (frame->report) {
            jobject notConnected = new_error(env, "NotConnected", "The message could not be sent.",
                    "The link to the instance was lost.", "Try sending the message again.");
            call(env, bridge, 'V', "messageFailedSending", "([BI" ERROR_SIGNATURE ")V", peer, frame->mid,
                 notConnected);
            (*env)->DeleteLocalRef(env, notConnected);
        }
        free(frame->bytes);
        free(frame);
    }
    link->last = NULL;

    // The instance is lost when this was its last link
    if (peer != NULL && link_to(link->peer, link->peerLength, link) == NULL) {
        jobject lost = error != NULL ? error : new_error(env, "NotConnected", "The instance was lost.",
                "The link to the instance closed.", NULL);
        call(env, bridge, 'V', "instanceLost", "([B" ERROR_SIGNATURE ")V", peer, lost);
        if (lost != error) {
            (*env)->DeleteLocalRef(env, lost);
        }
    }
    (*env)->DeleteLocalRef(env, peer);

    link->outputOpen = 0;
    link->helloSent = 0;
    link->peerLength = 0;
    buffer_clear(&link->announcement);
    buffer_clear(&link->input);
}

static void link_remove(JNIEnv *env, jobject bridge, struct link *link, jobject error) {
    struct link **at;

    link_down(env, bridge, link, error);
    for (at = &links; *at != link; at = &(*at)->next) {
    }
    *at = link->next;
    free(link->id);
    free(link);
}

/**
 * Handles one whole frame; returns 0 on a protocol violation.
 */
static int link_handle(JNIEnv *env, jobject bridge, struct link *link, unsigned char type,
                       const unsigned char *payload, size_t length) {
    jbyteArray peer;

    if (type == FRAME_HELLO) {
        size_t idLength = length > 0 ? payload[0] : 0;

        if (idLength == 0 || length < 1 + idLength) {
            return 0;
        }
        // Only the first HELLO from the same app names the peer
        if (link->peerLength > 0 || !same_app(payload + 1, idLength)) {
            return 1;
        }
        memcpy(link->peer, payload + 1, idLength);
        link->peerLength = idLength;
        buffer_append(&link->announcement, payload + 1 + idLength, length - 1 - idLength);

        // Found once, while no other link reaches it
        if (link_to(link->peer, link->peerLength, link) == NULL) {
            jbyteArray announcement = new_announcement(env, &link->announcement);

            peer = new_bytes(env, link->peer, link->peerLength);
            call(env, bridge, 'V', "instanceFound", "([B[BZ)V", peer, announcement, JNI_FALSE);
            (*env)->DeleteLocalRef(env, peer);
            (*env)->DeleteLocalRef(env, announcement);
        }
        return 1;
    }

    // Anything else needs the peer's HELLO first
    if (link->peerLength == 0) {
        return 0;
    }

    if (type == FRAME_DATA) {
        jbyteArray data;

        if (length < 5) {
            return 0;
        }
        peer = new_bytes(env, link->peer, link->peerLength);
        data = new_bytes(env, payload + 5, length - 5);
        call(env, bridge, 'V', "messageReceived", "([B[BI)V", peer, data, (jint) read_be32(payload));
        (*env)->DeleteLocalRef(env, peer);
        (*env)->DeleteLocalRef(env, data);

        // A reliable message is acknowledged with its identifier
        if (payload[4] != 0) {
            link_queue(link, frame_new(FRAME_ACK, payload, 4, NULL, 0));
            link_flush(env, bridge, link);
        }
        return 1;
    }

    // ACK
    if (length != 4) {
        return 0;
    }
    peer = new_bytes(env, link->peer, link->peerLength);
    call(env, bridge, 'V', "messageDelivered", "([BIFZ)V", peer, (jint) read_be32(payload), (jdouble) 1.0f,
         JNI_TRUE);
    (*env)->DeleteLocalRef(env, peer);
    return 1;
}

/**
 * Handles every whole frame received so far; returns 0 when a violation closed the link.
 */
static int link_receive(JNIEnv *env, jobject bridge, struct link *link) {
    size_t at = 0;
    int valid = 1;

    while (at < link->input.length) {
        const unsigned char *frame = link->input.data + at;
        size_t length;

        // An unknown type is a violation as soon as its first byte arrives
        if (frame[0] < FRAME_HELLO || frame[0] > FRAME_ACK) {
            valid = 0;
            break;
        }
        // Waits for the rest of the header, then of the payload
        if (link->input.length - at < HEADER_LENGTH) {
            break;
        }
        length = read_be32(frame + 1);
        if (link->input.length - at - HEADER_LENGTH < length) {
            break;
        }
        valid = link_handle(env, bridge, link, frame[0], frame + HEADER_LENGTH, length);
        if (!valid) {
            break;
        }
        at += HEADER_LENGTH + length;
    }

    if (!valid) {
        jstring id = (*env)->NewStringUTF(env, link->id);
        jobject error = new_error(env, "ProtocolViolation", "The link was closed.",
                "The peer sent a frame that breaks the protocol.", NULL);

        call(env, bridge, 'V', "connectorDisconnect", "(Ljava/lang/String;)V", id);
        link_down(env, bridge, link, error);
        (*env)->DeleteLocalRef(env, id);
        (*env)->DeleteLocalRef(env, error);
        return 0;
    }

    // Keeps the unfinished frame at the start
    if (at > 0) {
        memmove(link->input.data, link->input.data + at, link->input.length - at);
        link->input.length -= at;
    }
    return 1;
}

/**
 * Reads once into the link's input; returns how many bytes came.
 */
static size_t link_read(JNIEnv *env, jobject bridge, struct link *link, jstring id) {
    jobject error = new_error(env, "Unknown", NULL, NULL, NULL);
    jbyteArray bytes = (jbyteArray) call(env, bridge, 'L', "reliableInputStreamRead",
            "(Ljava/lang/String;I" ERROR_SIGNATURE ")[B", id, (jint) READ_LENGTH, error).l;
    size_t length = bytes != NULL ? (size_t) (*env)->GetArrayLength(env, bytes) : 0;

    // The bytes go straight after those kept
    if (length > 0) {
        (*env)->GetByteArrayRegion(env, bytes, 0, (jsize) length, (jbyte *) buffer_reserve(&link->input, length));
        link->input.length += length;
    }
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, error);
    return length;
}

// ---------------------------------------------------------------------------------------------
// Bridge's natives
// ---------------------------------------------------------------------------------------------

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_createNative(JNIEnv *env, jobject bridge, jstring appId,
                                                                  jlong userId, jbyteArray announcement) {
    const char *text = appId != NULL ? (*env)->GetStringUTFChars(env, appId, NULL) : NULL;
    int valid = text != NULL && strlen(text) == 8 && strspn(text, "0123456789abcdefABCDEF") == 8;
    unsigned long app = valid ? strtoul(text, NULL, 16) : 0;
    char key[24];
    jstring jkey;
    jbyteArray device;
    jbyteArray identifier;

    if (text != NULL) {
        (*env)->ReleaseStringUTFChars(env, appId, text);
    }
    if (!valid) {
        jobject error = new_error(env, "Unknown", "Could not start.", "The app identifier is not 8 hex digits.",
                "Set an app identifier of 8 hex digits.");
        call(env, bridge, 'V', "failStarting", "(" ERROR_SIGNATURE ")V", error);
        (*env)->DeleteLocalRef(env, error);
        return;
    }

    // App part: 2 bytes below 0x8000, else 4 with the high bit that tells Instance so
    if (app < 0x8000) {
        hostIdentifier[0] = (unsigned char) (app >> 8);
        hostIdentifier[1] = (unsigned char) app;
        hostLength = 2;
    } else {
        write_be32(hostIdentifier, (uint32_t) app | 0x80000000u);
        hostLength = 4;
    }

    // Device part: kept under the user identifier, made once per install
    snprintf(key, sizeof(key), "%lld", (long long) userId);
    jkey = (*env)->NewStringUTF(env, key);
    device = (jbyteArray) call(env, bridge, 'L', "getPersistenceCertificate", "(Ljava/lang/String;)[B", jkey).l;
    if (device != NULL && (*env)->GetArrayLength(env, device) == 4) {
        (*env)->GetByteArrayRegion(env, device, 0, 4, (jbyte *) hostIdentifier + hostLength);
    } else {
        random_bytes(hostIdentifier + hostLength, 4);
        (*env)->DeleteLocalRef(env, device);
        device = new_bytes(env, hostIdentifier + hostLength, 4);
        call(env, bridge, 'Z', "setPersistenceCertificate", "(Ljava/lang/String;[B)Z", jkey, device);
    }
    hostLength += 4;
    (*env)->DeleteLocalRef(env, device);
    (*env)->DeleteLocalRef(env, jkey);

    // User part, in native byte order
    if (userId != -1) {
        int32_t user = (int32_t) userId;
        memcpy(hostIdentifier + hostLength, &user, 4);
        hostLength += 4;
    }

    // The announcement goes out in every HELLO
    buffer_clear(&hostAnnouncement);
    if (announcement != NULL) {
        jsize length = (*env)->GetArrayLength(env, announcement);
        jbyte *bytes = (*env)->GetByteArrayElements(env, announcement, NULL);
        buffer_append(&hostAnnouncement, bytes, (size_t) length);
        (*env)->ReleaseByteArrayElements(env, announcement, bytes, JNI_ABORT);
    }

    identifier = new_bytes(env, hostIdentifier, hostLength);
    call(env, bridge, 'V', "domesticInstanceSet", "([B[B)V", identifier, announcement);
    call(env, bridge, 'V', "started", "()V");
    (*env)->DeleteLocalRef(env, identifier);
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_foundProvider(JNIEnv *env, jobject bridge, jobject provider) {
    jstring id = provider_identifier(env, provider);
    struct link *link = link_find(env, id);
    jobject options;

    // A provider found again under a known identifier starts afresh
    if (link != NULL) {
        link_down(env, bridge, link, NULL);
    } else if (id != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, id, NULL);

        link = grow(NULL, sizeof(*link));
        memset(link, 0, sizeof(*link));
        link->id = strdup(text);
        link->next = links;
        links = link;
        (*env)->ReleaseStringUTFChars(env, id, text);
    } else {
        return;
    }

    options = new_map(env);
    call(env, bridge, 'V', "connectorConnect", "(Ljava/lang/String;Ljava/util/Map;)V", id, options);
    (*env)->DeleteLocalRef(env, options);
    (*env)->DeleteLocalRef(env, id);
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_lostProvider(JNIEnv *env, jobject bridge, jobject provider,
                                                                  jobject error) {
    jstring id = provider_identifier(env, provider);
    struct link *link = link_find(env, id);

    // Bridge has dropped the provider already, so nothing is asked of it
    if (link != NULL) {
        link_remove(env, bridge, link, error);
    }
    (*env)->DeleteLocalRef(env, id);
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_sendData(JNIEnv *env, jobject bridge, jint mid, jbyteArray data,
                                                              jbyteArray instance, jboolean reliable) {
    jsize length = (*env)->GetArrayLength(env, instance);
    unsigned char peer[255];
    struct link *link = NULL;
    unsigned char head[5];
    jbyte *bytes;
    jsize dataLength;
    struct frame *frame;

    // Any link reaching the instance carries the message
    if (length > 0 && length <= 255) {
        (*env)->GetByteArrayRegion(env, instance, 0, length, (jbyte *) peer);
        link = link_to(peer, (size_t) length, NULL);
    }
    if (link == NULL) {
        jobject error = new_error(env, "NotConnected", "The message could not be sent.",
                "The instance is not connected.", "Send once the instance is found.");
        call(env, bridge, 'V', "messageFailedSending", "([BI" ERROR_SIGNATURE ")V", instance, mid, error);
        (*env)->DeleteLocalRef(env, error);
        return;
    }

    // Message identifier, reliable flag, then the data
    write_be32(head, (uint32_t) mid);
    head[4] = reliable ? 1 : 0;
    dataLength = data != NULL ? (*env)->GetArrayLength(env, data) : 0;
    bytes = data != NULL ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    frame = frame_new(FRAME_DATA, head, sizeof(head), bytes, (size_t) dataLength);
    if (bytes != NULL) {
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    frame->mid = mid;
    frame->report = 1;
    link_queue(link, frame);
    link_flush(env, bridge, link);
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_resolve(JNIEnv *env, jobject bridge, jbyteArray identifier) {
    jsize length = (*env)->GetArrayLength(env, identifier);
    unsigned char peer[255];
    struct link *link = NULL;

    if (length > 0 && length <= 255) {
        (*env)->GetByteArrayRegion(env, identifier, 0, length, (jbyte *) peer);
        link = link_to(peer, (size_t) length, NULL);
    }
    // Resolved while a link reaches it
    if (link != NULL) {
        jbyteArray announcement = new_announcement(env, &link->announcement);
        call(env, bridge, 'V', "instanceResolved", "([B[B)V", identifier, announcement);
        (*env)->DeleteLocalRef(env, announcement);
    } else {
        jobject error = new_error(env, "InstanceFailResolving", "The instance could not be resolved.",
                "The instance is not connected.", "Resolve once the instance is found.");
        call(env, bridge, 'V', "instanceFailResolving", "([B" ERROR_SIGNATURE ")V", identifier, error);
        (*env)->DeleteLocalRef(env, error);
    }
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_connected(JNIEnv *env, jobject bridge, jstring id) {
    jobject options;

    if (link_find(env, id) == NULL) {
        return;
    }
    // Both reliable streams open; the HELLO goes once the output is open
    options = new_map(env);
    call(env, bridge, 'V', "reliableInputStreamOpen", "(Ljava/lang/String;Ljava/util/Map;)V", id, options);
    call(env, bridge, 'V', "reliableOutputStreamOpen", "(Ljava/lang/String;Ljava/util/Map;)V", id, options);
    (*env)->DeleteLocalRef(env, options);
}

/**
 * A link that went down: disconnected, failed connecting, a stream closed or failed opening.
 */
static void link_event_down(JNIEnv *env, jobject bridge, jstring id, jobject error) {
    struct link *link = link_find(env, id);

    if (link != NULL) {
        link_down(env, bridge, link, error);
    }
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_disconnected(JNIEnv *env, jobject bridge, jstring id,
                                                                  jobject error) {
    link_event_down(env, bridge, id, error);
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_failedConnecting(JNIEnv *env, jobject bridge, jstring id,
                                                                      jobject error) {
    link_event_down(env, bridge, id, error);
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_failedDisconnecting(JNIEnv *env, jobject bridge, jstring id,
                                                                         jobject error) {
    // Still connected: nothing changes
    (void) env, (void) bridge, (void) id, (void) error;
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_changedState(JNIEnv *env, jobject bridge, jstring id,
                                                                  jint state) {
    // The connected and disconnected events carry what the core needs
    (void) env, (void) bridge, (void) id, (void) state;
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_reliableHasDataAvailable(JNIEnv *env, jobject bridge,
                                                                              jstring id) {
    struct link *link = link_find(env, id);

    // Reads until the stream is empty, handling whole frames as they complete
    while (link != NULL && link_read(env, bridge, link, id) > 0) {
        if (!link_receive(env, bridge, link)) {
            break;
        }
    }
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_unreliableHasDataAvailable(JNIEnv *env, jobject bridge,
                                                                                jstring id) {
    // The core speaks over the reliable streams only
    (void) env, (void) bridge, (void) id;
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_reliableHasSpaceAvailable(JNIEnv *env, jobject bridge,
                                                                               jstring id) {
    struct link *link = link_find(env, id);

    // Resumes what the stream did not take
    if (link != NULL) {
        link_flush(env, bridge, link);
    }
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_unreliableHasSpaceAvailable(JNIEnv *env, jobject bridge,
                                                                                 jstring id) {
    (void) env, (void) bridge, (void) id;
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_reliableInputStreamOpened(JNIEnv *env, jobject bridge,
                                                                               jstring id) {
    // Data is read when the stream says it has some
    (void) env, (void) bridge, (void) id;
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_unreliableInputStreamOpened(JNIEnv *env, jobject bridge,
                                                                                 jstring id) {
    (void) env, (void) bridge, (void) id;
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_reliableOutputStreamOpened(JNIEnv *env, jobject bridge,
                                                                                jstring id) {
    struct link *link = link_find(env, id);

    // Sends the HELLO and anything queued
    if (link != NULL) {
        link->outputOpen = 1;
        link_flush(env, bridge, link);
    }
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_unreliableOutputStreamOpened(JNIEnv *env, jobject bridge,
                                                                                  jstring id) {
    (void) env, (void) bridge, (void) id;
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_reliableInputStreamClosed(JNIEnv *env, jobject bridge,
                                                                               jstring id, jobject error) {
    link_event_down(env, bridge, id, error);
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_unreliableInputStreamClosed(JNIEnv *env, jobject bridge,
                                                                                 jstring id, jobject error) {
    (void) env, (void) bridge, (void) id, (void) error;
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_reliableOutputStreamClosed(JNIEnv *env, jobject bridge,
                                                                                jstring id, jobject error) {
    link_event_down(env, bridge, id, error);
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_unreliableOutputStreamClosed(JNIEnv *env, jobject bridge,
                                                                                  jstring id, jobject error) {
    (void) env, (void) bridge, (void) id, (void) error;
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_reliableInputStreamFailOpening(JNIEnv *env, jobject bridge,
                                                                                    jstring id, jobject error) {
    link_event_down(env, bridge, id, error);
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_unreliableInputStreamFailOpening(JNIEnv *env, jobject bridge,
                                                                                      jstring id, jobject error) {
    (void) env, (void) bridge, (void) id, (void) error;
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_reliableOutputStreamFailOpening(JNIEnv *env, jobject bridge,
                                                                                     jstring id, jobject error) {
    link_event_down(env, bridge, id, error);
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_unreliableOutputStreamFailOpening(JNIEnv *env, jobject bridge,
                                                                                       jstring id, jobject error) {
    (void) env, (void) bridge, (void) id, (void) error;
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_reliableInputStreamChangedState(JNIEnv *env, jobject bridge,
                                                                                     jstring id, jint state) {
    // Opened, closed and failed events carry what the core needs
    (void) env, (void) bridge, (void) id, (void) state;
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_unreliableInputStreamChangedState(JNIEnv *env, jobject bridge,
                                                                                       jstring id, jint state) {
    (void) env, (void) bridge, (void) id, (void) state;
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_reliableOutputStreamChangedState(JNIEnv *env, jobject bridge,
                                                                                      jstring id, jint state) {
    (void) env, (void) bridge, (void) id, (void) state;
}

JNIEXPORT void JNICALL Java_com_lantavel_hype_Bridge_unreliableOutputStreamChangedState(JNIEnv *env, jobject bridge,
                                                                                        jstring id, jint state) {
    (void) env, (void) bridge, (void) id, (void) state;
}
