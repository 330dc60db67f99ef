/*
 * Stand-in for the appliance's kernel: the natives of netapp.util.DirList (readdir),
 * netapp.util.Permcheck (the file operation done with the credentials of the session's Login)
 * and netapp.util.VirtualMachine (cwd, class path, and what the JVM can tell of its threads,
 * monitors and heap). Volume paths: the appliance's "/" is the root volume, /vol/<root volume>.
 */
#define _GNU_SOURCE
#include "host.h"
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <grp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/fsuid.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <unistd.h>

/* ---- DirList: a struct dirlist lives in the Java field "cookie" ---- */

static char *volpath(JNIEnv *env, const char *p);

/* The open directory, and whether "vol" is still to come: on the host, "/" leads to /vol too. */
struct dirlist {
	DIR *d;
	int vol;
};

JNIEXPORT jlong JNICALL Java_netapp_util_DirList_init0(JNIEnv *env, jobject this, jstring jpath)
{
	char *path = host_utf(env, jpath), *parent, *root;
	struct dirlist *dl;
	struct stat a, b;
	DIR *d;

	if (path == NULL)
		return 0;
	d = opendir(path);
	if (d == NULL || (dl = calloc(1, sizeof *dl)) == NULL) {
		host_throw_errno(env, path, d == NULL ? errno : ENOMEM);
		if (d != NULL)
			closedir(d);
		free(path);
		return 0;
	}
	dl->d = d;
	/* the listing of a session's "/" (DirList's parent "/") when that is the root volume's root */
	parent = host_utf(env, (jstring)host_get_obj(env, this, "parent", "Ljava/lang/String;"));
	if (parent != NULL && strcmp(parent, "/") == 0 && (root = volpath(env, "/")) != NULL) {
		dl->vol = stat(root, &a) == 0 && stat(path, &b) == 0 && a.st_dev == b.st_dev &&
			a.st_ino == b.st_ino;
		free(root);
	}
	free(parent);
	free(path);
	return (jlong)(intptr_t)dl;
}

/* The next name, leaving out "." and ".."; null at the end. */
JNIEXPORT jstring JNICALL Java_netapp_util_DirList_getNext0(JNIEnv *env, jobject this)
{
	struct dirlist *dl = (struct dirlist *)(intptr_t)host_get_long(env, this, "cookie");
	struct dirent *e;

	if (dl == NULL)
		return NULL;
	while ((e = readdir(dl->d)) != NULL)
		if (strcmp(e->d_name, ".") != 0 && strcmp(e->d_name, "..") != 0) {
			if (strcmp(e->d_name, "vol") == 0)
				dl->vol = 0;
			return host_jstr(env, e->d_name);
		}
	if (!dl->vol)
		return NULL;
	dl->vol = 0;
	return host_jstr(env, "vol");
}

JNIEXPORT void JNICALL Java_netapp_util_DirList_close0(JNIEnv *env, jobject this)
{
	struct dirlist *dl = (struct dirlist *)(intptr_t)host_get_long(env, this, "cookie");

	if (dl == NULL)
		return;
	host_set_long(env, this, "cookie", 0);
	closedir(dl->d);
	free(dl);
}

/* ---- Permcheck ---- */

/*
 * The volume path of an appliance path: /vol/... stays, anything else is in the root volume
 * (when /vol/<root volume> exists here). A volume's own root gets "/." after it, so that the
 * path keeps a '/' after the volume name (Permcheck cuts the volume name off at that '/').
 * Returns malloc'd memory.
 */
