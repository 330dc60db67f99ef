/*
 * Stand-in for the appliance's kernel: the natives of netapp.servlet.NetappRunner
 * (the servlet runner behind the host's web server, kernel.WebServer).
 */
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "host.h"

#define HTTPD_LOG "/etc/log/httpd.log"

/* Drops "." and empty parts and resolves ".." in an absolute path, in place. */
static void clean_path(char *p)
{
	char *out = p, *in = p;

	while (*in) {
		char *part;
		size_t n;

		while (*in == '/')
			in++;
		part = in;
		while (*in && *in != '/')
			in++;
		n = in - part;
		if (n == 0 || (n == 1 && part[0] == '.'))
			continue;
		if (n == 2 && part[0] == '.' && part[1] == '.') {
			while (out > p && *--out != '/')
				;
			continue;
		}
		*out++ = '/';
		memmove(out, part, n);
		out += n;
	}
	if (out == p)
		*out++ = '/';
	*out = 0;
}

/* root + path, canonical: symbolic links resolved where the file exists. */
JNIEXPORT jstring JNICALL
Java_netapp_servlet_NetappRunner_getRealPath0(JNIEnv *env, jobject self, jstring jroot, jstring jpath)
{
	char *root = host_utf(env, jroot), *path = host_utf(env, jpath);
	char *full, real[PATH_MAX];
	jstring res;

	full = malloc((root ? strlen(root) : 0) + (path ? strlen(path) : 0) + 3);
	sprintf(full, "/%s/%s", root ? root : "", path ? path : "");
	clean_path(full);
	res = host_jstr(env, realpath(full, real) ? real : full);
	free(full);
	free(root);
	free(path);
	return res;
}

/* Appends one line in the common log format to /etc/log/httpd.log (kernel.WebServer makes /etc/log). */
JNIEXPORT void JNICALL
Java_netapp_servlet_NetappRunner_accessLog(JNIEnv *env, jobject self, jint status)
{
	unsigned a = (unsigned) host_get_int(env, self, "client");
	char *method = host_utf(env, host_get_obj(env, self, "method", "Ljava/lang/String;"));
	char *uri = host_utf(env, host_get_obj(env, self, "uri", "Ljava/lang/String;"));
	char *proto = host_utf(env, host_get_obj(env, self, "protocol", "Ljava/lang/String;"));
	char date[64];
	time_t now = time(NULL);
	struct tm tm;
	FILE *f;

	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	localtime_r(&now, &tm);
	strftime(date, sizeof date, "%d/%b/%Y:%H:%M:%S %z", &tm);
	f = fopen(HTTPD_LOG, "a");
	if (f) {
		fprintf(f, "%u.%u.%u.%u - - [%s] \"%s %s %s\" %d -\n",
			(a >> 24) & 255, (a >> 16) & 255, (a >> 8) & 255, a & 255, date,
			method ? method : "-", uri ? uri : "-", proto ? proto : "-", (int) status);
		fclose(f);
	}
	free(method);
	free(uri);
	free(proto);
}

/*
 * The appliance switches the request thread's console output to the console's encoding.
 * The host stand-in has one console, the JVM's, whose encoding every thread already uses.
 */
JNIEXPORT void JNICALL
Java_netapp_servlet_NetappRunner_setConsoleEncoding(JNIEnv *env, jobject self)
{
}
