/*
 * Stand-in for the MNN inference engine (not served by any registry reachable here): the JNI side
 * of MnnGtcrnSession with a plain engine that runs no model. Each handle keeps its own state (the
 * model bytes, the thread count and its output buffer) and passes the spectrum through unchanged.
 */
#include <jni.h>
#include <string.h>
#include <vector>

namespace {
const int kSpecFloats = 257 * 2;

struct Session {
  std::vector<jbyte> model;
  int threads;
  std::vector<float> output;
};
}  // namespace

extern "C" JNIEXPORT jlong JNICALL Java_com_dortelix_valmerex_audio_1enhance_inference_MnnGtcrnSession_nativeCreate(
    JNIEnv* env, jobject, jbyteArray modelBytes, jint threads) {
  Session* session = new Session();
  session->model.resize(env->GetArrayLength(modelBytes));
  env->GetByteArrayRegion(modelBytes, 0, (jsize)session->model.size(), session->model.data());
  session->threads = threads;
  return reinterpret_cast<jlong>(session);
}

extern "C" JNIEXPORT void JNICALL Java_com_dortelix_valmerex_audio_1enhance_inference_MnnGtcrnSession_nativeReset(
    JNIEnv*, jobject, jlong handle) {
  reinterpret_cast<Session*>(handle)->output.clear();
}

extern "C" JNIEXPORT jobject JNICALL Java_com_dortelix_valmerex_audio_1enhance_inference_MnnGtcrnSession_nativeInfer(
    JNIEnv* env, jobject, jlong handle, jobject spectrum, jint frames) {
  Session* session = reinterpret_cast<Session*>(handle);
  const float* input = static_cast<const float*>(env->GetDirectBufferAddress(spectrum));
  if (input == nullptr) return nullptr;
  session->output.assign(input, input + (size_t)frames * kSpecFloats);
  return env->NewDirectByteBuffer(session->output.data(), (jlong)(session->output.size() * sizeof(float)));
}

extern "C" JNIEXPORT void JNICALL Java_com_dortelix_valmerex_audio_1enhance_inference_MnnGtcrnSession_nativeClose(
    JNIEnv*, jobject, jlong handle) {
  delete reinterpret_cast<Session*>(handle);
}
