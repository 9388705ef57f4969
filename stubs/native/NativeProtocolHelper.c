/*
 * Stand-in for the vendor's native protocol library that NativeProtocolHelper loads second
 * (System.loadLibrary("NativeProtocolHelper")). Built by the Maven build into target/native.
 * It holds only the native methods the Java code calls: the load hook, and the config blob
 * readers and writer EditChannelFragment calls (getAssiOption, setAssiOption, getDevDspCap,
 * getExtStream).
 */
#include <jni.h>
#include <stdint.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void)vm;
	(void)reserved;
	return JNI_VERSION_1_6;
}

/*
 * The config blobs of the stand-in recorder (stubs/src/main/java/recorder/ConfigHandlers.java
 * writes them; ProtocolDefine names the commands). Numbers are little-endian.
 *
 * Encode options (CMD_CONFIG_GET type CONFIG_ENCODE, sub type 0): ENCODE_RECORD_LEN bytes per
 * channel, channel 0 first:
 *   0 main image size   1 main frames    2 extra video enable   3 audio-and-video enable
 *   4 extra audio enable   5 extra image size   6 extra frames   7 extra bit rate control
 *   (0 CBR, 1 VBR)   8 extra image quality (1..6)   9..11 0   12..15 extra I-frame interval
 *   16..19 extra bit rate (kbit/s)
 * Image sizes are ResolutionTransform codes.
 *
 * DSP capability (CMD_CONFIG_GET type CONFIG_DSP_CAP, sub type 1): 12 bytes, the most encode
 * power (pixels a second), the channels sharing one budget, the channels set at once.
 *
 * Extra stream (CMD_MEDIA_ABILITY info type MEDIA_ABILITY_EXTRA_STREAM): 4 bytes of stream
 * capability (bit 0x01 main stream, 0x02 extra stream), then EXT_STREAM_MASKS masks of 4 bytes:
 * mask m has bit i set when the extra stream may take image size i while the main stream has
 * image size m.
 */
#define ENCODE_RECORD_LEN 20
#define DSP_CAP_LEN 12
#define EXT_STREAM_MASKS 64

#define ENCODE_OPTION_CLASS "com/mm/android/avnetsdk/protocolstack/classstruct/ClassEncodeOption"
#define DSP_CAP_CLASS "com/mm/android/avnetsdk/protocolstack/classstruct/ClassDevDspCap"

static jint getLE32(const jbyte *p)
{
	return (jint)((uint32_t)(uint8_t)p[0] | (uint32_t)(uint8_t)p[1] << 8
			| (uint32_t)(uint8_t)p[2] << 16 | (uint32_t)(uint8_t)p[3] << 24);
}

static void putLE32(jbyte *p, jint v)
{
	p[0] = (jbyte)v;
	p[1] = (jbyte)(v >> 8);
	p[2] = (jbyte)(v >> 16);
	p[3] = (jbyte)(v >> 24);
}

/* The byte fields of ClassEncodeOption in the order of their record offsets 0..8. */
static const char *s_encodeByteFields[] = {
	"mainImageSize", "mainFrames", "VideoEnable", "AVEnable", "AudioEnable",
	"ImageSize", "Frames", "BitRateControl", "ImgQlty"
};
#define ENCODE_BYTE_FIELDS 9

/*
 * One ClassEncodeOption per channel record in the blob, for at most nChannel channels (fewer
 * when the blob is shorter). nMask_Assi is not used by this layout.
 */
JNIEXPORT jobjectArray JNICALL
Java_com_mm_android_avnetsdk_protocolstack_NativeProtocolHelper_getAssiOption(JNIEnv *env, jclass cls,
		jbyteArray blob, jint nMask_Assi, jint nChannel)
{
	jclass optionClass;
	jmethodID ctor;
	jobjectArray result;
	jbyte *data;
	jint len, count, i, k;

	(void)cls;
	(void)nMask_Assi;
	if (blob == NULL)
	{
		return NULL;
	}
	optionClass = (*env)->FindClass(env, ENCODE_OPTION_CLASS);
	if (optionClass == NULL)
	{
		return NULL;
	}
	ctor = (*env)->GetMethodID(env, optionClass, "<init>", "()V");
	len = (*env)->GetArrayLength(env, blob);
	count = len / ENCODE_RECORD_LEN;
	if (count > nChannel)
	{
		count = nChannel < 0 ? 0 : nChannel;
	}
	result = (*env)->NewObjectArray(env, count, optionClass, NULL);
	if (result == NULL)
	{
		return NULL;
	}
	data = (*env)->GetByteArrayElements(env, blob, NULL);
	for (i = 0; i < count; i++)
	{
		const jbyte *rec = data + i * ENCODE_RECORD_LEN;
		jobject option = (*env)->NewObject(env, optionClass, ctor);
		for (k = 0; k < ENCODE_BYTE_FIELDS; k++)
		{
			(*env)->SetByteField(env, option, (*env)->GetFieldID(env, optionClass, s_encodeByteFields[k], "B"), rec[k]);
		}
		(*env)->SetIntField(env, option, (*env)->GetFieldID(env, optionClass, "IFrameInterval", "I"), getLE32(rec + 12));
		(*env)->SetIntField(env, option, (*env)->GetFieldID(env, optionClass, "usBitRate", "I"), getLE32(rec + 16));
		(*env)->SetObjectArrayElement(env, result, i, option);
		(*env)->DeleteLocalRef(env, option);
	}
	(*env)->ReleaseByteArrayElements(env, blob, data, JNI_ABORT);
	return result;
}

