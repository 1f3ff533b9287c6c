// The speech engine behind TalsabexSpeechPlugin: JNI over whisper.cpp.
#include <jni.h>

#include <atomic>
#include <string>

#include "whisper.h"

namespace {

std::atomic<bool> stopped{false};

struct Callbacks {
    JNIEnv * env;
    jobject plugin;
    jmethodID progress;
    jmethodID segment;
};

jbyteArray utf8(JNIEnv * env, const std::string & text) {
    jbyteArray bytes = env->NewByteArray(static_cast<jsize>(text.size()));
    env->SetByteArrayRegion(bytes, 0, static_cast<jsize>(text.size()), reinterpret_cast<const jbyte *>(text.data()));
    return bytes;
}

void onProgress(whisper_context *, whisper_state *, int percent, void * data) {
    auto * callbacks = static_cast<Callbacks *>(data);
    callbacks->env->CallVoidMethod(callbacks->plugin, callbacks->progress, percent);
}

void onSegment(whisper_context * context, whisper_state *, int added, void * data) {
    auto * callbacks = static_cast<Callbacks *>(data);
    JNIEnv * env = callbacks->env;
    const int count = whisper_full_n_segments(context);
    for (int i = count - added; i < count; i++) {
        jbyteArray bytes = utf8(env, whisper_full_get_segment_text(context, i));
        env->CallVoidMethod(callbacks->plugin, callbacks->segment, bytes,
            static_cast<jlong>(whisper_full_get_segment_t0(context, i)),
            static_cast<jlong>(whisper_full_get_segment_t1(context, i)));
        env->DeleteLocalRef(bytes);
    }
}

}  // namespace

extern "C" JNIEXPORT void JNICALL
Java_app_talsabex_offline_TalsabexSpeechPlugin_nativeReset(JNIEnv *, jobject) {
    stopped = false;
}

extern "C" JNIEXPORT void JNICALL
Java_app_talsabex_offline_TalsabexSpeechPlugin_nativeCancel(JNIEnv *, jobject) {
    stopped = true;
}

extern "C" JNIEXPORT jbyteArray JNICALL
Java_app_talsabex_offline_TalsabexSpeechPlugin_nativeTranscribe(
        JNIEnv * env, jobject plugin, jstring modelPath, jfloatArray audio, jstring language, jint threads) {
    const char * path = env->GetStringUTFChars(modelPath, nullptr);
    whisper_context_params contextParams = whisper_context_default_params();
    contextParams.use_gpu = false;
    whisper_context * context = whisper_init_from_file_with_params(path, contextParams);
    env->ReleaseStringUTFChars(modelPath, path);
    if (context == nullptr) {
        env->ThrowNew(env->FindClass("java/lang/IllegalStateException"), "Could not load the speech model.");
        return nullptr;
    }

    jclass type = env->GetObjectClass(plugin);
    Callbacks callbacks{env, plugin, env->GetMethodID(type, "onNativeProgress", "(I)V"),
        env->GetMethodID(type, "onNativeSegment", "([BJJ)V")};
    const char * code = env->GetStringUTFChars(language, nullptr);
    whisper_full_params params = whisper_full_default_params(WHISPER_SAMPLING_GREEDY);
    params.n_threads = threads;
    params.language = code;
    params.print_progress = false;
    params.print_realtime = false;
    params.print_timestamps = false;
    params.progress_callback = onProgress;
    params.progress_callback_user_data = &callbacks;
    params.new_segment_callback = onSegment;
    params.new_segment_callback_user_data = &callbacks;
    params.abort_callback = [](void *) { return stopped.load(); };

    jfloat * samples = env->GetFloatArrayElements(audio, nullptr);
    const int failed = whisper_full(context, params, samples, env->GetArrayLength(audio));
    env->ReleaseFloatArrayElements(audio, samples, JNI_ABORT);
    env->ReleaseStringUTFChars(language, code);

    // A stopped run returns null; a failed one raises an exception.
    jbyteArray result = nullptr;
    if (!stopped && !env->ExceptionCheck()) {
        if (failed) {
            env->ThrowNew(env->FindClass("java/lang/IllegalStateException"), "Could not transcribe the reading.");
        } else {
            std::string text;
            for (int i = 0; i < whisper_full_n_segments(context); i++) text += whisper_full_get_segment_text(context, i);
            result = utf8(env, text);
        }
    }
    whisper_free(context);
    return result;
}
