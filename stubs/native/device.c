/*
 * Stand-in for the appliance's kernel: the tape and SCSI device natives of netapp.device.
 * A tape drive N is the file <tapedir>/rst<N> (tapedir: system property netapp.tapedir, default
 * /vol/vol0/tape), reached by the names [n|u]rst<N>[l|m|h|a] (n: no rewind on close, u: unload).
 * The file holds SIMH .tap-like records: a 4-byte little-endian length, the data, the length
 * again; a length of 0 is a filemark; the end of the file is the end of the recorded data.
 * An optional capacity (system property netapp.tapesize, bytes) gives end of media on write.
 * The position of a drive outlives a no-rewind close, as on a real drive.
 * There are no SCSI devices here: every SCSI open answers ENODEV.
 */
#include "host.h"
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define NDRIVES 10
enum { END, FM, REC, BOT };

struct drive {
	int fd;			/* -1 when not open */
	off_t pos;
	int fileno, blockno, resid, eom, wp, rewind, unload;
	char density;
};

static struct drive drives[NDRIVES] = {
	{-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}
};
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char *prop(JNIEnv *env, const char *key, const char *def)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID m = (*env)->GetStaticMethodID(env, sys, "getProperty",
		"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring v = (*env)->CallStaticObjectMethod(env, sys, m, host_jstr(env, key), host_jstr(env, def));
	return host_utf(env, v);
}

/* Parses a tape name; returns the drive number or -1, and the file's path in path. */
static int parse(JNIEnv *env, const char *name, char *path, size_t n, int *rew, int *unl, char *dens)
{
	char *dir, *end;
	long d;

	if (strncmp(name, "/dev/", 5) == 0)
		name += 5;
	*rew = 1;
	*unl = 0;
	if (*name == 'n')
		*rew = 0, name++;
	else if (*name == 'u')
		*unl = 1, name++;
	if (strncmp(name, "rst", 3) != 0 || name[3] < '0' || name[3] > '9')
		return -1;
	d = strtol(name + 3, &end, 10);
	*dens = *end ? *end : 'a';
	if (d >= NDRIVES || (*end && (strchr("lmha", *end) == NULL || end[1])))
		return -1;
	dir = prop(env, "netapp.tapedir", "/vol/vol0/tape");
	if (dir == NULL)
		return -1;
	snprintf(path, n, "%s/rst%ld", dir, d);
	free(dir);
	return (int)d;
}

static int getfd(JNIEnv *env, jobject self)
{
	jobject fdo = host_get_obj(env, self, "fd", "Ljava/io/FileDescriptor;");

	return fdo == NULL ? -1 : host_get_int(env, fdo, "fd");
}

/* The open drive of a Tape or a tape stream, or NULL with an IOException thrown. */
static struct drive *drive_of(JNIEnv *env, jobject self)
{
	int fd = getfd(env, self), i;

	for (i = 0; fd >= 0 && i < NDRIVES; i++)
		if (drives[i].fd == fd)
			return &drives[i];
	host_throw_io(env, "Tape not opened");
	return NULL;
}

static int rd32(struct drive *d, off_t at, uint32_t *v)
{
	unsigned char b[4];

	if (pread(d->fd, b, 4, at) != 4)
		return -1;
	*v = b[0] | b[1] << 8 | b[2] << 16 | (uint32_t)b[3] << 24;
	return 0;
}

static int wr32(struct drive *d, off_t at, uint32_t v)
{
	unsigned char b[4] = { v, v >> 8, v >> 16, v >> 24 };

	return pwrite(d->fd, b, 4, at) == 4 ? 0 : -1;
}

/* Moves over one record or filemark forward; END at the end of the data. */
static int fwd(struct drive *d, uint32_t *len)
{
	if (rd32(d, d->pos, len) < 0)
		return END;
	d->pos += *len ? *len + 8 : 4;
	return *len ? REC : FM;
}

