/*
 * Stand-in for the appliance's kernel: the natives of netapp.io.waflFile, done with POSIX calls
 * on this machine. Errors come back as BSD errno numbers (waflException's table). What WAFL
 * keeps beside the UNIX inode (DOS attribute bits, 8.3 name, NT ACL, creation time) is kept in
 * user.netapp.* extended attributes. A volume's root directory is inode 64 as in WAFL, and each
 * volume (/vol/<name>) is its own file system id. The appliance's "/" is the root volume.
 */
#define _GNU_SOURCE
#include "host.h"
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>
#include <sys/xattr.h>
#include <unistd.h>

#define X_DOS   "user.netapp.dos"
#define X_83    "user.netapp.8.3"
#define X_ACL   "user.netapp.ntacl"
#define X_CRT   "user.netapp.crtime"
#define WAFL_ROOT_INODE 64

/* The file's path (File.getPath); "/" is the root volume's root when that is here. */
static char *wpath(JNIEnv *env, jobject file)
{
	jclass c = (*env)->FindClass(env, "java/io/File");
	jmethodID m = c ? (*env)->GetMethodID(env, c, "getPath", "()Ljava/lang/String;") : NULL;
	jstring p = m ? (jstring)(*env)->CallObjectMethod(env, file, m) : NULL;
	char *s = p && !(*env)->ExceptionCheck(env) ? host_utf(env, p) : NULL;
	struct stat st;

	if (s != NULL && strcmp(s, "/") == 0) {
		jstring k = (*env)->NewStringUTF(env, "status.wafl.rootvolume");
		jstring v = k ? (jstring)host_kcall_obj(env, "kernel.RegistryStore", "get",
			"(Ljava/lang/String;)Ljava/lang/String;", k) : NULL;
		char *root = v ? host_utf(env, v) : NULL, buf[PATH_MAX];

		(*env)->ExceptionClear(env);
		snprintf(buf, sizeof buf, "/vol/%s", root && *root ? root : "vol0");
		free(root);
		if (stat(buf, &st) == 0) {
			free(s);
			s = strdup(buf);
		}
	}
	return s;
}

static int follows(JNIEnv *env, jobject this)
{
	jclass c = (*env)->GetObjectClass(env, this);
	jfieldID f = (*env)->GetFieldID(env, c, "followLink", "Z");

	return f ? (*env)->GetBooleanField(env, this, f) : 1;
}

/* A decimal number kept in an extended attribute; 0 when there is none. */
static int xget_num(const char *path, const char *name, int follow, long long *v)
{
	char buf[32];
	ssize_t n = follow ? getxattr(path, name, buf, sizeof buf - 1) : lgetxattr(path, name, buf, sizeof buf - 1);

	if (n <= 0)
		return 0;
	buf[n] = 0;
	*v = strtoll(buf, NULL, 10);
	return 1;
}

static int xset(const char *path, const char *name, const void *v, size_t len, int follow)
{
	int r = follow ? setxattr(path, name, v, len, 0) : lsetxattr(path, name, v, len, 0);

	return r == 0 ? 0 : host_bsd_errno(errno);
}

static int xset_num(const char *path, const char *name, long long v, int follow)
{
	char buf[32];

	snprintf(buf, sizeof buf, "%lld", v);
	return xset(path, name, buf, strlen(buf), follow);
}

/*
 * The file system id and inode number as WAFL tells them: under /vol/<v>, the volume's root is
 * inode 64 (and a file that has inode 64 here takes the root's number), and the fsid tells the
 * volumes apart.
 */
static void wafl_ids(const char *path, const struct stat *st, int follow, jint *fsid, jint *fileid)
{
	char real[PATH_MAX], vol[PATH_MAX], *p;
	struct stat vs;

	*fsid = (jint)st->st_dev;
	*fileid = (jint)st->st_ino;
	if (follow || S_ISDIR(st->st_mode)) {
		if (realpath(path, real) == NULL)
			return;
	} else {			/* the link itself: its directory's real path */
		char dir[PATH_MAX], *slash;

		snprintf(dir, sizeof dir, "%s", path);
		slash = strrchr(dir, '/');
		if (slash == NULL)
			snprintf(dir, sizeof dir, ".");
		else if (slash == dir)
			dir[1] = 0;
		else
			*slash = 0;
		if (realpath(dir, real) == NULL)
			return;
	}
	if (strncmp(real, "/vol/", 5) != 0 || real[5] == 0)
		return;
	snprintf(vol, sizeof vol, "%s", real);
	if ((p = strchr(vol + 5, '/')) != NULL)
		*p = 0;
	if (stat(vol, &vs) != 0 || vs.st_dev != st->st_dev)
		return;
	*fsid = (jint)(vs.st_dev * 31 + vs.st_ino);
	if (st->st_ino == vs.st_ino)
		*fileid = WAFL_ROOT_INODE;
	else if (st->st_ino == WAFL_ROOT_INODE)
		*fileid = (jint)vs.st_ino;
}