static char *volpath(JNIEnv *env, const char *p)
{
	char root[256] = "vol0", *r;
	jstring k, v;
	struct stat st;
	size_t n;

	if (strncmp(p, "/vol/", 5) == 0 || strcmp(p, "/vol") == 0 || p[0] != '/') {
		r = strdup(p);
	} else {
		k = (*env)->NewStringUTF(env, "status.wafl.rootvolume");
		v = k ? (jstring)host_kcall_obj(env, "kernel.RegistryStore", "get",
			"(Ljava/lang/String;)Ljava/lang/String;", k) : NULL;
		(*env)->ExceptionClear(env);
		if (v != NULL) {
			char *s = host_utf(env, v);
			if (s != NULL && *s && strlen(s) < sizeof root)
				strcpy(root, s);
			free(s);
		}
		r = malloc(strlen(root) + strlen(p) + 8);
		if (r == NULL)
			return NULL;
		sprintf(r, "/vol/%s", root);
		if (stat(r, &st) == 0)
			strcat(r, p);
		else
			strcpy(r, p);
	}
	if (r == NULL)
		return NULL;
	n = strlen(r);
	while (n > 1 && r[n - 1] == '/')
		r[--n] = 0;
	if (strncmp(r, "/vol/", 5) == 0 && n > 5 && strchr(r + 5, '/') == NULL) {
		char *t = realloc(r, n + 3);
		if (t == NULL) {
			free(r);
			return NULL;
		}
		r = t;
		strcat(r, "/.");
	}
	return r;
}

struct cred {
	uid_t fsuid;
	gid_t fsgid;
	int ngroups;
	gid_t groups[256];
};

/*
 * Takes on the credentials of this.l (uid, gid, extra_groups) for this thread only: the raw
 * system calls, as glibc's setgroups would change every thread of the JVM. Without the right
 * to (not running as root) the operation is just done as the process.
 */
static void become(JNIEnv *env, jobject this, struct cred *saved)
{
	jobject l = host_get_obj(env, this, "l", "Lnetapp/util/Login;");
	jintArray xg;
	gid_t g[256];
	int n = 0;

	saved->ngroups = getgroups(256, saved->groups);
	if (l == NULL) {
		saved->fsuid = setfsuid(-1);
		saved->fsgid = setfsgid(-1);
		return;
	}
	g[n++] = host_get_int(env, l, "gid");
	xg = (jintArray)host_get_obj(env, l, "extra_groups", "[I");
	if (xg != NULL) {
		jsize i, len = (*env)->GetArrayLength(env, xg);
		jint *e = (*env)->GetIntArrayElements(env, xg, NULL);

		for (i = 0; e != NULL && i < len && n < 256; i++)
			g[n++] = e[i];
		if (e != NULL)
			(*env)->ReleaseIntArrayElements(env, xg, e, JNI_ABORT);
	}
	if (saved->ngroups >= 0)
		syscall(SYS_setgroups, n, g);
	saved->fsgid = setfsgid(g[0]);
	saved->fsuid = setfsuid(host_get_int(env, l, "uid"));
}

static void restore(struct cred *saved)
{
	setfsuid(saved->fsuid);
	setfsgid(saved->fsgid);
	if (saved->ngroups >= 0)
		syscall(SYS_setgroups, saved->ngroups, saved->groups);
}

enum { MKDIR, RMDIR, RENAME, UNLINK, CREAT, OPEN, STAT };

/* BSD open flags (as the callers pass them) to Linux ones. */
static int oflags(int f)
{
	return (f & 3) | (f & 0x8 ? O_APPEND : 0) | (f & 0x200 ? O_CREAT : 0) |
		(f & 0x400 ? O_TRUNC : 0) | (f & 0x800 ? O_EXCL : 0);
}

/*
 * An anonymous session (Permcheck.anon) stays under its root, as under chroot: true when the
 * path, its "." and ".." taken as written, is outside this.root.
 */
static int outside_root(JNIEnv *env, jobject this, const char *p)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, this), "anon", "Z");
	char *root, *n, *s, *w, *save;
	size_t len;
	int out;

	if (f == NULL || !(*env)->GetBooleanField(env, this, f)) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	root = host_utf(env, (jstring)host_get_obj(env, this, "root", "Ljava/lang/String;"));
	n = calloc(1, strlen(p) + 2);
	s = strdup(p);
	if (root == NULL || n == NULL || s == NULL) {
		free(root), free(n), free(s);
		return 1;
	}
	for (w = strtok_r(s, "/", &save); w != NULL; w = strtok_r(NULL, "/", &save))
		if (strcmp(w, "..") == 0)
			*(strrchr(n, '/') ? strrchr(n, '/') : n) = 0;
		else if (strcmp(w, ".") != 0)
			strcat(strcat(n, "/"), w);
	for (len = strlen(root); len > 1 && root[len - 1] == '/'; len--)
		;
	out = strncmp(n, root, len) != 0 || (n[len] != 0 && n[len] != '/' && len > 1);
	free(root), free(n), free(s);
	return out;
}

