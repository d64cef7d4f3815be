/* Stand-in for the game's native engine: the four native* methods of OnlineManager and PurchaseManager,
 * each logging what it received with android.util.Log under the tag "engine". */
#include <jni.h>
#include <stdio.h>

static void engineLog(JNIEnv *env, const char *message)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_talrolio_quell_library_OnlineManager_nativeLoadFromCloudWithDataCallback(JNIEnv *env, jclass cls, jboolean successful, jbyteArray cloudData)
{
	char message[4096];
	jbyte *bytes = (*env)->GetByteArrayElements(env, cloudData, NULL);
	snprintf(message, sizeof message, "loadFromCloud successful=%d data=%.*s", successful, (int)(*env)->GetArrayLength(env, cloudData), (char *)bytes);
	(*env)->ReleaseByteArrayElements(env, cloudData, bytes, JNI_ABORT);
	engineLog(env, message);
}

JNIEXPORT void JNICALL Java_com_talrolio_quell_library_OnlineManager_nativeLoadFromCloudNoDataCallback(JNIEnv *env, jclass cls, jboolean successful)
{
	char message[64];
	snprintf(message, sizeof message, "loadFromCloud successful=%d no data", successful);
	engineLog(env, message);
}

JNIEXPORT void JNICALL Java_com_talrolio_quell_library_PurchaseManager_nativeHandleItemState(JNIEnv *env, jobject manager, jstring productID, jboolean purchased)
{
	char message[512];
	const char *product = (*env)->GetStringUTFChars(env, productID, NULL);
	snprintf(message, sizeof message, "itemState product=%s purchased=%d", product, purchased);
	(*env)->ReleaseStringUTFChars(env, productID, product);
	engineLog(env, message);
}

JNIEXPORT void JNICALL Java_com_talrolio_quell_library_PurchaseManager_nativeFinishedTransaction(JNIEnv *env, jobject manager, jboolean success)
{
	char message[64];
	snprintf(message, sizeof message, "finishedTransaction success=%d", success);
	engineLog(env, message);
}
