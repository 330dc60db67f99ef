/*
 * Stand-in for the appliance's kernel: DumpThread's natives (the dump engine). They hand on to
 * the Java part of the stand-in, kernel.DumpEngine, which listens on 127.0.0.1:32243 and does
 * the backup and restore.
 */
#include "host.h"

#define ENGINE "kernel.DumpEngine"
#define THREAD_IO "(Ljava/lang/Object;Ljava/io/InputStream;Ljava/io/OutputStream;)"

JNIEXPORT jint JNICALL
Java_netapp_daemons_ndmpd_DumpThread_ndmpStartSession(JNIEnv *env, jobject self, jobject fis, jobject fos)
{
	return host_kcall_int(env, ENGINE, "start", THREAD_IO "I", self, fis, fos);
}

JNIEXPORT void JNICALL
Java_netapp_daemons_ndmpd_DumpThread_ndmpRestartSession(JNIEnv *env, jobject self, jobject fis, jobject fos)
{
	host_kcall_void(env, ENGINE, "restart", THREAD_IO "V", self, fis, fos);
}

JNIEXPORT jint JNICALL
Java_netapp_daemons_ndmpd_DumpThread_ndmpAbortSession(JNIEnv *env, jobject self, jint done)
{
	return host_kcall_int(env, ENGINE, "abortSession", "(Ljava/lang/Object;I)I", self, done);
}

JNIEXPORT void JNICALL
Java_netapp_daemons_ndmpd_DumpThread_ndmpGetStatusSession(JNIEnv *env, jobject self)
{
	host_kcall_void(env, ENGINE, "status", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL
Java_netapp_daemons_ndmpd_DumpThread_ndmpOnOff0(JNIEnv *env, jclass cls, jint on)
{
	host_kcall_void(env, ENGINE, "onOff", "(I)V", on);
}

JNIEXPORT jint JNICALL
Java_netapp_daemons_ndmpd_DumpThread_listThread0(JNIEnv *env, jclass cls, jint n)
{
	return host_kcall_int(env, ENGINE, "list", "(I)I", n);
}

JNIEXPORT void JNICALL
Java_netapp_daemons_ndmpd_DumpThread_killThread0(JNIEnv *env, jclass cls, jint n)
{
	host_kcall_void(env, ENGINE, "kill", "(I)V", n);
}