static int back(struct drive *d)
{
	uint32_t len;

	if (d->pos < 4 || rd32(d, d->pos - 4, &len) < 0)
		return BOT;
	d->pos -= len ? len + 8 : 4;
	return len ? REC : FM;
}

JNIEXPORT void JNICALL Java_netapp_device_Tape_tapeOpen0(JNIEnv *env, jobject self, jint flags)
{
	char path[4096], dens, *name, msg[4200];
	int rew, unl, n, fd, wp = 0;
	jobject fdo;

	name = host_utf(env, host_get_obj(env, self, "tape_name", "Ljava/lang/String;"));
	if (name == NULL) {
		host_throw_io(env, "No tape name");
		return;
	}
	n = parse(env, name, path, sizeof path, &rew, &unl, &dens);
	snprintf(msg, sizeof msg, "No such tape device: %s", name);
	free(name);
	if (n < 0) {
		host_throw_io(env, msg);
		return;
	}
	pthread_mutex_lock(&lock);
	if (drives[n].fd >= 0) {
		pthread_mutex_unlock(&lock);
		host_throw_io(env, "Tape device busy");
		return;
	}
	fd = open(path, (flags & 1) ? O_RDONLY : O_RDWR);
	if (fd < 0 && !(flags & 1) && (errno == EACCES || errno == EROFS)) {
		fd = open(path, O_RDONLY);
		wp = 1;
	}
	if (fd < 0) {
		pthread_mutex_unlock(&lock);
		host_throw_io(env, msg);
		return;
	}
	drives[n].fd = fd;
	drives[n].wp = wp;
	drives[n].rewind = rew;
	drives[n].unload = unl;
	drives[n].density = dens;
	drives[n].resid = 0;
	pthread_mutex_unlock(&lock);
	fdo = host_get_obj(env, self, "fd", "Ljava/io/FileDescriptor;");
	host_set_int(env, fdo, "fd", fd);
}

JNIEXPORT void JNICALL Java_netapp_device_Tape_tapeClose0(JNIEnv *env, jobject self)
{
	int fd = getfd(env, self), i;

	(*env)->ExceptionClear(env);
	if (fd < 0)
		return;
	pthread_mutex_lock(&lock);
	for (i = 0; i < NDRIVES; i++)
		if (drives[i].fd == fd) {
			close(fd);
			drives[i].fd = -1;
			if (drives[i].rewind || drives[i].unload)
				drives[i].pos = drives[i].fileno = drives[i].blockno = 0;
			drives[i].eom = 0;
		}
	pthread_mutex_unlock(&lock);
	host_set_int(env, host_get_obj(env, self, "fd", "Ljava/io/FileDescriptor;"), "fd", -1);
}

