/*
 * Stand-in for the appliance's kernel: the natives of netapp.util.ONTAP. Console commands go to
 * the Java part of the stand-in (kernel.Console.exec), state to the registry
 * (kernel.RegistryStore), NDMP's MD5 digest to kernel.cmd.passwd; the rest asks this machine
 * (gethostname, gethostid, crypt(3) against /etc/passwd, /etc/messages for the log). The clock is
 * never set: the stand-in keeps an offset.
 */
#define _GNU_SOURCE
#include "host.h"
#include <crypt.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <sys/utsname.h>
#include <time.h>
#include <unistd.h>

#define S "Ljava/lang/String;"
#define CONSOLE_EXEC "([Ljava/lang/String;Ljava/io/InputStream;Ljava/io/OutputStream;Ljava/io/OutputStream;I)V"

/* What the time daemons asked the clock to be, as an offset from this machine's clock. */
static jlong clock_offset;

JNIEXPORT jstring JNICALL Java_netapp_util_ONTAP_getHostid(JNIEnv *env, jclass c)
{
	char buf[32];

	snprintf(buf, sizeof buf, "%08lx", (unsigned long)gethostid() & 0xffffffffUL);
	return host_jstr(env, buf);
}

JNIEXPORT jstring JNICALL Java_netapp_util_ONTAP_getLocalHostName(JNIEnv *env, jclass c)
{
	char buf[256];

	if (gethostname(buf, sizeof buf - 1) != 0)
		return NULL;
	buf[sizeof buf - 1] = 0;
	return host_jstr(env, buf);
}

/* The passwd line of user from /etc/passwd split into its 7 fields (in line), or 0. */
static int pwent(const char *user, char *line, size_t len, char *f[7])
{
	FILE *fp = fopen("/etc/passwd", "r");
	int found = 0;

	if (fp == NULL)
		return 0;
	while (!found && fgets(line, len, fp) != NULL) {
		char *p = line;
		int i;

		line[strcspn(line, "\r\n")] = 0;
		for (i = 0; i < 7 && p != NULL; i++) {
			f[i] = p;
			p = strchr(p, ':');
			if (p != NULL)
				*p++ = 0;
		}
		found = i == 7 && strcmp(f[0], user) == 0;
	}
	fclose(fp);
	return found;
}

JNIEXPORT jboolean JNICALL Java_netapp_util_ONTAP_cmpRootPw(JNIEnv *env, jclass c, jstring pw)
{
	char line[1024], *f[7], *plain;
	struct crypt_data cd;
	const char *h;
	jboolean ok = JNI_FALSE;

	if (pw == NULL || !pwent("root", line, sizeof line, f) || (plain = host_utf(env, pw)) == NULL)
		return JNI_FALSE;
	memset(&cd, 0, sizeof cd);
	h = crypt_r(plain, f[1], &cd);
	if (h != NULL && *h != '*' && strcmp(h, f[1]) == 0)
		ok = JNI_TRUE;
	free(plain);
	return ok;
}

/* root holds every permission; another user of /etc/passwd none beyond the plain login. */
JNIEXPORT jint JNICALL Java_netapp_util_ONTAP_naaAuthAppUser(JNIEnv *env, jclass c, jstring app,
	jstring user, jint perms)
{
	char line[1024], *f[7], *u = host_utf(env, user);
	int found;

	if (u == NULL)
		return 4;				/* NAA_INVALID_USERNAME */
	found = pwent(u, line, sizeof line, f);
	free(u);
	if (!found)
		return 9;				/* NAA_USER_DOES_NOT_EXIST */
	if (atoi(f[2]) == 0 || perms == 0)
		return 0;				/* NAA_SUCCESS */
	return 2;					/* NAA_NO_PERMISSION */
}

/*
 * NDMP's MD5 login (challenge, digest): the Java part of the stand-in (kernel.cmd.passwd) takes the
 * digest of the challenge over root's clear-text password, which it keeps, and compares.
 */
JNIEXPORT jboolean JNICALL Java_netapp_util_ONTAP_cmpMd5Digest(JNIEnv *env, jclass c, jbyteArray a,
	jbyteArray b)
{
	if (a == NULL || b == NULL)
		return JNI_FALSE;
	return host_kcall_int(env, "kernel.cmd.passwd", "cmpMd5Digest", "([B[B)I", a, b) == 1;
}

/* The stand-in has no access lists: every peer may come in. */
JNIEXPORT jboolean JNICALL Java_netapp_util_ONTAP_checkNetworkAccess0(JNIEnv *env, jclass c, jobject s,
	jint type)
{
	return JNI_TRUE;
}

