/*
 * Stand-in for the vendor's native protocol library that NativeProtocolHelper loads second
 * (System.loadLibrary("NativeProtocolHelper")). Built by the Maven build into target/native.
 * It holds only the native methods the Java code calls; none of this library's methods is
 * called yet, so it holds only the load hook. Later jobs add the methods they call.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void)vm;
	(void)reserved;
	return JNI_VERSION_1_6;
}