JNIEXPORT void JNICALL Java_netapp_device_Tape_tapeIoctl0(JNIEnv *env, jobject self, jint op, jint count)
{
	struct drive *d;
	uint32_t len;
	int done = 0, k, err = 0;
	off_t at;

	pthread_mutex_lock(&lock);
	if ((d = drive_of(env, self)) == NULL) {
		pthread_mutex_unlock(&lock);
		return;
	}
	d->resid = 0;
	switch (op) {
	case 0:		/* WEOF */
		if (d->wp) {
			err = EACCES;
			break;
		}
		for (; done < count; done++, d->pos += 4)
			if (wr32(d, d->pos, 0) < 0) {
				err = errno;
				break;
			}
		d->fileno += done;
		d->blockno = 0;
		if (ftruncate(d->fd, d->pos) < 0)
			err = errno;
		break;
	case 1:		/* FSF */
		while (done < count && (k = fwd(d, &len)) != END)
			if (k == FM)
				done++, d->fileno++, d->blockno = 0;
			else
				d->blockno++;
		break;
	case 2:		/* BSF: ends on the beginning side of the filemark */
		while (done < count && (k = back(d)) != BOT)
			if (k == FM)
				done++, d->fileno--, d->blockno = 0;
		break;
	case 3:		/* FSR: stops before a filemark */
		for (at = d->pos; done < count && fwd(d, &len) == REC; at = d->pos)
			done++, d->blockno++;
		d->pos = at;
		break;
	case 4:		/* BSR: stops after a filemark */
		for (at = d->pos; done < count && back(d) == REC; at = d->pos)
			done++, d->blockno--;
		d->pos = at;
		break;
	case 5:		/* REWIND */
	case 6:		/* OFFLINE */
		d->pos = d->fileno = d->blockno = 0;
		done = count;
		break;
	case 7:		/* ERASE */
		if (d->wp)
			err = EACCES;
		else if (ftruncate(d->fd, d->pos) < 0)
			err = errno;
		done = count;
		break;
	case 10:	/* EOM */
		while ((k = fwd(d, &len)) != END)
			if (k == FM)
				d->fileno++, d->blockno = 0;
			else
				d->blockno++;
		done = count;
		break;
	default:
		err = EINVAL;
	}
	d->eom = op == 10;
	k = d->resid = count - done;
	pthread_mutex_unlock(&lock);
	if (err)
		host_throw_errno(env, "tape", err);
	else if (k)
		host_throw_io(env, op == 2 || op == 4 ? "Beginning of tape or filemark"
			: "End of data or filemark");
}

JNIEXPORT void JNICALL Java_netapp_device_Tape_tapeStat0(JNIEnv *env, jobject self)
{
	struct drive *d, s;
	char dens[2];
	jclass c;

	pthread_mutex_lock(&lock);
	d = drive_of(env, self);
	if (d)
		s = *d;
	pthread_mutex_unlock(&lock);
	if (d == NULL)
		return;
	dens[0] = s.density;
	dens[1] = 0;
	c = (*env)->GetObjectClass(env, self);
	host_set_obj(env, self, "drive_name", "Ljava/lang/String;",
		host_get_obj(env, self, "tape_name", "Ljava/lang/String;"));
	host_set_obj(env, self, "format", "Ljava/lang/String;", host_jstr(env, dens));
	host_set_int(env, self, "fileno", s.fileno);
	host_set_int(env, self, "blockno", s.blockno);
	host_set_int(env, self, "resid", s.resid);
	host_set_int(env, self, "media_error", 0);
	(*env)->SetBooleanField(env, self, (*env)->GetFieldID(env, c, "online", "Z"), 1);
	(*env)->SetBooleanField(env, self, (*env)->GetFieldID(env, c, "write_protected", "Z"), s.wp);
	(*env)->SetBooleanField(env, self, (*env)->GetFieldID(env, c, "auto_unload", "Z"), s.unload);
	(*env)->SetBooleanField(env, self, (*env)->GetFieldID(env, c, "rewind", "Z"), s.rewind || s.unload);
	(*env)->SetBooleanField(env, self, (*env)->GetFieldID(env, c, "eom", "Z"), s.eom);
}

JNIEXPORT jint JNICALL Java_netapp_device_Tape_tapeExecute0(JNIEnv *env, jobject self, jobject ccb)
{
	return ENODEV;		/* a tape file takes no CDBs */
}

JNIEXPORT jobjectArray JNICALL Java_netapp_device_Tape_tapeGetInfo0(JNIEnv *env, jclass cls, jstring jname)
{
	char path[4096], dens[2], model[4200], *name = host_utf(env, jname);
	int rew, unl, n;
	struct stat st;
	jobjectArray r;

	if (name == NULL)
		return NULL;
	n = parse(env, name, path, sizeof path, &rew, &unl, dens);
	free(name);
	if (n < 0 || stat(path, &st) < 0)
		return NULL;
	dens[1] = 0;
	snprintf(model, sizeof model, "tape file %s", path);
	r = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
	(*env)->SetObjectArrayElement(env, r, 0, host_jstr(env, model));
	(*env)->SetObjectArrayElement(env, r, 1, host_jstr(env, dens));
	return r;
}

