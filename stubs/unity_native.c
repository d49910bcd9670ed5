/*
 * Stand-in for Unity's native side of the speech recognition proxies, not Unity itself. Each
 * proxy forwards what it receives to UnityPlayer.UnitySendMessage (game object
 * "SpeechRecognition", method named after the proxy), so a run prints what the game receives.
 * Results keep their order, separated by '|'.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void send(JNIEnv *env, const char *method, const char *message)
{
	jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
	jmethodID sendMessage = (*env)->GetStaticMethodID(env, player, "UnitySendMessage",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, player, sendMessage, (*env)->NewStringUTF(env, "SpeechRecognition"),
			(*env)->NewStringUTF(env, method), (*env)->NewStringUTF(env, message));
}

static void sendResults(JNIEnv *env, const char *method, jobjectArray results)
{
	jsize count = (*env)->GetArrayLength(env, results);
	size_t length = 1;
	char *message = calloc(1, length);
	for (jsize i = 0; i < count; i++) {
		jstring result = (*env)->GetObjectArrayElement(env, results, i);
		const char *text = (*env)->GetStringUTFChars(env, result, NULL);
		length += strlen(text) + 1;
		message = realloc(message, length);
		if (i > 0)
			strcat(message, "|");
		strcat(message, text);
		(*env)->ReleaseStringUTFChars(env, result, text);
	}
	send(env, method, message);
	free(message);
}

JNIEXPORT void JNICALL Java_com_norrino_speechrecognition_SpeechRecognitionPlugin_OnRecognitionResult(
		JNIEnv *env, jobject plugin, jobjectArray results)
{
	sendResults(env, "OnRecognitionResult", results);
}

JNIEXPORT void JNICALL Java_com_norrino_speechrecognition_SpeechRecognitionPlugin_OnPartialRecognitionResult(
		JNIEnv *env, jobject plugin, jobjectArray results)
{
	sendResults(env, "OnPartialRecognitionResult", results);
}

JNIEXPORT void JNICALL Java_com_norrino_speechrecognition_SpeechRecognitionPlugin_OnRecognitionStarted(
		JNIEnv *env, jobject plugin, jboolean success)
{
	send(env, "OnRecognitionStarted", success ? "1" : "0");
}

JNIEXPORT void JNICALL Java_com_norrino_speechrecognition_SpeechRecognitionPlugin_OnRecognitionError(
		JNIEnv *env, jobject plugin, jint errorCode, jstring message)
{
	const char *text = (*env)->GetStringUTFChars(env, message, NULL);
	char line[32 + strlen(text)];
	snprintf(line, sizeof line, "%d %s", errorCode, text);
	(*env)->ReleaseStringUTFChars(env, message, text);
	send(env, "OnRecognitionError", line);
}