static jlong now_millis(void)
{
	struct timeval tv;

	gettimeofday(&tv, NULL);
	return (jlong)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

JNIEXPORT void JNICALL Java_netapp_util_ONTAP_setCurrentTimeMillis0(JNIEnv *env, jclass c, jlong t)
{
	clock_offset = t - now_millis();
	host_log("kernel", "clock set to %lld ms since the epoch (offset %lld ms)",
		(long long)t, (long long)clock_offset);
}

JNIEXPORT void JNICALL Java_netapp_util_ONTAP_adjustTimeMillis0(JNIEnv *env, jclass c, jlong d)
{
	clock_offset += d;
	host_log("kernel", "clock adjusted by %lld ms (offset %lld ms)", (long long)d, (long long)clock_offset);
}

JNIEXPORT void JNICALL Java_netapp_util_ONTAP_cmd_1exec_1priv(JNIEnv *env, jclass c, jobjectArray argv,
	jobject in, jobject out, jobject err, jint priv)
{
	host_kcall_void(env, "kernel.Console", "exec", CONSOLE_EXEC, argv, in, out, err, priv);
}

/* Without a privilege the line runs at the terminal's own (kernel.Console: 0), admin at start. */
JNIEXPORT void JNICALL Java_netapp_util_ONTAP_cmd_1exec(JNIEnv *env, jclass c, jobjectArray argv,
	jobject in, jobject out, jobject err)
{
	host_kcall_void(env, "kernel.Console", "exec", CONSOLE_EXEC, argv, in, out, err, (jint)0);
}

JNIEXPORT void JNICALL Java_netapp_util_ONTAP_syslog_1(JNIEnv *env, jclass c, jstring thread, jint sev,
	jstring msg)
{
	static const char *level[] = { "emerg", "alert", "crit", "error", "warning", "notice", "info", "debug" };
	char *t = host_utf(env, thread), *m = host_utf(env, msg), who[256];

	snprintf(who, sizeof who, "%s:%s", t ? t : "java", sev >= 0 && sev < 8 ? level[sev] : "info");
	host_log(who, "%s", m ? m : "");
	free(t);
	free(m);
}

/* The stand-in runs on a real machine, and the clock can be set (as an offset). */
JNIEXPORT jboolean JNICALL Java_netapp_util_ONTAP_isSimulator(JNIEnv *env, jclass c)
{
	return JNI_FALSE;
}

/* A single appliance: no cluster, so no master, and this host is always the local one. */
JNIEXPORT jboolean JNICALL Java_netapp_util_ONTAP_isCf(JNIEnv *env, jclass c)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_netapp_util_ONTAP_isCfMaster(JNIEnv *env, jclass c)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_netapp_util_ONTAP_isCfLocalHost(JNIEnv *env, jclass c)
{
	return JNI_TRUE;
}

/* The registry's snmp.<oid> (no leading dot); the system group's name, description and uptime are read off this machine. */
JNIEXPORT jstring JNICALL Java_netapp_util_ONTAP_getSnmpValue(JNIEnv *env, jclass c, jstring joid)
{
	char *oid = host_utf(env, joid), *o, key[512], buf[512];
	jstring k, v;

	if (oid == NULL)
		return NULL;
	o = oid[0] == '.' ? oid + 1 : oid;
	snprintf(key, sizeof key, "snmp.%s", o);
	k = host_jstr(env, key);
	v = k ? (jstring)host_kcall_obj(env, "kernel.RegistryStore", "get", "(" S ")" S, k) : NULL;
	if (v == NULL && !(*env)->ExceptionCheck(env)) {
		struct utsname u;
		FILE *f;
		double up;

		buf[0] = 0;
		if (strcmp(o, "1.3.6.1.2.1.1.1.0") == 0 && uname(&u) == 0)
			snprintf(buf, sizeof buf, "%s %s %s %s", u.sysname, u.nodename, u.release, u.machine);
		else if (strcmp(o, "1.3.6.1.2.1.1.3.0") == 0 && (f = fopen("/proc/uptime", "r")) != NULL) {
			if (fscanf(f, "%lf", &up) == 1)
				snprintf(buf, sizeof buf, "%.0f", up * 100);
			fclose(f);
		} else if (strcmp(o, "1.3.6.1.2.1.1.5.0") == 0)
			gethostname(buf, sizeof buf - 1);
		if (buf[0])
			v = host_jstr(env, buf);
		else {
			snprintf(buf, sizeof buf, "%s: no such object", oid);
			host_throw(env, "java/lang/IllegalArgumentException", buf);
		}
	}
	free(oid);
	return v;
}

/* The stand-in's console never runs setup, so there is none to stop. */
JNIEXPORT void JNICALL Java_netapp_util_ONTAP_killConsoleSetup(JNIEnv *env, jclass c)
{
}

/* The console is the terminal the stand-in runs on. */
JNIEXPORT void JNICALL Java_netapp_util_ONTAP_sendConsoleString(JNIEnv *env, jclass c, jstring str)
{
	char *s = host_utf(env, str);
	size_t n, off = 0;
	ssize_t w;

	if (s == NULL)
		return;
	n = strlen(s);
	while (off < n && (w = write(1, s + off, n - off)) > 0)
		off += w;
	free(s);
}
