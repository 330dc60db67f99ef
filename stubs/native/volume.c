/*
 * Stand-in for the appliance's kernel: the natives of netapp.io.Volume and netapp.io.SnapShot.
 * Volumes are the directories under /vol, a snapshot a copy under <vol>/.snapshot/<name> with
 * its inofile; the work is done in Java by kernel.Snapshots. Disks and raid sizes have no
 * meaning here: create makes the directory, add needs the volume to be there.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <unistd.h>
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

/* kernel.Snapshots.copy0: the bytes of file from into a new file to; from is read with
 * O_NOATIME, as a snapshot reads nothing. 0 or -1. */
JNIEXPORT jint JNICALL Java_kernel_Snapshots_copy0(JNIEnv *env, jclass cls, jstring from, jstring to)
{
	char *f = host_utf(env, from), *t = host_utf(env, to);
	char buf[65536];
	int in = -1, out = -1, r = -1;
	ssize_t n = -1, w;

	if (f && t) {
		in = open(f, O_RDONLY | O_NOATIME);
		if (in < 0 && errno == EPERM)
			in = open(f, O_RDONLY);
		if (in >= 0)
			out = open(t, O_WRONLY | O_CREAT | O_EXCL, 0600);
	}
	if (out >= 0) {
		while ((n = read(in, buf, sizeof buf)) > 0)
			for (w = 0; w < n; ) {
				ssize_t k = write(out, buf + w, n - w);
				if (k < 0)
					goto done;
				w += k;
			}
	}
done:
	if (out >= 0 && n == 0 && close(out) == 0)
		r = 0;
	else if (out >= 0)
		close(out);
	if (in >= 0)
		close(in);
	free(f);
	free(t);
	return r;
}