static jint do_stat(JNIEnv *env, jobject this, int follow)
{
	char *path = wpath(env, this);
	struct statx sx;
	struct stat st;
	long long dos = 0, crt;
	jint type, fsid, fileid;

	if (path == NULL)
		return 22;
	if (statx(AT_FDCWD, path, follow ? 0 : AT_SYMLINK_NOFOLLOW, STATX_BASIC_STATS | STATX_BTIME, &sx) != 0) {
		int err = errno;
		free(path);
		return host_bsd_errno(err);
	}
	memset(&st, 0, sizeof st);
	st.st_dev = makedev(sx.stx_dev_major, sx.stx_dev_minor);
	st.st_ino = sx.stx_ino;
	st.st_mode = sx.stx_mode;
	switch (sx.stx_mode & S_IFMT) {
	case S_IFREG:  type = 1; break;
	case S_IFDIR:  type = 2; break;
	case S_IFBLK:  type = 3; break;
	case S_IFCHR:  type = 4; break;
	case S_IFLNK:  type = 5; break;
	case S_IFSOCK: type = 6; break;
	case S_IFIFO:  type = 7; break;
	default:       type = 0; break;
	}
	wafl_ids(path, &st, follow, &fsid, &fileid);
	xget_num(path, X_DOS, follow, &dos);
	host_set_int(env, this, "type", type);
	host_set_int(env, this, "perm", (sx.stx_mode & 07777) | (dos & 28672));
	host_set_int(env, this, "flags", (jint)(dos >> 16) & 0xffff);
	host_set_int(env, this, "nlink", sx.stx_nlink);
	host_set_int(env, this, "uid", sx.stx_uid);
	host_set_int(env, this, "gid", sx.stx_gid);
	host_set_long(env, this, "size", sx.stx_size);
	host_set_int(env, this, "blocksize", sx.stx_blksize);
	host_set_int(env, this, "blocks", sx.stx_blksize ? (jint)((sx.stx_blocks * 512 + sx.stx_blksize - 1) / sx.stx_blksize) : 0);
	host_set_int(env, this, "specdata1", sx.stx_rdev_major);
	host_set_int(env, this, "specdata2", sx.stx_rdev_minor);
	host_set_int(env, this, "fsid", fsid);
	host_set_int(env, this, "fileid", fileid);
	host_set_int(env, this, "generation", 0);
	host_set_long(env, this, "atime", sx.stx_atime.tv_sec * 1000LL + sx.stx_atime.tv_nsec / 1000000);
	host_set_long(env, this, "mtime", sx.stx_mtime.tv_sec * 1000LL + sx.stx_mtime.tv_nsec / 1000000);
	host_set_long(env, this, "ctime", sx.stx_ctime.tv_sec * 1000LL + sx.stx_ctime.tv_nsec / 1000000);
	if (!xget_num(path, X_CRT, follow, &crt))
		crt = (sx.stx_mask & STATX_BTIME) ? sx.stx_btime.tv_sec * 1000LL + sx.stx_btime.tv_nsec / 1000000
			: sx.stx_ctime.tv_sec * 1000LL + sx.stx_ctime.tv_nsec / 1000000;
	host_set_long(env, this, "crtime", crt);
	free(path);
	return (*env)->ExceptionCheck(env) ? 5 : 0;
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_stat0(JNIEnv *env, jobject this)
{
	return do_stat(env, this, 1);
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_lstat0(JNIEnv *env, jobject this)
{
	return do_stat(env, this, 0);
}

/* Copies the file at path to out (an OutputStream); the bytes written, or -1. */
static jint copy_out(JNIEnv *env, const char *path, jobject out)
{
	jclass c;
	jmethodID w;
	jbyteArray buf;
	char b[65536];
	ssize_t n = 0;
	jint total = 0;
	int fd;

	if (path == NULL || out == NULL || (fd = open(path, O_RDONLY)) < 0)
		return -1;
	c = (*env)->GetObjectClass(env, out);
	w = (*env)->GetMethodID(env, c, "write", "([BII)V");
	buf = (*env)->NewByteArray(env, sizeof b);
	while (w != NULL && buf != NULL && (n = read(fd, b, sizeof b)) > 0) {
		(*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *)b);
		(*env)->CallVoidMethod(env, out, w, buf, 0, (jint)n);
		if ((*env)->ExceptionCheck(env))
			break;
		total += n;
	}
	close(fd);
	if ((*env)->ExceptionCheck(env) || n < 0) {
		(*env)->ExceptionClear(env);	/* the caller reports a waflException */
		return -1;
	}
	return total;
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_writeSocket0(JNIEnv *env, jobject this, jobject sock)
{
	jclass c;
	jmethodID m;
	jobject out = NULL;
	char *path = wpath(env, this);
	jint r;

	if (sock != NULL) {
		c = (*env)->GetObjectClass(env, sock);
		m = (*env)->GetMethodID(env, c, "getOutputStream", "()Ljava/io/OutputStream;");
		out = m ? (*env)->CallObjectMethod(env, sock, m) : NULL;
		(*env)->ExceptionClear(env);
	}
	r = copy_out(env, path, out);
	free(path);
	return r;
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_writeStream0(JNIEnv *env, jobject this, jobject out)
{
	char *path = wpath(env, this);
	jint r = copy_out(env, path, out);

	free(path);
	return r;
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_writeFile0(JNIEnv *env, jclass cls, jobject name, jobject out)
{
	char *path = name ? wpath(env, name) : NULL;
	jint r = copy_out(env, path, out);

	free(path);
	return r;
}

/* Runs a path operation; 0 or the BSD errno. */
#define PATHOP(call) do { \
	char *path = wpath(env, this); \
	int r, err; \
	if (path == NULL) \
		return 22; \
	r = (call); \
	err = errno; \
	free(path); \
	return r == 0 ? 0 : host_bsd_errno(err); \
} while (0)

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_chown0(JNIEnv *env, jobject this, jint owner, jint group)
{
	int follow = follows(env, this);

	PATHOP(follow ? chown(path, owner, group) : lchown(path, owner, group));
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_chmod0(JNIEnv *env, jobject this, jint perm)
{
	PATHOP(chmod(path, perm & 07777));
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_link0(JNIEnv *env, jobject this, jstring newname)
{
	char *to = host_utf(env, newname);

	if (to == NULL)
		return 22;
	{
		char *path = wpath(env, this);
		int r = path ? link(path, to) : -1, err = path ? errno : EINVAL;

		free(path);
		free(to);
		return r == 0 ? 0 : host_bsd_errno(err);
	}
}

/* newname becomes a symbolic link to this file's path. */
JNIEXPORT jint JNICALL Java_netapp_io_waflFile_symlink0(JNIEnv *env, jobject this, jstring newname)
{
	char *to = host_utf(env, newname);

	if (to == NULL)
		return 22;
	{
		char *path = wpath(env, this);
		int r = path ? symlink(path, to) : -1, err = path ? errno : EINVAL;

		free(path);
		free(to);
		return r == 0 ? 0 : host_bsd_errno(err);
	}
}

/* type is a WF_* type: a regular file, directory, device, socket or FIFO, then owned by uid/gid. */
JNIEXPORT jint JNICALL Java_netapp_io_waflFile_mknod0(JNIEnv *env, jobject this, jint type, jint mode,
	jint uid, jint gid, jint dev)
{
	static const mode_t fmt[] = { 0, S_IFREG, S_IFDIR, S_IFBLK, S_IFCHR, 0, S_IFSOCK, S_IFIFO };
	char *path;
	int r, err;

	if (type < 1 || type > 7 || fmt[type] == 0)
		return 22;
	path = wpath(env, this);
	if (path == NULL)
		return 22;
	if (type == 2)
		r = mkdir(path, mode & 07777);
	else
		r = mknod(path, fmt[type] | (mode & 07777), dev);
	if (r == 0)
		r = lchown(path, uid, gid);
	err = errno;
	free(path);
	return r == 0 ? 0 : host_bsd_errno(err);
}

JNIEXPORT jstring JNICALL Java_netapp_io_waflFile_readlink0(JNIEnv *env, jobject this)
{
	char *path = wpath(env, this), buf[PATH_MAX];
	ssize_t n = path ? readlink(path, buf, sizeof buf - 1) : -1;

	free(path);
	if (n < 0)
		return NULL;
	buf[n] = 0;
	return host_jstr(env, buf);
}

/* Sets atime (which 0) or mtime (which 1) to ms since the epoch, leaving the other. */
static jint set_time(JNIEnv *env, jobject this, int which, jlong ms)
{
	struct timespec ts[2];
	int follow = follows(env, this);

	ts[0].tv_nsec = ts[1].tv_nsec = UTIME_OMIT;
	ts[which].tv_sec = ms / 1000;
	ts[which].tv_nsec = (ms % 1000) * 1000000;
	PATHOP(utimensat(AT_FDCWD, path, ts, follow ? 0 : AT_SYMLINK_NOFOLLOW));
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_setModTime0(JNIEnv *env, jobject this, jlong t)
{
	return set_time(env, this, 1, t);
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_setAccTime0(JNIEnv *env, jobject this, jlong t)
{
	return set_time(env, this, 0, t);
}

/* This machine's kernel sets the inode change time itself, to now: no one can choose it. */
JNIEXPORT jint JNICALL Java_netapp_io_waflFile_setInodeTime0(JNIEnv *env, jobject this, jlong t)
{
	return 78;					/* ENOSYS */
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_setCreateTime0(JNIEnv *env, jobject this, jlong t)
{
	char *path = wpath(env, this);
	int r;

	if (path == NULL)
		return 22;
	r = xset_num(path, X_CRT, t, follows(env, this));
	free(path);
	return r;
}

/* attribs as getDosAttributes returns them: the flags in the upper 16 bits, the DOS bits below. */
JNIEXPORT jint JNICALL Java_netapp_io_waflFile_setDosBits0(JNIEnv *env, jobject this, jint attribs)
{
	char *path = wpath(env, this);
	int r;

	if (path == NULL)
		return 22;
	r = xset_num(path, X_DOS, attribs, follows(env, this));
	free(path);
	return r;
}

JNIEXPORT jstring JNICALL Java_netapp_io_waflFile_get8_13Name0(JNIEnv *env, jobject this)
{
	char *path = wpath(env, this), buf[16];
	ssize_t n = path ? getxattr(path, X_83, buf, sizeof buf - 1) : -1;

	free(path);
	if (n < 0)
		return NULL;
	buf[n] = 0;
	return host_jstr(env, buf);
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_set8_13Name0(JNIEnv *env, jobject this, jstring name)
{
	char *path, *n = host_utf(env, name);
	int r;

	if (n == NULL || strlen(n) > 12) {
		free(n);
		return 22;
	}
	path = wpath(env, this);
	r = path ? xset(path, X_83, n, strlen(n), 1) : 22;
	free(path);
	free(n);
	return r;
}

JNIEXPORT jbyteArray JNICALL Java_netapp_io_waflFile_getACL0(JNIEnv *env, jobject this)
{
	char *path = wpath(env, this), *buf;
	ssize_t n = path ? getxattr(path, X_ACL, NULL, 0) : -1;
	jbyteArray r = NULL;

	if (n >= 0 && (buf = malloc(n + 1)) != NULL) {
		n = getxattr(path, X_ACL, buf, n);
		if (n >= 0 && (r = (*env)->NewByteArray(env, n)) != NULL)
			(*env)->SetByteArrayRegion(env, r, 0, n, (jbyte *)buf);
		free(buf);
	}
	free(path);
	return r;
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_setACL0(JNIEnv *env, jobject this, jbyteArray nt)
{
	char *path;
	jbyte *b;
	jsize n;
	int r;

	if (nt == NULL)
		return 22;
	path = wpath(env, this);
	if (path == NULL)
		return 22;
	n = (*env)->GetArrayLength(env, nt);
	b = (*env)->GetByteArrayElements(env, nt, NULL);
	r = b ? xset(path, X_ACL, b, n, 1) : 12;
	if (b)
		(*env)->ReleaseByteArrayElements(env, nt, b, JNI_ABORT);
	free(path);
	return r;
}
