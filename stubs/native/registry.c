/*
 * Stand-in for the appliance's kernel: the natives of netapp.util.Registry. The registry's state
 * is kept by the Java part of the stand-in, kernel.RegistryStore; each native calls its static
 * method of the same name and signature (its exceptions reach the caller).
 */
#include "host.h"

#define STORE "kernel.RegistryStore"
#define S "Ljava/lang/String;"

JNIEXPORT void JNICALL Java_netapp_util_Registry_load(JNIEnv *env, jclass c, jstring dir)
{
	host_kcall_void(env, STORE, "load", "(" S ")V", dir);
}

JNIEXPORT void JNICALL Java_netapp_util_Registry_commit(JNIEnv *env, jclass c, jstring suffix)
{
	host_kcall_void(env, STORE, "commit", "(" S ")V", suffix);
}

JNIEXPORT jstring JNICALL Java_netapp_util_Registry_get(JNIEnv *env, jclass c, jstring key)
{
	return (jstring)host_kcall_obj(env, STORE, "get", "(" S ")" S, key);
}

JNIEXPORT void JNICALL Java_netapp_util_Registry_set(JNIEnv *env, jclass c, jstring key, jstring val)
{
	host_kcall_void(env, STORE, "set", "(" S S ")V", key, val);
}

JNIEXPORT void JNICALL Java_netapp_util_Registry_delete(JNIEnv *env, jclass c, jstring key)
{
	host_kcall_void(env, STORE, "delete", "(" S ")V", key);
}

JNIEXPORT jstring JNICALL Java_netapp_util_Registry_walkinit(JNIEnv *env, jclass c, jstring prefix)
{
	return (jstring)host_kcall_obj(env, STORE, "walkinit", "(" S ")" S, prefix);
}

JNIEXPORT jstring JNICALL Java_netapp_util_Registry_walknext(JNIEnv *env, jclass c, jstring cookie)
{
	return (jstring)host_kcall_obj(env, STORE, "walknext", "(" S ")" S, cookie);
}

JNIEXPORT void JNICALL Java_netapp_util_Registry_walkend(JNIEnv *env, jclass c, jstring cookie)
{
	host_kcall_void(env, STORE, "walkend", "(" S ")V", cookie);
}