/* One record; -1 at a filemark (passed over), EOFException at the end of the data. */
JNIEXPORT jint JNICALL Java_netapp_device_TapeInputStream_tapeRead0(JNIEnv *env, jobject self,
	jbyteArray buf, jint off, jint len)
{
	struct drive *d;
	uint32_t rl;
	off_t at;
	char *tmp;
	int n;

	pthread_mutex_lock(&lock);
	if ((d = drive_of(env, self)) == NULL) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	at = d->pos;
	switch (fwd(d, &rl)) {
	case END:
		pthread_mutex_unlock(&lock);
		host_throw(env, "java/io/EOFException", "End of recorded data");
		return -1;
	case FM:
		d->fileno++;
		d->blockno = 0;
		pthread_mutex_unlock(&lock);
		return -1;
	}
	n = rl < (uint32_t)len ? (int)rl : len;
	tmp = malloc(n ? n : 1);
	if (tmp == NULL || pread(d->fd, tmp, n, at + 4) != n) {
		d->pos = at;
		pthread_mutex_unlock(&lock);
		free(tmp);
		host_throw_errno(env, "tape read", errno ? errno : EIO);
		return -1;
	}
	d->blockno++;
	d->resid = rl - n;
	pthread_mutex_unlock(&lock);
	(*env)->SetByteArrayRegion(env, buf, off, n, (jbyte *)tmp);
	free(tmp);
	return n;
}

/* One record; 0 at the end of the media (the capacity). */
JNIEXPORT jint JNICALL Java_netapp_device_TapeOutputStream_tapeWrite0(JNIEnv *env, jobject self,
	jbyteArray buf, jint off, jint len)
{
	struct drive *d;
	char *cap = prop(env, "netapp.tapesize", "0"), *tmp = malloc(len ? len : 1);
	long long max = cap ? atoll(cap) : 0;
	int err = 0;

	free(cap);
	if (tmp == NULL)
		return host_throw(env, "java/lang/OutOfMemoryError", NULL), -1;
	(*env)->GetByteArrayRegion(env, buf, off, len, (jbyte *)tmp);
	pthread_mutex_lock(&lock);
	if ((d = drive_of(env, self)) == NULL) {
		pthread_mutex_unlock(&lock);
		free(tmp);
		return -1;
	}
	if (d->wp)
		err = EACCES;
	else if (max > 0 && d->pos + len + 8 > max) {
		d->eom = 1;
		len = 0;
	} else if (len > 0) {
		if (wr32(d, d->pos, len) < 0 || pwrite(d->fd, tmp, len, d->pos + 4) != len
		    || wr32(d, d->pos + 4 + len, len) < 0 || ftruncate(d->fd, d->pos + len + 8) < 0)
			err = errno;
		else
			d->pos += len + 8, d->blockno++;
	}
	pthread_mutex_unlock(&lock);
	free(tmp);
	if (err)
		return host_throw_errno(env, "tape write", err);
	return len;
}

/* No SCSI devices on this host. */
JNIEXPORT jint JNICALL Java_netapp_device_Scsi_scsiOpen0(JNIEnv *env, jobject self)
{
	return ENODEV;
}

JNIEXPORT jint JNICALL Java_netapp_device_Scsi_scsiClose0(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_netapp_device_Scsi_scsiExecute0(JNIEnv *env, jobject self, jobject ccb)
{
	return ENODEV;
}

JNIEXPORT void JNICALL Java_netapp_device_Scsi_scsiGetPhysInfo0(JNIEnv *env, jobject self)
{
}

JNIEXPORT jobjectArray JNICALL Java_netapp_device_Scsi_scsiGetInfo0(JNIEnv *env, jclass cls, jstring dev)
{
	return NULL;
}
