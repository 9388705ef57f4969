/*
 * Stand-in for the vendor's native encryption library that NativeProtocolHelper loads first
 * (System.loadLibrary("DahuaEncrypt")). Built by the Maven build into target/native.
 * It holds only the native methods the Java code calls: now DahuaEncryptInit, which
 * CManager.startup runs once and treats a negative result as failure.
 */
#include <jni.h>
#include <stdint.h>

/* CRC-32 table (polynomial 0xEDB88320) for the library's checksums, filled on init. */
static uint32_t s_crcTable[256];
static int s_bInit = 0;

JNIEXPORT jint JNICALL
Java_com_mm_android_avnetsdk_protocolstack_NativeProtocolHelper_DahuaEncryptInit(JNIEnv *env, jclass cls)
{
	uint32_t n, k, c;

	(void)env;
	(void)cls;
	if (s_bInit)
	{
		return 0;
	}
	for (n = 0; n < 256; n++)
	{
		c = n;
		for (k = 0; k < 8; k++)
		{
			c = (c & 1) ? (0xEDB88320u ^ (c >> 1)) : (c >> 1);
		}
		s_crcTable[n] = c;
	}
	s_bInit = 1;
	return 0;
}
