/*
 * Stand-in for the appliance's kernel: the natives of netapp.io.Volume and netapp.io.SnapShot.
 * Volumes are the directories under /vol, a snapshot a copy under <vol>/.snapshot/<name> with
 * its inofile; the work is done in Java by kernel.Snapshots. Disks and raid sizes have no
 * meaning here: create makes the directory, add needs the volume to be there.
 */
#include "host.h"

#define K "kernel.Snapshots"
#define S "Ljava/lang/String;"

static jobject volname(JNIEnv *env, jobject vol)
{
	return host_get_obj(env, vol, "vol_name", S);
}

static jobject snapvol(JNIEnv *env, jobject snap)
{
	jobject vol = host_get_obj(env, snap, "vol", "Lnetapp/io/Volume;");
	return vol ? volname(env, vol) : NULL;
}

static jobject snapname(JNIEnv *env, jobject snap)
{
	return host_get_obj(env, snap, "snapname", S);
}

JNIEXPORT jint JNICALL Java_netapp_io_Volume_create0(JNIEnv *env, jobject self, jint raid, jobjectArray disks)
{
	return host_kcall_int(env, K, "volCreate", "(" S ")I", volname(env, self));
}

JNIEXPORT jint JNICALL Java_netapp_io_Volume_create1(JNIEnv *env, jobject self, jint raid, jint n, jint parity)
{
	return host_kcall_int(env, K, "volCreate", "(" S ")I", volname(env, self));
}

JNIEXPORT jint JNICALL Java_netapp_io_Volume_add0(JNIEnv *env, jobject self, jobjectArray disks)
{
	return host_kcall_int(env, K, "volAdd", "(" S ")I", volname(env, self));
}

JNIEXPORT jint JNICALL Java_netapp_io_Volume_add1(JNIEnv *env, jobject self, jint n, jint parity)
{
	return host_kcall_int(env, K, "volAdd", "(" S ")I", volname(env, self));
}

JNIEXPORT jint JNICALL Java_netapp_io_Volume_destroy0(JNIEnv *env, jobject self)
{
	return host_kcall_int(env, K, "volDestroy", "(" S ")I", volname(env, self));
}

JNIEXPORT jobjectArray JNICALL Java_netapp_io_Volume_getsnaps0(JNIEnv *env, jobject self)
{
	return host_kcall_obj(env, K, "list", "(" S ")[" S, volname(env, self));
}

JNIEXPORT jobjectArray JNICALL Java_netapp_io_Volume_list0(JNIEnv *env, jclass cls)
{
	return host_kcall_obj(env, K, "volumes", "()[" S);
}

JNIEXPORT jint JNICALL Java_netapp_io_SnapShot_create0(JNIEnv *env, jobject self)
{
	return host_kcall_int(env, K, "create", "(" S S ")I", snapvol(env, self), snapname(env, self));
}

JNIEXPORT jint JNICALL Java_netapp_io_SnapShot_delete0(JNIEnv *env, jobject self)
{
	return host_kcall_int(env, K, "delete", "(" S S ")I", snapvol(env, self), snapname(env, self));
}

JNIEXPORT jint JNICALL Java_netapp_io_SnapShot_rename0(JNIEnv *env, jobject self, jstring to)
{
	jint r = host_kcall_int(env, K, "rename", "(" S S S ")I", snapvol(env, self), snapname(env, self), to);
	if (r == 0)
		host_set_obj(env, self, "snapname", S, to);
	return r;
}

JNIEXPORT jint JNICALL Java_netapp_io_SnapShot_reserve0(JNIEnv *env, jobject self, jint pct)
{
	return host_kcall_int(env, K, "reserve", "(" S "I)I", snapvol(env, self), pct);
}
