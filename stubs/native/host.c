/*
 * Stand-in for the appliance's kernel: the agent entry point of libnetapp.so and the helpers
 * of host.h. Loaded with -agentpath, so HotSpot resolves the native methods of classes of
 * any class loader (ServletLoader, SimpleLoader) against this library.
 */
#include "host.h"
#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

jvmtiEnv *host_jvmti;

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
	if ((*vm)->GetEnv(vm, (void **)&host_jvmti, JVMTI_VERSION_1_2) != JNI_OK)
		host_jvmti = NULL;
	return 0;
}

int host_throw(JNIEnv *env, const char *cls, const char *msg)
{
	jclass c;

	if ((*env)->ExceptionCheck(env))
		return -1;
	c = (*env)->FindClass(env, cls);
	if (c != NULL)
		(*env)->ThrowNew(env, c, msg);
	return -1;
}

int host_throw_io(JNIEnv *env, const char *msg)
{
	return host_throw(env, "java/io/IOException", msg);
}

int host_throw_errno(JNIEnv *env, const char *what, int err)
{
	char buf[1024];

	snprintf(buf, sizeof buf, "%s: %s", what ? what : "", strerror(err));
	return host_throw_io(env, buf);
}

/* Modified UTF-8 from the JVM is plain UTF-8 for every string without NUL or non-BMP chars. */
char *host_utf(JNIEnv *env, jstring s)
{
	const char *u;
	char *r;

	if (s == NULL)
		return NULL;
	u = (*env)->GetStringUTFChars(env, s, NULL);
	if (u == NULL)
		return NULL;
	r = strdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	if (r == NULL)
		host_throw(env, "java/lang/OutOfMemoryError", NULL);
	return r;
}

/* Decodes UTF-8 by hand: NewStringUTF must not see bytes that are not (modified) UTF-8. */
jstring host_jstr(JNIEnv *env, const char *s)
{
	const unsigned char *p = (const unsigned char *)s;
	size_t n, i = 0, k = 0;
	jchar *b;
	jstring r;

	if (s == NULL)
		return NULL;
	n = strlen(s);
	b = malloc((n + 1) * 2 * sizeof(jchar));
	if (b == NULL)
		return NULL;
	while (i < n) {
		unsigned c = p[i];
		int len = c < 0x80 ? 1 : (c & 0xe0) == 0xc0 ? 2 : (c & 0xf0) == 0xe0 ? 3 : (c & 0xf8) == 0xf0 ? 4 : 0;
		unsigned cp = len == 2 ? c & 0x1f : len == 3 ? c & 0x0f : c & 0x07;
		int j, ok = len > 0 && i + len <= n;

		for (j = 1; ok && j < len; j++) {
			if ((p[i + j] & 0xc0) != 0x80)
				ok = 0;
			else
				cp = cp << 6 | (p[i + j] & 0x3f);
		}
		if (ok && len > 1 && (cp < (len == 2 ? 0x80 : len == 3 ? 0x800 : 0x10000) || cp > 0x10ffff))
			ok = 0;
		if (!ok) {			/* not UTF-8: one ISO-8859-1 byte */
			b[k++] = c;
			i++;
		} else if (len == 1) {
			b[k++] = c;
			i++;
		} else {
			if (cp >= 0x10000) {
				cp -= 0x10000;
				b[k++] = 0xd800 | (cp >> 10);
				b[k++] = 0xdc00 | (cp & 0x3ff);
			} else
				b[k++] = cp;
			i += len;
		}
	}
	r = (*env)->NewString(env, b, k);
	free(b);
	return r;
}

