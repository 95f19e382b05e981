/* Stand-in for the core of libagora_fpa_sdk.so, see fpa_core.c. */
#include <pthread.h>
#include <stdio.h>

/* Events in the order of FpaProxyServiceImpl.handleOn*, and ErrorCode's values */
enum { FPA_CONNECTED, FPA_ACCELERATION_SUCCESS, FPA_CONNECTION_FAILED, FPA_DISCONNECTED_AND_FALLBACK };
enum { FPA_OK, FPA_ERR_INVALID_ARGUMENT = -1, FPA_ERR_NO_MEMORY = -2, FPA_ERR_NOT_INITIALIZED = -3,
	FPA_ERR_CORE_INITIALIZE = -4, FPA_ERR_UNABLE_BIND = -5 };

typedef struct fpa_chain { char *address; int port, fallback; } fpa_chain;
typedef void (*fpa_event_cb)(void *ctx, int event, const char *dst, const char *type, const char *id,
	int dst_port, int local_port, int reason);
typedef struct fpa {
	pthread_mutex_t mu;
	int threads, stopping, stop_pipe[2], level, http_port, next_id, relayed, failed, chain_count;
	long max_bytes;
	FILE *log;
	fpa_event_cb cb;
	void *ctx;
	fpa_chain *chains;
	struct listener *listeners;
} fpa;

fpa *fpa_create(void);
int fpa_start(fpa *s, const char *app_id, const char *log_path, int level, int size_kb, fpa_event_cb cb, void *ctx);
int fpa_set_parameters(fpa *s, const char *json);
int fpa_set_chains(fpa *s, fpa_chain *chains, int count); /* takes the malloc'd chains and addresses */
int fpa_transparent_port(fpa *s, int chain_id, const char *dst, int port, int fallback);
void fpa_destroy(fpa *s);