/* Does op on the volume paths of a (and b) as the session's user; the path, or null + IOException. */
static jstring permop(JNIEnv *env, jobject this, int op, jstring ja, jstring jb, int arg)
{
	char *a0 = host_utf(env, ja), *b0 = host_utf(env, jb), *a = NULL, *b = NULL;
	struct cred saved;
	struct stat st;
	int r = -1, err = 0;
	jstring res = NULL;

	if (a0 == NULL || (jb != NULL && b0 == NULL)) {
		host_throw(env, "java/lang/NullPointerException", NULL);
		goto out;
	}
	a = volpath(env, a0);
	b = b0 ? volpath(env, b0) : NULL;
	if (a == NULL || (b0 != NULL && b == NULL))
		goto out;
	if (outside_root(env, this, a0) || (b0 != NULL && outside_root(env, this, b0))) {
		host_throw_io(env, strerror(EACCES));
		goto out;
	}
	become(env, this, &saved);
	switch (op) {
	case MKDIR:  r = mkdir(a, 0777); break;
	case RMDIR:  r = rmdir(a); break;
	case RENAME: r = rename(a, b); break;
	case UNLINK: r = unlink(a); break;
	case CREAT:  r = open(a, O_WRONLY | O_CREAT | O_TRUNC, arg); break;
	case OPEN:   r = open(a, oflags(arg)); break;
	case STAT:   r = stat(a, &st); break;
	}
	err = errno;
	if ((op == CREAT || op == OPEN) && r >= 0)
		close(r);
	restore(&saved);
	if (r < 0)
		host_throw_io(env, strerror(err));
	else if (op == CREAT || op == OPEN || op == STAT)
		res = host_jstr(env, a);
out:
	free(a0);
	free(b0);
	free(a);
	free(b);
	return res;
}

JNIEXPORT void JNICALL Java_netapp_util_Permcheck_mkdir0(JNIEnv *env, jobject this, jstring p)
{
	permop(env, this, MKDIR, p, NULL, 0);
}

JNIEXPORT void JNICALL Java_netapp_util_Permcheck_rmdir0(JNIEnv *env, jobject this, jstring p)
{
	permop(env, this, RMDIR, p, NULL, 0);
}

JNIEXPORT void JNICALL Java_netapp_util_Permcheck_rename0(JNIEnv *env, jobject this, jstring from, jstring to)
{
	permop(env, this, RENAME, from, to, 0);
}

JNIEXPORT void JNICALL Java_netapp_util_Permcheck_unlink0(JNIEnv *env, jobject this, jstring p)
{
	permop(env, this, UNLINK, p, NULL, 0);
}

JNIEXPORT jstring JNICALL Java_netapp_util_Permcheck_creat0(JNIEnv *env, jobject this, jstring p, jint mode)
{
	return permop(env, this, CREAT, p, NULL, mode);
}

JNIEXPORT jstring JNICALL Java_netapp_util_Permcheck_open0(JNIEnv *env, jobject this, jstring p, jint flags)
{
	return permop(env, this, OPEN, p, NULL, flags);
}

JNIEXPORT jstring JNICALL Java_netapp_util_Permcheck_stat0(JNIEnv *env, jobject this, jstring p)
{
	return permop(env, this, STAT, p, NULL, 0);
}

/* ---- VirtualMachine ---- */

static jint stack_size = -1;		/* what setStackSize asked for; -1: the JVM's own */

JNIEXPORT jint JNICALL Java_netapp_util_VirtualMachine_setCwd0(JNIEnv *env, jclass c, jstring jpath)
{
	char *path = host_utf(env, jpath);
	int r = path ? chdir(path) : -1;

	free(path);
	return r;
}