jclass host_kclass(JNIEnv *env, const char *name)
{
	jclass cl, c;
	jmethodID m;
	jobject loader;
	jstring jn;

	cl = (*env)->FindClass(env, "java/lang/ClassLoader");
	if (cl == NULL)
		return NULL;
	m = (*env)->GetStaticMethodID(env, cl, "getSystemClassLoader", "()Ljava/lang/ClassLoader;");
	if (m == NULL)
		return NULL;
	loader = (*env)->CallStaticObjectMethod(env, cl, m);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	m = (*env)->GetMethodID(env, cl, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
	jn = (*env)->NewStringUTF(env, name);
	if (m == NULL || jn == NULL)
		return NULL;
	c = (jclass)(*env)->CallObjectMethod(env, loader, m, jn);
	(*env)->DeleteLocalRef(env, jn);
	(*env)->DeleteLocalRef(env, loader);
	(*env)->DeleteLocalRef(env, cl);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	return c;
}

static jmethodID kmethod(JNIEnv *env, const char *cls, const char *name, const char *sig, jclass *c)
{
	*c = host_kclass(env, cls);
	if (*c == NULL)
		return NULL;
	return (*env)->GetStaticMethodID(env, *c, name, sig);
}

jobject host_kcall_obj(JNIEnv *env, const char *cls, const char *name, const char *sig, ...)
{
	jclass c;
	jmethodID m = kmethod(env, cls, name, sig, &c);
	jobject r = NULL;
	va_list ap;

	if (m != NULL) {
		va_start(ap, sig);
		r = (*env)->CallStaticObjectMethodV(env, c, m, ap);
		(*env)->ExceptionCheck(env);	/* stays pending for the caller */
		va_end(ap);
	}
	if (c != NULL)
		(*env)->DeleteLocalRef(env, c);
	return r;
}

jint host_kcall_int(JNIEnv *env, const char *cls, const char *name, const char *sig, ...)
{
	jclass c;
	jmethodID m = kmethod(env, cls, name, sig, &c);
	jint r = 0;
	va_list ap;

	if (m != NULL) {
		va_start(ap, sig);
		r = (*env)->CallStaticIntMethodV(env, c, m, ap);
		(*env)->ExceptionCheck(env);	/* stays pending for the caller */
		va_end(ap);
	}
	if (c != NULL)
		(*env)->DeleteLocalRef(env, c);
	return r;
}

jlong host_kcall_long(JNIEnv *env, const char *cls, const char *name, const char *sig, ...)
{
	jclass c;
	jmethodID m = kmethod(env, cls, name, sig, &c);
	jlong r = 0;
	va_list ap;

	if (m != NULL) {
		va_start(ap, sig);
		r = (*env)->CallStaticLongMethodV(env, c, m, ap);
		(*env)->ExceptionCheck(env);	/* stays pending for the caller */
		va_end(ap);
	}
	if (c != NULL)
		(*env)->DeleteLocalRef(env, c);
	return r;
}

void host_kcall_void(JNIEnv *env, const char *cls, const char *name, const char *sig, ...)
{
	jclass c;
	jmethodID m = kmethod(env, cls, name, sig, &c);
	va_list ap;

	if (m != NULL) {
		va_start(ap, sig);
		(*env)->CallStaticVoidMethodV(env, c, m, ap);
		(*env)->ExceptionCheck(env);	/* stays pending for the caller */
		va_end(ap);
	}
	if (c != NULL)
		(*env)->DeleteLocalRef(env, c);
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	jclass c = (*env)->GetObjectClass(env, o);
	jfieldID f = (*env)->GetFieldID(env, c, name, sig);

	(*env)->DeleteLocalRef(env, c);
	return f;
}

jint host_get_int(JNIEnv *env, jobject o, const char *name)
{
	jfieldID f = field(env, o, name, "I");
	return f ? (*env)->GetIntField(env, o, f) : 0;
}

void host_set_int(JNIEnv *env, jobject o, const char *name, jint v)
{
	jfieldID f = field(env, o, name, "I");
	if (f)
		(*env)->SetIntField(env, o, f, v);
}

jlong host_get_long(JNIEnv *env, jobject o, const char *name)
{
	jfieldID f = field(env, o, name, "J");
	return f ? (*env)->GetLongField(env, o, f) : 0;
}

void host_set_long(JNIEnv *env, jobject o, const char *name, jlong v)
{
	jfieldID f = field(env, o, name, "J");
	if (f)
		(*env)->SetLongField(env, o, f, v);
}

jobject host_get_obj(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	jfieldID f = field(env, o, name, sig);
	return f ? (*env)->GetObjectField(env, o, f) : NULL;
}

void host_set_obj(JNIEnv *env, jobject o, const char *name, const char *sig, jobject v)
{
	jfieldID f = field(env, o, name, sig);
	if (f)
		(*env)->SetObjectField(env, o, f, v);
}

/* 1..34 are the same on both; above that the numbers differ. Unknown ones become EIO. */
int host_bsd_errno(int err)
{
	static const int map[][2] = {
		{ EAGAIN, 35 }, { EINPROGRESS, 36 }, { EALREADY, 37 }, { ENOTSOCK, 38 },
		{ EDESTADDRREQ, 39 }, { EMSGSIZE, 40 }, { EPROTOTYPE, 41 }, { ENOPROTOOPT, 42 },
		{ EPROTONOSUPPORT, 43 }, { ESOCKTNOSUPPORT, 44 }, { EOPNOTSUPP, 45 },
		{ EPFNOSUPPORT, 46 }, { EAFNOSUPPORT, 47 }, { EADDRINUSE, 48 }, { EADDRNOTAVAIL, 49 },
		{ ENETDOWN, 50 }, { ENETUNREACH, 51 }, { ENETRESET, 52 }, { ECONNABORTED, 53 },
		{ ECONNRESET, 54 }, { ENOBUFS, 55 }, { EISCONN, 56 }, { ENOTCONN, 57 },
		{ ESHUTDOWN, 58 }, { ETOOMANYREFS, 59 }, { ETIMEDOUT, 60 }, { ECONNREFUSED, 61 },
		{ ELOOP, 62 }, { ENAMETOOLONG, 63 }, { EHOSTDOWN, 64 }, { EHOSTUNREACH, 65 },
		{ ENOTEMPTY, 66 }, { EUSERS, 68 }, { EDQUOT, 69 }, { ESTALE, 70 },
		{ EREMOTE, 71 }, { ENOLCK, 77 }, { ENOSYS, 78 }, { EDEADLK, 11 },
		{ ENODATA, 87 },
	};
	size_t i;

	if (err >= 0 && err <= 34 && err != EDEADLK && err != EAGAIN)
		return err;
	for (i = 0; i < sizeof map / sizeof map[0]; i++)
		if (map[i][0] == err)
			return map[i][1];
	return EIO;
}

void host_log(const char *who, const char *fmt, ...)
{
	FILE *f = fopen("/etc/messages", "a");
	char when[64];
	time_t t = time(NULL);
	va_list ap;

	if (f == NULL)
		return;
	strftime(when, sizeof when, "%a %b %e %H:%M:%S %Z", localtime(&t));
	fprintf(f, "%s [%s]: ", when, who ? who : "java");
	va_start(ap, fmt);
	vfprintf(f, fmt, ap);
	va_end(ap);
	if (*fmt == 0 || fmt[strlen(fmt) - 1] != '\n')
		fputc('\n', f);
	fclose(f);
}
