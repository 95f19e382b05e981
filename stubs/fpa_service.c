/* Stand-in for libagora_fpa_service.so: the JNI side of io.agora.fpa.proxy.FpaProxyServiceImpl and the service in
 * plain C: the log file, the HTTP proxy and the transparent ports on 127.0.0.1, and relays straight to each
 * destination, as the acceleration network can't be had here. libagora_fpa_sdk.so is built empty. */
#define _GNU_SOURCE
#include <errno.h>
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define JNI(ret, name, ...) JNIEXPORT ret JNICALL \
	Java_io_agora_fpa_proxy_FpaProxyServiceImpl_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__)
#define SELF(fail) fpa *s = (fpa *) (intptr_t) (*env)->GetLongField(env, thiz, ptr_field); if (!s) return fail
#define HANDLER_ARGS "(Ljava/lang/ref/WeakReference;Lio/agora/fpa/proxy/FpaProxyConnectionInfo;"
#define ADD(counter) __atomic_add_fetch(&(counter), 1, __ATOMIC_SEQ_CST)
#define SUB(counter) __atomic_sub_fetch(&(counter), 1, __ATOMIC_SEQ_CST)

/* Events in the order of FpaProxyServiceImpl.handleOn*, and ErrorCode's values */
enum { FPA_CONNECTED, FPA_ACCELERATION_SUCCESS, FPA_CONNECTION_FAILED, FPA_DISCONNECTED_AND_FALLBACK };
enum { FPA_OK, FPA_ERR_INVALID_ARGUMENT = -1, FPA_ERR_NO_MEMORY = -2, FPA_ERR_NOT_INITIALIZED = -3,
	FPA_ERR_CORE_INITIALIZE = -4, FPA_ERR_UNABLE_BIND = -5 };
enum { INFO = 1, WARN }; /* LogLevel's */
enum { DNS_QUERY_FAILED = 1, CONNECT_FAILED }; /* FailedReason's */

typedef struct fpa_chain { char *address; int port, fallback; } fpa_chain;
typedef struct fpa {
	pthread_mutex_t mu;
	int threads, stopping, stop_pipe[2], level, http_port, next_id, relayed, failed, chain_count;
	long max_bytes;
	FILE *log;
	jobject ref;
	fpa_chain *chains;
	struct listener *listeners;
} fpa;

/* Taken on a Java thread: FindClass on a relay thread would not see these classes. */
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

struct listener {
	struct listener *next;
	fpa *s;
	int fd, port, dst_port, fallback, chain_id;
	char *dst; /* NULL for the HTTP proxy */
};

struct conn {
	struct listener *l;
	int fd, port, fallback, chain;
	char id[12], host[256];
};

/* Lines stay under 1 KB, so the file starts afresh when it has less room than that. */
static void flog(fpa *s, int level, const char *fmt, ...) {
	time_t now = time(NULL);
	va_list ap;
	if (!s->log || level < s->level) return;
	pthread_mutex_lock(&s->mu);
	if (ftell(s->log) > s->max_bytes - 1024 && !ftruncate(fileno(s->log), 0)) rewind(s->log);
	fprintf(s->log, "%.24s ", ctime(&now));
	va_start(ap, fmt);
	vfprintf(s->log, fmt, ap);
	va_end(ap);
	fputs("\n", s->log);
	fflush(s->log);
	pthread_mutex_unlock(&s->mu);
}

/* 1 when fd is ready, 0 on time-out, -1 once the instance stops */
static int wait_fd(fpa *s, int fd, short events, int ms) {
	struct pollfd p[2] = {{fd, events}, {s->stop_pipe[0], POLLIN}};
	int r;
	while ((r = poll(p, 2, ms)) < 0 && errno == EINTR) {}
	return r <= 0 ? r : p[1].revents ? -1 : 1;
}