static jobject call_obj(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	jclass c;
	jmethodID m;
	jobject r;

	if (o == NULL || (*env)->ExceptionCheck(env))
		return NULL;
	c = (*env)->GetObjectClass(env, o);
	m = (*env)->GetMethodID(env, c, name, sig);
	r = m ? (*env)->CallObjectMethod(env, o, m) : NULL;
	return (*env)->ExceptionCheck(env) ? NULL : r;
}

static jobject call_static(JNIEnv *env, const char *cls, const char *name, const char *sig)
{
	jclass c = (*env)->FindClass(env, cls);
	jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;

	jobject r = m ? (*env)->CallStaticObjectMethod(env, c, m) : NULL;

	return (*env)->ExceptionCheck(env) ? NULL : r;
}

/* s.toString() as UTF-8 into buf. */
static const char *str(JNIEnv *env, jobject o, char *buf, size_t len)
{
	jobject s = call_obj(env, o, "toString", "()Ljava/lang/String;");
	char *u = s ? host_utf(env, (jstring)s) : NULL;

	snprintf(buf, len, "%s", u ? u : "null");
	free(u);
	return buf;
}

/* System.out.println(line), so the output goes where the shell's goes. */
static void println(JNIEnv *env, const char *line)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jfieldID f = sys ? (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;") : NULL;
	jobject out = f ? (*env)->GetStaticObjectField(env, sys, f) : NULL;
	jstring s = host_jstr(env, line);
	jclass ps;
	jmethodID m;

	if (out == NULL || s == NULL)
		return;
	ps = (*env)->GetObjectClass(env, out);
	m = (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V");
	if (m != NULL)
		(*env)->CallVoidMethod(env, out, m, s);
	(*env)->ExceptionCheck(env);		/* a failure stays pending for the caller */
}

static jobjectArray entries(JNIEnv *env, jobject map)
{
	jobject set = call_obj(env, map, "entrySet", "()Ljava/util/Set;");
	return (jobjectArray)call_obj(env, set, "toArray", "()[Ljava/lang/Object;");
}

/* Every live thread with its stack, from Thread.getAllStackTraces. */
JNIEXPORT void JNICALL Java_netapp_util_VirtualMachine_dumpThreads(JNIEnv *env, jclass c)
{
	jobjectArray all = entries(env, call_static(env, "java/lang/Thread", "getAllStackTraces", "()Ljava/util/Map;"));
	jsize i, j, n = all ? (*env)->GetArrayLength(env, all) : 0;
	char line[1024], a[256], b[256];

	for (i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
		jobject e, t, st;

		if ((*env)->PushLocalFrame(env, 64) != 0)
			return;
		e = (*env)->GetObjectArrayElement(env, all, i);
		t = call_obj(env, e, "getKey", "()Ljava/lang/Object;");
		st = call_obj(env, e, "getValue", "()Ljava/lang/Object;");
		snprintf(line, sizeof line, "%s %s", str(env, t, a, sizeof a),
			str(env, call_obj(env, t, "getState", "()Ljava/lang/Thread$State;"), b, sizeof b));
		println(env, line);
		for (j = 0; st != NULL && j < (*env)->GetArrayLength(env, st) && !(*env)->ExceptionCheck(env); j++) {
			jobject f = (*env)->GetObjectArrayElement(env, st, j);
			snprintf(line, sizeof line, "\tat %s", str(env, f, a, sizeof a));
			println(env, line);
			(*env)->DeleteLocalRef(env, f);
		}
		(*env)->PopLocalFrame(env, NULL);
	}
}

/* The monitors each thread holds and the one it waits for, from the ThreadMXBean. */
JNIEXPORT void JNICALL Java_netapp_util_VirtualMachine_dumpMonitors(JNIEnv *env, jclass c)
{
	jobject bean = call_static(env, "java/lang/management/ManagementFactory", "getThreadMXBean",
		"()Ljava/lang/management/ThreadMXBean;");
	jclass bc = bean ? (*env)->FindClass(env, "java/lang/management/ThreadMXBean") : NULL;
	jmethodID m = bc ? (*env)->GetMethodID(env, bc, "dumpAllThreads", "(ZZ)[Ljava/lang/management/ThreadInfo;") : NULL;
	jobjectArray infos = m ? (*env)->CallObjectMethod(env, bean, m, JNI_TRUE, JNI_TRUE) : NULL;
	jsize i, j, n = infos && !(*env)->ExceptionCheck(env) ? (*env)->GetArrayLength(env, infos) : 0;
	char line[1024], a[256], b[256];
	int shown = 0;

	for (i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
		jobject ti, name, lock, owned;

		if ((*env)->PushLocalFrame(env, 64) != 0)
			return;
		ti = (*env)->GetObjectArrayElement(env, infos, i);
		name = call_obj(env, ti, "getThreadName", "()Ljava/lang/String;");
		owned = call_obj(env, ti, "getLockedMonitors", "()[Ljava/lang/management/MonitorInfo;");
		for (j = 0; owned != NULL && j < (*env)->GetArrayLength(env, owned); j++) {
			snprintf(line, sizeof line, "\"%s\" owns %s", str(env, name, a, sizeof a),
				str(env, (*env)->GetObjectArrayElement(env, owned, j), b, sizeof b));
			println(env, line);
			shown++;
		}
		lock = call_obj(env, ti, "getLockName", "()Ljava/lang/String;");
		if (lock != NULL) {
			jobject owner = call_obj(env, ti, "getLockOwnerName", "()Ljava/lang/String;");
			char o[256];

			snprintf(line, sizeof line, "\"%s\" waits for %s%s%s%s", str(env, name, a, sizeof a),
				str(env, lock, b, sizeof b), owner ? " owned by \"" : "",
				owner ? str(env, owner, o, sizeof o) : "", owner ? "\"" : "");
			println(env, line);
			shown++;
		}
		(*env)->PopLocalFrame(env, NULL);
	}
	if (shown == 0 && !(*env)->ExceptionCheck(env))
		println(env, "No monitors in use.");
}

static jlong runtime_long(JNIEnv *env, jobject rt, const char *name)
{
	jclass c = (*env)->GetObjectClass(env, rt);
	jmethodID m = (*env)->GetMethodID(env, c, name, "()J");

	jlong r = m ? (*env)->CallLongMethod(env, rt, m) : 0;

	return (*env)->ExceptionCheck(env) ? 0 : r;
}

/* The heap's size and use, and how many classes are loaded. */
JNIEXPORT void JNICALL Java_netapp_util_VirtualMachine_dumpHeap(JNIEnv *env, jclass c)
{
	jobject rt = call_static(env, "java/lang/Runtime", "getRuntime", "()Ljava/lang/Runtime;");
	jlong total, fr, max;
	jint nclasses = 0;
	jclass *classes = NULL;
	char line[256];

	if (rt == NULL)
		return;
	total = runtime_long(env, rt, "totalMemory");
	fr = runtime_long(env, rt, "freeMemory");
	max = runtime_long(env, rt, "maxMemory");
	snprintf(line, sizeof line, "Heap: %lld bytes used, %lld free, %lld total, %lld maximum",
		(long long)(total - fr), (long long)fr, (long long)total, (long long)max);
	println(env, line);
	if (host_jvmti != NULL && (*host_jvmti)->GetLoadedClasses(host_jvmti, &nclasses, &classes) == JVMTI_ERROR_NONE) {
		jint i;

		for (i = 0; i < nclasses; i++)
			(*env)->DeleteLocalRef(env, classes[i]);
		(*host_jvmti)->Deallocate(host_jvmti, (unsigned char *)classes);
		snprintf(line, sizeof line, "Classes: %d loaded", (int)nclasses);
		println(env, line);
	}
}

/* This JVM keeps no compiler database. */
JNIEXPORT jint JNICALL Java_netapp_util_VirtualMachine_getCompilerDB0(JNIEnv *env, jclass c, jobject fd)
{
	return -1;
}

/*
 * Adds pathname to the system class loader's search path: the JDK's application class loader
 * takes directories and jars (the method it has for agents); another loader only jars (JVMTI).
 */
static int add_to_search(JNIEnv *env, jstring jpath, const char *path)
{
	jobject loader = call_static(env, "java/lang/ClassLoader", "getSystemClassLoader", "()Ljava/lang/ClassLoader;");
	jclass lc = loader ? (*env)->GetObjectClass(env, loader) : NULL;
	jmethodID m = lc ? (*env)->GetMethodID(env, lc, "appendToClassPathForInstrumentation", "(Ljava/lang/String;)V") : NULL;

	if (m != NULL) {
		(*env)->CallVoidMethod(env, loader, m, jpath);
		return (*env)->ExceptionCheck(env) ? -1 : 0;
	}
	(*env)->ExceptionClear(env);
	if (host_jvmti == NULL || (*host_jvmti)->AddToSystemClassLoaderSearch(host_jvmti, path) != JVMTI_ERROR_NONE)
		return -1;
	return 0;
}

/* The new java.class.path, or null when the path could not be added. */
JNIEXPORT jstring JNICALL Java_netapp_util_VirtualMachine_classpath0(JNIEnv *env, jclass c, jstring jpath)
{
	char *path = host_utf(env, jpath), *old = NULL, *np;
	jclass sys;
	jmethodID m;
	jstring cp = NULL, key, r = NULL;

	if (path == NULL || add_to_search(env, jpath, path) != 0) {
		(*env)->ExceptionClear(env);
		free(path);
		return NULL;
	}
	sys = (*env)->FindClass(env, "java/lang/System");
	m = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
	key = (*env)->NewStringUTF(env, "java.class.path");
	if (m != NULL && key != NULL)
		cp = (jstring)(*env)->CallStaticObjectMethod(env, sys, m, key);
	old = cp && !(*env)->ExceptionCheck(env) ? host_utf(env, cp) : NULL;
	np = malloc((old ? strlen(old) : 0) + strlen(path) + 2);
	if (np != NULL) {
		sprintf(np, "%s%s%s", old && *old ? old : "", old && *old ? ":" : "", path);
		r = host_jstr(env, np);
	}
	free(np);
	free(old);
	free(path);
	return r;
}

JNIEXPORT jint JNICALL Java_netapp_util_VirtualMachine_setStackSize0(JNIEnv *env, jclass c, jint size)
{
	stack_size = size;
	return 0;
}

/* The stored size, or before any was set the JVM's ThreadStackSize (in K). */
JNIEXPORT jint JNICALL Java_netapp_util_VirtualMachine_getStackSize0(JNIEnv *env, jclass c)
{
	jclass mf, hs;
	jmethodID m;
	jobject bean, opt, val;
	jstring name;
	char *s;
	jint r = 0;

	if (stack_size >= 0)
		return stack_size;
	mf = (*env)->FindClass(env, "java/lang/management/ManagementFactory");
	hs = (*env)->FindClass(env, "com/sun/management/HotSpotDiagnosticMXBean");
	m = mf && hs ? (*env)->GetStaticMethodID(env, mf, "getPlatformMXBean",
		"(Ljava/lang/Class;)Ljava/lang/management/PlatformManagedObject;") : NULL;
	bean = m ? (*env)->CallStaticObjectMethod(env, mf, m, hs) : NULL;
	m = bean && !(*env)->ExceptionCheck(env) ? (*env)->GetMethodID(env, hs, "getVMOption", "(Ljava/lang/String;)Lcom/sun/management/VMOption;") : NULL;
	name = (*env)->NewStringUTF(env, "ThreadStackSize");
	opt = m && name ? (*env)->CallObjectMethod(env, bean, m, name) : NULL;
	(*env)->ExceptionCheck(env);
	val = call_obj(env, opt, "getValue", "()Ljava/lang/String;");
	s = val ? host_utf(env, (jstring)val) : NULL;
	if (s != NULL)
		r = atoi(s) * 1024;
	free(s);
	(*env)->ExceptionClear(env);
	return r;
}
