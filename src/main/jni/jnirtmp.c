/*
 * JNI glue of LibRtmpNative ("jnirtmp") over librtmp: one publishing session at a time, whose
 * connect command is the body built on the Java side.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <librtmp/rtmp.h>

static RTMP *rtmp = NULL;
static char *url_copy = NULL;
static RTMPPacket connect_packet;

/* A packet of the given type on a chunk stream, holding len bytes of data. */
static void fill_packet(JNIEnv *env, RTMPPacket *packet, jbyteArray data, jint len, int channel, int type) {
    memset(packet, 0, sizeof(*packet));
    RTMPPacket_Alloc(packet, len);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) packet->m_body);
    packet->m_nBodySize = len;
    packet->m_nChannel = channel;
    packet->m_headerType = RTMP_PACKET_SIZE_LARGE;
    packet->m_packetType = type;
}

static void close_session(void) {
    if (rtmp != NULL) {
        RTMP_Close(rtmp);
        RTMP_Free(rtmp);
        rtmp = NULL;
    }
    RTMPPacket_Free(&connect_packet);
    free(url_copy);
    url_copy = NULL;
}

JNIEXPORT jint JNICALL Java_com_example_vjencoder_jni_LibRtmpNative_rtmpSetupURL(
        JNIEnv *env, jclass clazz, jstring url, jbyteArray body, jint length) {
    close_session();
    const char *text = (*env)->GetStringUTFChars(env, url, NULL);
    url_copy = strdup(text);
    (*env)->ReleaseStringUTFChars(env, url, text);
    rtmp = RTMP_Alloc();
    RTMP_Init(rtmp);
    if (!RTMP_SetupURL(rtmp, url_copy)) {
        close_session();
        return 0;
    }
    RTMP_EnableWrite(rtmp);
    fill_packet(env, &connect_packet, body, length, 0x03, RTMP_PACKET_TYPE_INVOKE);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_example_vjencoder_jni_LibRtmpNative_connectStream(JNIEnv *env, jclass clazz) {
    if (rtmp == NULL || connect_packet.m_body == NULL) {
        return 0;
    }
    return RTMP_Connect(rtmp, &connect_packet) ? 1 : 0;
}

/* The body of the next command message; librtmp answers the others and its own commands. */
JNIEXPORT jbyteArray JNICALL Java_com_example_vjencoder_jni_LibRtmpNative_readPacket(JNIEnv *env, jclass clazz) {
    RTMPPacket packet;
    memset(&packet, 0, sizeof(packet));
    while (rtmp != NULL && RTMP_IsConnected(rtmp) && RTMP_ReadPacket(rtmp, &packet)) {
        if (!RTMPPacket_IsReady(&packet)) {
            continue;
        }
        jbyteArray result = NULL;
        if (packet.m_packetType == RTMP_PACKET_TYPE_INVOKE) {
            result = (*env)->NewByteArray(env, packet.m_nBodySize);
            (*env)->SetByteArrayRegion(env, result, 0, packet.m_nBodySize, (jbyte *) packet.m_body);
        }
        /* A refusal goes to the Java side alone, which answers it with a new connect. */
        if (!(result != NULL && packet.m_nBodySize > 9 && memcmp(packet.m_body, "\x02\x00\x06_error", 9) == 0)) {
            RTMP_ClientPacket(rtmp, &packet);
        }
        RTMPPacket_Free(&packet);
        if (result != NULL) {
            return result;
        }
    }
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_example_vjencoder_jni_LibRtmpNative_rtmpsendPacket(
        JNIEnv *env, jclass clazz, jbyteArray data, jint len, jint type, jint ms) {
    if (rtmp == NULL || !RTMP_IsConnected(rtmp)) {
        return 0;
    }
    RTMPPacket packet;
    fill_packet(env, &packet, data, len, 0x04, type);
    packet.m_nTimeStamp = ms;
    packet.m_nInfoField2 = rtmp->m_stream_id;
    int ok = RTMP_SendPacket(rtmp, &packet, FALSE);
    RTMPPacket_Free(&packet);
    return ok ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_example_vjencoder_jni_LibRtmpNative_rtmpClose(JNIEnv *env, jclass clazz) {
    close_session();
}