static int send_all(fpa *s, int fd, const char *p, size_t n) {
	for (ssize_t r; n > 0; )
		if ((r = send(fd, p, n, MSG_NOSIGNAL | MSG_DONTWAIT)) > 0) p += r, n -= r;
		else if (errno != EAGAIN || wait_fd(s, fd, POLLOUT, -1) <= 0) return -1;
	return 0;
}

static void spawn(fpa *s, void *(*fn)(void *), void *arg) {
	pthread_t t;
	ADD(s->threads);
	if (pthread_create(&t, NULL, fn, arg)) SUB(s->threads);
	else pthread_detach(t);
}

static void emit(struct conn *k, int event, int reason) {
	fpa *s = k->l->s;
	const char *type = k->l->dst ? "transparent" : "http";
	JNIEnv *env;
	if (event != FPA_ACCELERATION_SUCCESS) ADD(*(event == FPA_CONNECTED ? &s->relayed : &s->failed));
	flog(s, event < FPA_CONNECTION_FAILED ? INFO : WARN, "%s connection %s to %s:%d: event %d, reason %d",
		type, k->id, k->host, k->port, event, reason);
	if (s->stopping || (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL)) return;
	jobject info = (*env)->NewObject(env, info_class, info_init, (*env)->NewStringUTF(env, k->host),
		(*env)->NewStringUTF(env, type), (*env)->NewStringUTF(env, k->id), k->port, k->l->port);
	(*env)->CallStaticVoidMethod(env, impl_class, handlers[event], s->ref, info, reason);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
	(*vm)->DetachCurrentThread(vm);
}

static int dial(fpa *s, const char *host, int port, int *reason) {
	struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *ai, *a;
	char service[8];
	int fd = -1, err = 0;
	socklen_t len = sizeof err;
	snprintf(service, sizeof service, "%d", port);
	*reason = DNS_QUERY_FAILED;
	if (getaddrinfo(host, service, &hints, &ai)) return -1;
	for (a = ai; a && fd < 0; a = a->ai_next)
		if ((fd = socket(a->ai_family, SOCK_STREAM | SOCK_NONBLOCK, 0)) >= 0 && connect(fd, a->ai_addr, a->ai_addrlen)
				&& (errno != EINPROGRESS || wait_fd(s, fd, POLLOUT, 5000) <= 0
					|| getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) || err))
			close(fd), fd = -1;
	freeaddrinfo(ai);
	*reason = CONNECT_FAILED;
	return fd;
}

/* Relays both ways; a side that ends is shut down on the other, until both have ended or stop. */
static void relay(fpa *s, int a, int b) {
	char buf[16384];
	struct pollfd p[3] = {{a, POLLIN}, {b, POLLIN}, {s->stop_pipe[0], POLLIN}};
	while ((p[0].fd >= 0 || p[1].fd >= 0) && (poll(p, 3, -1) >= 0 || errno == EINTR) && !p[2].revents)
		for (int i = 0; i < 2; i++) {
			if (p[i].fd < 0 || !p[i].revents) continue;
			ssize_t r = recv(p[i].fd, buf, sizeof buf, 0);
			if (r <= 0 || send_all(s, i ? a : b, buf, r) < 0) shutdown(i ? a : b, SHUT_WR), p[i].fd = -1;
		}
}

