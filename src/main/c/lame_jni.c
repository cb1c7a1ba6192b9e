/*
 * lame_jni — Mp3Encoder 의 네이티브 쪽. libmp3lame 으로 16비트 PCM 을 CBR MP3 로 인코딩한다.
 * nInit: 핸들(실패 시 0), nEncode: 쓴 바이트 수(오류 시 음수), nClose: 해제.
 */
#include <jni.h>
#include <stdint.h>
#include <lame/lame.h>

JNIEXPORT jlong JNICALL
Java_kr_dordator_onaircaster_Mp3Encoder_nInit(JNIEnv *env, jobject self, jint rate, jint channels, jint bitrate) {
    lame_global_flags *gf = lame_init();
    if (!gf) return 0;
    lame_set_in_samplerate(gf, rate);
    lame_set_out_samplerate(gf, rate);
    lame_set_num_channels(gf, channels);
    lame_set_mode(gf, channels == 1 ? MONO : JOINT_STEREO);
    lame_set_VBR(gf, vbr_off);
    lame_set_brate(gf, bitrate);
    lame_set_quality(gf, 5);
    if (lame_init_params(gf) < 0) { lame_close(gf); return 0; }
    return (jlong) (intptr_t) gf;
}

JNIEXPORT jint JNICALL
Java_kr_dordator_onaircaster_Mp3Encoder_nEncode(JNIEnv *env, jobject self, jlong handle, jshortArray pcm,
                                               jint frames, jbyteArray out, jint outLen) {
    lame_global_flags *gf = (lame_global_flags *) (intptr_t) handle;
    if (!gf) return -100;
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    int n = lame_get_num_channels(gf) == 1
        ? lame_encode_buffer(gf, in, in, frames, (unsigned char *) o, outLen)
        : lame_encode_buffer_interleaved(gf, in, frames, (unsigned char *) o, outLen);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    return n;
}

JNIEXPORT void JNICALL
Java_kr_dordator_onaircaster_Mp3Encoder_nClose(JNIEnv *env, jobject self, jlong handle) {
    lame_global_flags *gf = (lame_global_flags *) (intptr_t) handle;
    if (gf) lame_close(gf);
}
