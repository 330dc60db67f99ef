/*
 * Stand-in for the appliance's kernel: liblogin.so, the natives of netapp.util.Login
 * (System.loadLibrary("login")): crypt(3) to check a password against its /etc/passwd hash,
 * and a user's supplementary groups read from /etc/group. The agent library has them too, for
 * the class loaders whose Login could not load liblogin.so (one loader per library).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <crypt.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *utf(JNIEnv *env, jstring s)
{
	const char *u;
	char *r;

	if (s == NULL || (u = (*env)->GetStringUTFChars(env, s, NULL)) == NULL)
		return NULL;
	r = strdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	return r;
}

/* True when crypt(plain, hash) gives hash back. */
JNIEXPORT jboolean JNICALL Java_netapp_util_Login_crypt(JNIEnv *env, jobject this, jstring jplain, jstring jhash)
{
	char *plain = utf(env, jplain), *hash = utf(env, jhash);
	struct crypt_data cd;
	const char *h = NULL;
	jboolean ok;

	memset(&cd, 0, sizeof cd);
	if (plain != NULL && hash != NULL)
		h = crypt_r(plain, hash, &cd);
	ok = h != NULL && *h != '*' && strcmp(h, hash) == 0;
	free(plain);
	free(hash);
	return ok;
}

/* The gids of the /etc/group entries that list user as a member, other than gid. */
JNIEXPORT jintArray JNICALL Java_netapp_util_Login_get_1groups(JNIEnv *env, jobject this, jstring juser, jint gid)
{
	char *user = utf(env, juser), line[4096];
	jint groups[1024];
	jsize n = 0;
	jintArray r;
	FILE *f = fopen("/etc/group", "r");

	while (user != NULL && f != NULL && n < 1024 && fgets(line, sizeof line, f) != NULL) {
		char *name, *pw, *id, *members, *m, *save;

		line[strcspn(line, "\r\n")] = 0;
		if (strchr(line, ':') == NULL || (name = strtok_r(line, ":", &save)) == NULL || line[0] == '#')
			continue;
		pw = name + strlen(name) + 1;		/* fields may be empty: split by hand */
		if ((id = strchr(pw, ':')) == NULL)
			continue;
		*id++ = 0;
		if ((members = strchr(id, ':')) == NULL)
			continue;
		*members++ = 0;
		if (atoi(id) == gid)
			continue;
		for (m = strtok_r(members, ",", &save); m != NULL; m = strtok_r(NULL, ",", &save))
			if (strcmp(m, user) == 0) {
				groups[n++] = atoi(id);
				break;
			}
	}
	if (f != NULL)
		fclose(f);
	free(user);
	r = (*env)->NewIntArray(env, n);
	if (r != NULL)
		(*env)->SetIntArrayRegion(env, r, 0, n, groups);
	return r;
}