static void *conn_main(void *arg) {
	struct conn *k = arg;
	fpa *s = k->l->s;
	char buf[8192] = "", out[8192], *end = NULL, *t, *v, *path = NULL, *colon;
	int n = 0, out_len = 0, is_connect = 0, reason, up = -1;
	if (k->l->dst) goto connect;
	for (ssize_t r; !(end = strstr(buf, "\r\n\r\n")) && n < 8191 && wait_fd(s, k->fd, POLLIN, -1) > 0
			&& (r = recv(k->fd, buf + n, 8191 - n, 0)) > 0; ) /* the HTTP proxy's request head */
		buf[n += r] = 0;
	if (!end || !(t = strchr(buf, ' ')) || !(v = strchr(t + 1, ' ')) || v > end) goto out;
	*t++ = *v = 0;
	if (!(is_connect = !strcmp(buf, "CONNECT"))) {
		if (strncasecmp(t, "http://", 7)) goto out;
		path = strchr(t += 7, '/');
	}
	snprintf(k->host, sizeof k->host, "%.*s", path ? (int) (path - t) : (int) strlen(t), t);
	k->port = is_connect ? 443 : 80;
	if ((colon = strrchr(k->host, ':'))) *colon = 0, k->port = atoi(colon + 1);
	if (is_connect) { /* what follows the head goes on to the destination */
		memcpy(out, end + 4, out_len = n - (end + 4 - buf));
	} else { /* the first line in origin form, the rest as read */
		out_len = sprintf(out, "%s %s", buf, path ? path : "/");
		*v = ' ';
		memcpy(out + out_len, v, n - (v - buf));
		out_len += n - (v - buf);
	}
	pthread_mutex_lock(&s->mu);
	for (fpa_chain *c = s->chains; c < s->chains + s->chain_count; c++)
		if (c->address && !strcmp(c->address, k->host) && c->port == k->port) k->chain = 1, k->fallback = c->fallback;
	pthread_mutex_unlock(&s->mu);
connect:
	if ((up = dial(s, k->host, k->port, &reason)) < 0) {
		emit(k, k->chain && k->fallback ? FPA_DISCONNECTED_AND_FALLBACK : FPA_CONNECTION_FAILED, reason);
		t = "HTTP/1.1 502 Bad Gateway\r\n\r\n";
		if (!k->l->dst) send_all(s, k->fd, t, strlen(t));
		goto out;
	}
	emit(k, FPA_CONNECTED, 0);
	if (k->chain) emit(k, FPA_ACCELERATION_SUCCESS, 0);
	t = "HTTP/1.1 200 Connection established\r\n\r\n";
	if ((!is_connect || !send_all(s, k->fd, t, strlen(t))) && !send_all(s, up, out, out_len)) relay(s, k->fd, up);
	close(up);
out:
	close(k->fd);
	free(k);
	SUB(s->threads);
	return NULL;
}

static void *listen_main(void *arg) {
	struct listener *l = arg;
	struct conn *k;
	for (int fd; wait_fd(l->s, l->fd, POLLIN, -1) > 0; ) {
		if ((fd = accept(l->fd, NULL, NULL)) < 0 || !(k = malloc(sizeof *k))) continue;
		*k = (struct conn) {l, fd, l->dst_port, l->fallback, !!l->dst};
		snprintf(k->id, sizeof k->id, "%d", ADD(l->s->next_id));
		snprintf(k->host, sizeof k->host, "%s", l->dst ? l->dst : "");
		spawn(l->s, conn_main, k);
	}
	SUB(l->s->threads);
	return NULL;
}

static int open_listener(fpa *s, const char *dst, int dst_port, int chain_id, int fallback) {
	struct sockaddr_in a = {.sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
	socklen_t len = sizeof a;
	struct listener *l = malloc(sizeof *l);
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (!l || bind(fd, (struct sockaddr *) &a, len) || listen(fd, 64) || getsockname(fd, (struct sockaddr *) &a, &len)) {
		close(fd);
		free(l);
		return FPA_ERR_UNABLE_BIND;
	}
	*l = (struct listener) {s->listeners, s, fd, ntohs(a.sin_port), dst_port, fallback, chain_id, dst ? strdup(dst) : NULL};
	spawn(s, listen_main, s->listeners = l);
	return l->port;
}

static void set_chains(fpa *s, fpa_chain *chains, int count) { /* takes the malloc'd chains and addresses */
	pthread_mutex_lock(&s->mu);
	fpa_chain *old = s->chains;
	int old_count = s->chain_count;
	s->chains = chains;
	s->chain_count = count;
	pthread_mutex_unlock(&s->mu);
	while (old_count-- > 0) free(old[old_count].address);
	free(old);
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
				i < 2 ? HANDLER_ARGS ")V" : HANDLER_ARGS "I)V");
		info_init = (*env)->GetMethodID(env, info_class, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)V");
	}
	fpa *s = calloc(1, sizeof *s);
	if (!s || pipe(s->stop_pipe)) return free(s), FPA_ERR_NO_MEMORY;
	pthread_mutex_init(&s->mu, NULL);
	(*env)->SetLongField(env, thiz, ptr_field, (jlong) (intptr_t) s);
	return FPA_OK;
}

