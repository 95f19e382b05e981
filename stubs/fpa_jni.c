/* Stand-in for libagora_fpa_service.so: the JNI side of io.agora.fpa.proxy.FpaProxyServiceImpl over the core in
 * fpa_core.c, which relays straight to each destination instead of through the acceleration network. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "fpa_core.h"

#define JNI(ret, name, ...) JNIEXPORT ret JNICALL \
	Java_io_agora_fpa_proxy_FpaProxyServiceImpl_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__)
#define SELF(fail) fpa *s = (fpa *) (intptr_t) (*env)->GetLongField(env, thiz, ptr_field); if (!s) return fail
#define INFO "Lio/agora/fpa/proxy/FpaProxyConnectionInfo;"

/* Taken on a Java thread and kept: FindClass on the relay threads would not see these classes. */
static JavaVM *vm;
static jclass impl_class, info_class;
static jmethodID handlers[4], info_init;
static jfieldID ptr_field;

static char *string_of(JNIEnv *env, jstring js) {
	if (!js) return NULL;
	const char *utf = (*env)->GetStringUTFChars(env, js, NULL);
	char *copy = strdup(utf);
	(*env)->ReleaseStringUTFChars(env, js, utf);
	return copy;
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static char *string_field(JNIEnv *env, jobject obj, const char *name) {
	return string_of(env, (*env)->GetObjectField(env, obj, field(env, obj, name, "Ljava/lang/String;")));
}

static jint int_field(JNIEnv *env, jobject obj, const char *name) {
	return (*env)->GetIntField(env, obj, field(env, obj, name, "I"));
}

static void on_event(void *weak_ref, int event, const char *dst, const char *type, const char *id, int dst_port,
		int local_port, int reason) {
	JNIEnv *env;
	if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL)) return;
	jobject info = (*env)->NewObject(env, info_class, info_init, (*env)->NewStringUTF(env, dst),
		(*env)->NewStringUTF(env, type), (*env)->NewStringUTF(env, id), dst_port, local_port);
	(*env)->CallStaticVoidMethod(env, impl_class, handlers[event], weak_ref, info, reason);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
	(*vm)->DetachCurrentThread(vm);
}

JNI(jint, nativeSetup) {
	static const char *names[] = {"handleOnConnected", "handleOnAccelerationSuccess", "handleOnConnectionFailed",
		"handleOnDisconnectedAndFallback"};
	if (!impl_class) {
		(*env)->GetJavaVM(env, &vm);
		impl_class = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
		info_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "io/agora/fpa/proxy/FpaProxyConnectionInfo"));
		ptr_field = (*env)->GetFieldID(env, impl_class, "mNativePtr", "J");
		for (int i = 0; i < 4; i++)
			handlers[i] = (*env)->GetStaticMethodID(env, impl_class, names[i],
				i < 2 ? "(Ljava/lang/ref/WeakReference;" INFO ")V" : "(Ljava/lang/ref/WeakReference;" INFO "I)V");
		info_init = (*env)->GetMethodID(env, info_class, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)V");
	}
	fpa *s = fpa_create();
	if (s) (*env)->SetLongField(env, thiz, ptr_field, (jlong) (intptr_t) s);
	return s ? FPA_OK : FPA_ERR_NO_MEMORY;
}

JNI(jint, nativeServiceStart, jobject weak_ref, jobject config) {
	SELF(FPA_ERR_NOT_INITIALIZED);
	if (s->http_port) return FPA_OK;
	char *app_id = string_field(env, config, "appId"), *path = string_field(env, config, "logFilePath");
	jobject ref = (*env)->NewGlobalRef(env, weak_ref);
	int r = fpa_start(s, app_id, path, int_field(env, config, "logLevel"), int_field(env, config, "fileSizeInKb"),
		on_event, ref);
	if (r < 0) (*env)->DeleteGlobalRef(env, ref);
	free(app_id);
	free(path);
	return r;
}

JNI(jint, nativeStop) {
	SELF(FPA_ERR_NOT_INITIALIZED);
	jobject ref = s->ctx;
	(*env)->SetLongField(env, thiz, ptr_field, 0);
	fpa_destroy(s);
	if (ref) (*env)->DeleteGlobalRef(env, ref);
	return FPA_OK;
}

JNI(jint, nativeSetParameters, jstring parameters) {
	SELF(FPA_ERR_NOT_INITIALIZED);
	char *json = string_of(env, parameters);
	int r = fpa_set_parameters(s, json);
	free(json);
	return r;
}

JNI(jint, nativeSetOrUpdateHttpProxyChainConfig, jobject config) {
	SELF(FPA_ERR_NOT_INITIALIZED);
	jobjectArray array = (*env)->GetObjectField(env, config, field(env, config, "chainArray", "[Lio/agora/fpa/proxy/FpaChainInfo;"));
	int count = (*env)->GetArrayLength(env, array);
	fpa_chain *chains = calloc(count, sizeof *chains);
	for (int i = 0; i < count; i++) {
		jobject chain = (*env)->GetObjectArrayElement(env, array, i);
		chains[i] = (fpa_chain) {string_field(env, chain, "address"),
			int_field(env, chain, "port"), (*env)->GetBooleanField(env, chain, field(env, chain, "enableFallback", "Z"))};
	}
	return fpa_set_chains(s, chains, count);
}

JNI(jint, nativeGetHttpProxyPort) {
	SELF(FPA_ERR_NOT_INITIALIZED);
	return s->http_port ? s->http_port : FPA_ERR_NOT_INITIALIZED;
}

JNI(jint, nativeGetTransparentProxyPort, jint chain_id, jstring dst, jint port, jboolean fallback) {
	SELF(FPA_ERR_NOT_INITIALIZED);
	char *address = string_of(env, dst);
	int r = fpa_transparent_port(s, chain_id, address, port, fallback);
	free(address);
	return r;
}

JNI(jobject, nativeGetDiagnosisInfo) {
	SELF(NULL);
	jclass c = (*env)->FindClass(env, "io/agora/fpa/proxy/FpaProxyServiceDiagnosisInfo");
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(III)V"), s->http_port, s->relayed, s->failed);
}

JNI(jstring, nativeGetSDKVersion) {
	return (*env)->NewStringUTF(env, "1.0.0-stand-in");
}

JNI(jstring, nativeGetSDKBuildInfo) {
	return (*env)->NewStringUTF(env, "stand-in built " __DATE__ " " __TIME__ " on " BUILD_MACHINE " by gcc " __VERSION__);
}
