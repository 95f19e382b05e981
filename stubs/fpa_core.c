/* Stand-in for libagora_fpa_sdk.so, the service core in plain C: the log file, the HTTP proxy and the transparent
 * ports on 127.0.0.1, and relays straight to each destination: the acceleration network can't be had here. */
#define _GNU_SOURCE
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include "fpa_core.h"

#define ADD(counter) __atomic_add_fetch(&(counter), 1, __ATOMIC_SEQ_CST)
#define SUB(counter) __atomic_sub_fetch(&(counter), 1, __ATOMIC_SEQ_CST)
enum { INFO = 1, WARN }; /* LogLevel's */
enum { DNS_QUERY_FAILED = 1, CONNECT_FAILED }; /* FailedReason's */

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
	if (event != FPA_ACCELERATION_SUCCESS) ADD(*(event == FPA_CONNECTED ? &s->relayed : &s->failed));
	flog(s, event < FPA_CONNECTION_FAILED ? INFO : WARN, "%s connection %s to %s:%d: event %d, reason %d",
		type, k->id, k->host, k->port, event, reason);
	if (!s->stopping) s->cb(s->ctx, event, k->host, type, k->id, k->port, k->l->port, reason);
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

fpa *fpa_create(void) {
	fpa *s = calloc(1, sizeof *s);
	if (!s || pipe(s->stop_pipe)) return free(s), NULL;
	pthread_mutex_init(&s->mu, NULL);
	return s;
}

int fpa_start(fpa *s, const char *app_id, const char *log_path, int level, int size_kb, fpa_event_cb cb, void *ctx) {
	struct stat st;
	char file[4096];
	snprintf(file, sizeof file, !stat(log_path, &st) && S_ISDIR(st.st_mode) ? "%s/fpa_service.log" : "%s", log_path);
	if (!s->log && !(s->log = fopen(file, "a"))) return FPA_ERR_CORE_INITIALIZE;
	s->level = level;
	s->max_bytes = size_kb * 1024L;
	s->cb = cb;
	s->ctx = ctx;
	int port = open_listener(s, NULL, 0, 0, 0);
	if (port < 0) return port;
	flog(s, level, "service started: app id %s, http proxy 127.0.0.1:%d", app_id, s->http_port = port);
	return FPA_OK;
}

int fpa_set_parameters(fpa *s, const char *json) {
	const char *end = json ? strrchr(json, '}') : NULL;
	if (!end || json[strspn(json, " \t\r\n")] != '{' || end[1 + strspn(end + 1, " \t\r\n")]) return FPA_ERR_INVALID_ARGUMENT;
	flog(s, INFO, "parameters: %.900s", json);
	return FPA_OK;
}

int fpa_set_chains(fpa *s, fpa_chain *chains, int count) {
	pthread_mutex_lock(&s->mu);
	fpa_chain *old = s->chains;
	int old_count = s->chain_count;
	s->chains = chains;
	s->chain_count = count;
	pthread_mutex_unlock(&s->mu);
	while (old_count-- > 0) free(old[old_count].address);
	free(old);
	return FPA_OK;
}

int fpa_transparent_port(fpa *s, int chain_id, const char *dst, int port, int fallback) {
	if (!dst || !*dst || port < 1 || port > 65535) return FPA_ERR_INVALID_ARGUMENT;
	if (!s->http_port) return FPA_ERR_NOT_INITIALIZED;
	for (struct listener *l = s->listeners; l; l = l->next)
		if (l->dst && l->chain_id == chain_id && l->dst_port == port && !strcmp(l->dst, dst)) return l->port;
	return open_listener(s, dst, port, chain_id, fallback);
}

void fpa_destroy(fpa *s) {
	s->stopping = 1;
	close(s->stop_pipe[1]); /* wakes every poll on the read end */
	while (__atomic_load_n(&s->threads, __ATOMIC_SEQ_CST)) usleep(1000);
	for (struct listener *l = s->listeners, *next; l; l = next) {
		next = l->next;
		close(l->fd);
		free(l->dst);
		free(l);
	}
	fpa_set_chains(s, NULL, 0);
	flog(s, INFO, "service stopped");
	if (s->log) fclose(s->log);
	close(s->stop_pipe[0]);
	free(s);
}