JNI(jint, nativeServiceStart, jobject weak_ref, jobject config) {
	SELF(FPA_ERR_NOT_INITIALIZED);
	if (s->http_port) return FPA_OK;
	struct stat st;
	char file[4096], *app_id = string_field(env, config, "appId"), *path = string_field(env, config, "logFilePath");
	int port = FPA_ERR_CORE_INITIALIZE;
	snprintf(file, sizeof file, !stat(path, &st) && S_ISDIR(st.st_mode) ? "%s/fpa_service.log" : "%s", path);
	if (s->log || (s->log = fopen(file, "a"))) {
		s->level = int_field(env, config, "logLevel");
		s->max_bytes = int_field(env, config, "fileSizeInKb") * 1024L;
		if (!s->ref) s->ref = (*env)->NewGlobalRef(env, weak_ref);
		if ((port = open_listener(s, NULL, 0, 0, 0)) > 0)
			flog(s, s->level, "service started: app id %s, http proxy 127.0.0.1:%d", app_id, s->http_port = port);
	}
	free(app_id);
	free(path);
	return port < 0 ? port : FPA_OK;
}

JNI(jint, nativeStop) {
	SELF(FPA_ERR_NOT_INITIALIZED);
	(*env)->SetLongField(env, thiz, ptr_field, 0);
	s->stopping = 1;
	close(s->stop_pipe[1]); /* wakes every poll on the read end */
	while (__atomic_load_n(&s->threads, __ATOMIC_SEQ_CST)) usleep(1000);
	for (struct listener *l = s->listeners, *next; l; l = next) {
		next = l->next;
		close(l->fd);
		free(l->dst);
		free(l);
	}
	set_chains(s, NULL, 0);
	if (s->log) fclose(s->log);
	close(s->stop_pipe[0]);
	if (s->ref) (*env)->DeleteGlobalRef(env, s->ref);
	free(s);
	return FPA_OK;
}

JNI(jint, nativeSetParameters, jstring parameters) {
	SELF(FPA_ERR_NOT_INITIALIZED);
	char *json = string_of(env, parameters), *end = json ? strrchr(json, '}') : NULL;
	int ok = end && json[strspn(json, " \t\r\n")] == '{' && !end[1 + strspn(end + 1, " \t\r\n")];
	if (ok) flog(s, INFO, "parameters: %.900s", json);
	free(json);
	return ok ? FPA_OK : FPA_ERR_INVALID_ARGUMENT;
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
	set_chains(s, chains, count);
	return FPA_OK;
}

JNI(jint, nativeGetHttpProxyPort) {
	SELF(FPA_ERR_NOT_INITIALIZED);
	return s->http_port ? s->http_port : FPA_ERR_NOT_INITIALIZED;
}

JNI(jint, nativeGetTransparentProxyPort, jint chain_id, jstring dst, jint port, jboolean fallback) {
	SELF(FPA_ERR_NOT_INITIALIZED);
	char *address = string_of(env, dst);
	int r = !address || !*address || port < 1 || port > 65535 ? FPA_ERR_INVALID_ARGUMENT
		: s->http_port ? 0 : FPA_ERR_NOT_INITIALIZED;
	for (struct listener *l = s->listeners; l && !r; l = l->next)
		if (l->dst && l->chain_id == chain_id && l->dst_port == port && !strcmp(l->dst, address)) r = l->port;
	if (!r) r = open_listener(s, address, port, chain_id, fallback);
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
	return (*env)->NewStringUTF(env, "stand-in built " __DATE__ " " __TIME__ " by gcc " __VERSION__);
}
