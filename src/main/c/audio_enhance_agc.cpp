/*
 * JNI side of WebRtcAgcProcessor: WebRTC's fixed-digital gain control (Debian's
 * webrtc-audio-processing) run in place on 16 kHz mono float PCM, 10 ms at a time. Linked into
 * libaudio_enhance_mnn together with the MNN engine's JNI side.
 */
#include <jni.h>
#include <string.h>
#include <webrtc/modules/audio_processing/include/audio_processing.h>

namespace {
const int kRate = 16000;
const size_t kFrame = 160; // 10 ms at 16 kHz
}

extern "C" JNIEXPORT jlong JNICALL Java_com_dortelix_valmerex_audio_1enhance_dsp_WebRtcAgcProcessor_nativeCreate(
    JNIEnv*, jobject, jint targetLevelDbfs, jint compressionGainDb, jboolean limiterEnabled) {
  webrtc::Config config;
  config.Set<webrtc::ExperimentalAgc>(new webrtc::ExperimentalAgc(false));
  webrtc::AudioProcessing* apm = webrtc::AudioProcessing::Create(config);
  if (apm == nullptr) return 0;
  webrtc::GainControl* agc = apm->gain_control();
  if (agc->set_mode(webrtc::GainControl::kFixedDigital) != 0 ||
      agc->set_target_level_dbfs(targetLevelDbfs) != 0 ||
      agc->set_compression_gain_db(compressionGainDb) != 0 ||
      agc->enable_limiter(limiterEnabled == JNI_TRUE) != 0 || agc->Enable(true) != 0) {
    delete apm;
    return 0;
  }
  return reinterpret_cast<jlong>(apm);
}

extern "C" JNIEXPORT void JNICALL Java_com_dortelix_valmerex_audio_1enhance_dsp_WebRtcAgcProcessor_nativeProcess(
    JNIEnv* env, jobject, jlong handle, jfloatArray samples, jint offset, jint count) {
  webrtc::AudioProcessing* apm = reinterpret_cast<webrtc::AudioProcessing*>(handle);
  jfloat* data = env->GetFloatArrayElements(samples, nullptr);
  float frame[kFrame];
  for (jint at = 0; at < count; at += kFrame) {
    // A trailing partial frame is padded with silence; only its real samples are copied back.
    size_t real = (size_t)(count - at) < kFrame ? (size_t)(count - at) : kFrame;
    memset(frame, 0, sizeof(frame));
    memcpy(frame, data + offset + at, real * sizeof(float));
    float* channels[1] = {frame};
    apm->ProcessStream(channels, kFrame, kRate, webrtc::AudioProcessing::kMono, kRate,
                       webrtc::AudioProcessing::kMono, channels);
    memcpy(data + offset + at, frame, real * sizeof(float));
  }
  env->ReleaseFloatArrayElements(samples, data, 0);
}

extern "C" JNIEXPORT void JNICALL Java_com_dortelix_valmerex_audio_1enhance_dsp_WebRtcAgcProcessor_nativeClose(
    JNIEnv*, jobject, jlong handle) {
  delete reinterpret_cast<webrtc::AudioProcessing*>(handle);
}
