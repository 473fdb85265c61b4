/*
 * Stand-in for the native library "crypt" (libcrypt.so) that CYCryptBase loads; the real one
 * cannot be had. Only the CYDecrypt loaders the program reaches are here:
 * CYLoadMediaPlayFromEncrypted (JSBridgeCrypt) and CYLoadMediaPlayFromEncryptedWithKey
 * (SoundController). They decrypt nothing: each checks that the file can be read and returns an
 * android.media.MediaPlayer with that file as data source, already prepared (the callers start
 * it without preparing). Java exceptions (FileNotFoundException, setDataSource/prepare errors)
 * are passed on to the caller. CYCrypt's natives are not reached by any caller and are absent.
 */
#include <jni.h>
#include <stdio.h>

static jobject load_player(JNIEnv *env, jstring path)
{
	const char *p;
	FILE *f;
	jclass cls;
	jobject player;

	if (path == NULL) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "path");
		return NULL;
	}
	p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL)
		return NULL;
	f = fopen(p, "rb");
	if (f == NULL) {
		jclass fnf = (*env)->FindClass(env, "java/io/FileNotFoundException");
		if (fnf != NULL)
			(*env)->ThrowNew(env, fnf, p);
		(*env)->ReleaseStringUTFChars(env, path, p);
		return NULL;
	}
	fclose(f);
	(*env)->ReleaseStringUTFChars(env, path, p);

	cls = (*env)->FindClass(env, "android/media/MediaPlayer");
	if (cls == NULL)
		return NULL;
	player = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	if (player == NULL)
		return NULL;
	(*env)->CallVoidMethod(env, player,
			(*env)->GetMethodID(env, cls, "setDataSource", "(Ljava/lang/String;)V"), path);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	(*env)->CallVoidMethod(env, player, (*env)->GetMethodID(env, cls, "prepare", "()V"));
	if ((*env)->ExceptionCheck(env))
		return NULL;
	return player;
}

JNIEXPORT jobject JNICALL
Java_jp_co_obraria_app_android_lib_crypt_CYDecrypt_CYLoadMediaPlayFromEncrypted(
		JNIEnv *env, jobject self, jstring path)
{
	return load_player(env, path);
}

/* The key (SoundUtility.getEncryptedKey) is not used: nothing is decoded. */
JNIEXPORT jobject JNICALL
Java_jp_co_obraria_app_android_lib_crypt_CYDecrypt_CYLoadMediaPlayFromEncryptedWithKey(
		JNIEnv *env, jobject self, jstring path, jstring key)
{
	return load_player(env, path);
}