/*
 * Writes option[nChannel] into channel nChannel's record of the blob, in place. Nothing is
 * written when either has no such channel.
 */
JNIEXPORT void JNICALL
Java_com_mm_android_avnetsdk_protocolstack_NativeProtocolHelper_setAssiOption(JNIEnv *env, jclass cls,
		jbyteArray blob, jobjectArray options, jint nChannel)
{
	jclass optionClass;
	jobject option;
	jbyte *data;
	jbyte *rec;
	jint k;

	(void)cls;
	if (blob == NULL || options == NULL || nChannel < 0
			|| nChannel >= (*env)->GetArrayLength(env, options)
			|| (nChannel + 1) * ENCODE_RECORD_LEN > (*env)->GetArrayLength(env, blob))
	{
		return;
	}
	option = (*env)->GetObjectArrayElement(env, options, nChannel);
	if (option == NULL)
	{
		return;
	}
	optionClass = (*env)->GetObjectClass(env, option);
	data = (*env)->GetByteArrayElements(env, blob, NULL);
	rec = data + nChannel * ENCODE_RECORD_LEN;
	for (k = 0; k < ENCODE_BYTE_FIELDS; k++)
	{
		rec[k] = (*env)->GetByteField(env, option, (*env)->GetFieldID(env, optionClass, s_encodeByteFields[k], "B"));
	}
	rec[9] = rec[10] = rec[11] = 0;
	putLE32(rec + 12, (*env)->GetIntField(env, option, (*env)->GetFieldID(env, optionClass, "IFrameInterval", "I")));
	putLE32(rec + 16, (*env)->GetIntField(env, option, (*env)->GetFieldID(env, optionClass, "usBitRate", "I")));
	(*env)->ReleaseByteArrayElements(env, blob, data, 0);
}

/*
 * The DSP capability, or null when the blob is shorter than DSP_CAP_LEN. len is not used: the
 * array's own length counts.
 */
JNIEXPORT jobject JNICALL
Java_com_mm_android_avnetsdk_protocolstack_NativeProtocolHelper_getDevDspCap(JNIEnv *env, jclass cls,
		jbyteArray blob, jint len)
{
	jclass capClass;
	jobject cap;
	jbyte data[DSP_CAP_LEN];

	(void)cls;
	(void)len;
	if (blob == NULL || (*env)->GetArrayLength(env, blob) < DSP_CAP_LEN)
	{
		return NULL;
	}
	capClass = (*env)->FindClass(env, DSP_CAP_CLASS);
	if (capClass == NULL)
	{
		return NULL;
	}
	cap = (*env)->NewObject(env, capClass, (*env)->GetMethodID(env, capClass, "<init>", "()V"));
	if (cap == NULL)
	{
		return NULL;
	}
	(*env)->GetByteArrayRegion(env, blob, 0, DSP_CAP_LEN, data);
	(*env)->SetIntField(env, cap, (*env)->GetFieldID(env, capClass, "MaxEncodePower", "I"), getLE32(data));
	(*env)->SetIntField(env, cap, (*env)->GetFieldID(env, capClass, "MaxSupportChannel", "I"), getLE32(data + 4));
	(*env)->SetIntField(env, cap, (*env)->GetFieldID(env, capClass, "ChannelMaxSetSync", "I"), getLE32(data + 8));
	return cap;
}

/*
 * Returns the stream capability and copies the masks the blob has into nChannelMask (at most
 * its length and EXT_STREAM_MASKS; the other entries are left as they are). 0 for a blob
 * shorter than 4 bytes.
 */
JNIEXPORT jint JNICALL
Java_com_mm_android_avnetsdk_protocolstack_NativeProtocolHelper_getExtStream(JNIEnv *env, jclass cls,
		jbyteArray blob, jintArray nChannelMask)
{
	jbyte *data;
	jint len, count, i, caps;
	jint masks[EXT_STREAM_MASKS];

	(void)cls;
	if (blob == NULL || (len = (*env)->GetArrayLength(env, blob)) < 4)
	{
		return 0;
	}
	data = (*env)->GetByteArrayElements(env, blob, NULL);
	caps = getLE32(data);
	count = (len - 4) / 4;
	if (count > EXT_STREAM_MASKS)
	{
		count = EXT_STREAM_MASKS;
	}
	if (nChannelMask != NULL && count > (*env)->GetArrayLength(env, nChannelMask))
	{
		count = (*env)->GetArrayLength(env, nChannelMask);
	}
	for (i = 0; i < count; i++)
	{
		masks[i] = getLE32(data + 4 + i * 4);
	}
	(*env)->ReleaseByteArrayElements(env, blob, data, JNI_ABORT);
	if (nChannelMask != NULL && count > 0)
	{
		(*env)->SetIntArrayRegion(env, nChannelMask, 0, count, masks);
	}
	return caps;
}
