/*
 * Stand-in for the game's native library, libgame.so: the JNI functions the Java side declares,
 * printing their names through System.out. The game itself is not rebuilt here.
 */
#include <jni.h>

static void say(JNIEnv *env, const char *text)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
			(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
			"(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_fenlaria_gameclient_GameActivity_nativeLoginIn(JNIEnv *env, jclass cls)
{
	say(env, "libgame: nativeLoginIn");
}

JNIEXPORT void JNICALL Java_com_fenlaria_gameclient_GameActivity_nativeLoginPause(JNIEnv *env, jclass cls)
{
	say(env, "libgame: nativeLoginPause");
}

JNIEXPORT void JNICALL Java_com_fenlaria_gameclient_GameActivity_nativeLoginExit(JNIEnv *env, jclass cls)
{
	say(env, "libgame: nativeLoginExit");
}

JNIEXPORT jstring JNICALL Java_com_talletra_ChannelUtils_nativeGetFid(JNIEnv *env, jclass cls)
{
	say(env, "libgame: nativeGetFid");
	return (*env)->NewStringUTF(env, "1001");
}
