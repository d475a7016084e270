/*
 * Stand-in for the native library that ProductCode and VPC load (libKsefView.so), which can't be
 * had. getProductCode returns a code computed from this machine's host id; v2gtvpk refuses every
 * key, so the program always runs as an unregistered copy.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

JNIEXPORT jstring JNICALL Java_AlneRa_ProductCode_getProductCode(JNIEnv *env, jobject obj)
{
	char code[16];
	snprintf(code, sizeof code, "%08lX", (unsigned long) gethostid() & 0xFFFFFFFFUL);
	return (*env)->NewStringUTF(env, code);
}

JNIEXPORT jint JNICALL Java_AlneRa_VPC_v2gtvpk(JNIEnv *env, jobject obj, jstring key)
{
	return 1;
}
