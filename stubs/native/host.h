/*
 * Stand-in for the appliance's kernel: helpers shared by the C natives of libnetapp.so
 * (host.c has Agent_OnLoad; HotSpot then looks native methods of every class loader up here).
 * All helpers leave a Java exception pending on failure; a native just returns after that.
 */
#ifndef HOST_H
#define HOST_H

#include <jni.h>
#include <jvmti.h>

/* The JVMTI environment Agent_OnLoad got (NULL when none). */
extern jvmtiEnv *host_jvmti;

/* Throws a new exception of class cls ("java/io/IOException"); msg may be NULL. Returns -1. */
int host_throw(JNIEnv *env, const char *cls, const char *msg);
/* Throws java.io.IOException(msg). Returns -1. */
int host_throw_io(JNIEnv *env, const char *msg);
/* Throws java.io.IOException("what: strerror(err)"). Returns -1. */
int host_throw_errno(JNIEnv *env, const char *what, int err);

/* A malloc'd UTF-8 copy of s (NULL for a null string or when out of memory); free with free(). */
char *host_utf(JNIEnv *env, jstring s);
/* A Java string from UTF-8 bytes (bytes that are not UTF-8 are taken as ISO-8859-1); NULL -> null. */
jstring host_jstr(JNIEnv *env, const char *s);

/*
 * A class of the Java part of the stand-in, e.g. "kernel.RegistryStore", loaded through the
 * system class loader (so callers defined by other loaders reach the one copy). Local ref,
 * NULL with an exception pending when missing.
 */
jclass host_kclass(JNIEnv *env, const char *name);
/* Calls static method name/sig of kernel class cls. Java exceptions stay pending for the caller. */
jobject host_kcall_obj(JNIEnv *env, const char *cls, const char *name, const char *sig, ...);
jint host_kcall_int(JNIEnv *env, const char *cls, const char *name, const char *sig, ...);
jlong host_kcall_long(JNIEnv *env, const char *cls, const char *name, const char *sig, ...);
void host_kcall_void(JNIEnv *env, const char *cls, const char *name, const char *sig, ...);

/* Instance fields by name (sig "I", "J", "Ljava/lang/String;", ...). */
jint host_get_int(JNIEnv *env, jobject o, const char *name);
void host_set_int(JNIEnv *env, jobject o, const char *name, jint v);
jlong host_get_long(JNIEnv *env, jobject o, const char *name);
void host_set_long(JNIEnv *env, jobject o, const char *name, jlong v);
jobject host_get_obj(JNIEnv *env, jobject o, const char *name, const char *sig);
void host_set_obj(JNIEnv *env, jobject o, const char *name, const char *sig, jobject v);

/* The BSD errno the appliance's callers expect for a Linux errno. */
int host_bsd_errno(int err);

/* Appends "date [who]: msg" to /etc/messages (the root volume's, under the start script). */
void host_log(const char *who, const char *fmt, ...);

#endif
