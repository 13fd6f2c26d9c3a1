/*
 * Stand-in for the game's native library (the C++ game and its engine): every native method that
 * the Java side declares, each reporting its name and arguments through android.util.Log under the
 * tag "game". Built by the Maven build with gcc into target/native/libgame.so.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define SIZE 1024

static void report(JNIEnv *env, const char *text) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, text));
}

static void add_string(JNIEnv *env, char *text, jstring s) {
	size_t len = strlen(text);
	if (s == NULL) {
		snprintf(text + len, SIZE - len, " null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(text + len, SIZE - len, " %s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static void add_int(char *text, jint n) {
	size_t len = strlen(text);
	snprintf(text + len, SIZE - len, " %d", (int) n);
}

/* JniProxy */

JNIEXPORT void JNICALL Java_com_tortatix_mini_condor_JniProxy_nativeOnLogout(JNIEnv *env, jclass c) {
	report(env, "nativeOnLogout");
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_condor_JniProxy_nativeOnLogined(JNIEnv *env, jclass c, jint status) {
	char text[SIZE] = "nativeOnLogined";
	add_int(text, status);
	report(env, text);
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_condor_JniProxy_nativeOnGuestRegistered(JNIEnv *env, jclass c, jint status) {
	char text[SIZE] = "nativeOnGuestRegistered";
	add_int(text, status);
	report(env, text);
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_condor_JniProxy_nativeSetMAC(JNIEnv *env, jclass c, jstring mac) {
	char text[SIZE] = "nativeSetMAC";
	add_string(env, text, mac);
	report(env, text);
}

/* AsynFileDownloader */

JNIEXPORT void JNICALL Java_com_tortatix_mini_updateengine_AsynFileDownloader_nativeNotifyDownFileSuc(JNIEnv *env, jclass c, jstring urlkey) {
	char text[SIZE] = "nativeNotifyDownFileSuc";
	add_string(env, text, urlkey);
	report(env, text);
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_updateengine_AsynFileDownloader_nativeNotifyDownFileFail(JNIEnv *env, jclass c, jstring urlkey) {
	char text[SIZE] = "nativeNotifyDownFileFail";
	add_string(env, text, urlkey);
	report(env, text);
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_updateengine_AsynFileDownloader_nativeNotifyDownSizeChanged(JNIEnv *env, jclass c, jint size, jstring urlkey) {
	char text[SIZE] = "nativeNotifyDownSizeChanged";
	add_int(text, size);
	add_string(env, text, urlkey);
	report(env, text);
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_updateengine_AsynFileDownloader_nativeNotifyCompleted(JNIEnv *env, jclass c) {
	report(env, "nativeNotifyCompleted");
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_updateengine_AsynFileDownloader_nativeNotifyCompletedFailed(JNIEnv *env, jclass c) {
	report(env, "nativeNotifyCompletedFailed");
}

/* TalkRayManager */

JNIEXPORT void JNICALL Java_com_tortatix_mini_voice_TalkRayManager_onStartRecord(JNIEnv *env, jclass c, jstring file, jint error) {
	char text[SIZE] = "onStartRecord";
	add_string(env, text, file);
	add_int(text, error);
	report(env, text);
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_voice_TalkRayManager_onStopRecord(JNIEnv *env, jclass c, jint error) {
	char text[SIZE] = "onStopRecord";
	add_int(text, error);
	report(env, text);
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_voice_TalkRayManager_onPlayAudioFinished(JNIEnv *env, jclass c, jstring file, jint error) {
	char text[SIZE] = "onPlayAudioFinished";
	add_string(env, text, file);
	add_int(text, error);
	report(env, text);
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_voice_TalkRayManager_onUploadAudio(JNIEnv *env, jclass c, jstring file, jstring url, jint error) {
	char text[SIZE] = "onUploadAudio";
	add_string(env, text, file);
	add_string(env, text, url);
	add_int(text, error);
	report(env, text);
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_voice_TalkRayManager_onDownloadAudio(JNIEnv *env, jclass c, jstring file, jstring url, jint error) {
	char text[SIZE] = "onDownloadAudio";
	add_string(env, text, file);
	add_string(env, text, url);
	add_int(text, error);
	report(env, text);
}
