/*
 * Declares native entry points that decode recorder reply blobs into the classstruct objects, pair
 * such objects with a blob, check MAC and authorization strings, and pack time fields into a
 * buffer. All the work happens in native code, and the class keeps no Java state. The get-style
 * methods return new objects or an int. The set-style, directory and time methods return nothing,
 * so their results can only come back through the arrays and objects passed in.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.AV_Audio_Format;
import com.mm.android.avnetsdk.protocolstack.classstruct.CONFIG_ALARM;
import com.mm.android.avnetsdk.protocolstack.classstruct.CONFIG_COLOR;
import com.mm.android.avnetsdk.protocolstack.classstruct.CONFIG_MOTIONDETECT;
import com.mm.android.avnetsdk.protocolstack.classstruct.CONFIG_WORKSHEET;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevDiskState;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevDspCap;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassEncodeOption;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassPrevideoCapture;
import com.mm.android.avnetsdk.protocolstack.classstruct.DIRINFO2;
import com.mm.android.avnetsdk.protocolstack.classstruct.RecordEnable;
import com.mm.android.avnetsdk.protocolstack.classstruct.TIMESECTION;

public class NativeProtocolHelper {

    // Struct ids for getStructSize
    public static final int SN_CONFIG_CAPTURE = 1;
    public static final int SN_CONFIG_CAPTURE_V2201 = 2;
    public static final int SN_DIRINFO = 4;
    public static final int SN_DIRINFO2 = 5;
    public static final int SN_DIRINFO3 = 6;
    /**
     * Declared last but valued 3, so the ids run 1 to 6 with no gap; getStructSize takes one of
     * these values.
     */
    public static final int SN_NEW_CONFIG_CAPTURE = 3;

    static {
        // Runs once, on the class's first initialisation, with the encryption library loaded
        // first; if either load throws UnsatisfiedLinkError, the class fails to initialise and
        // none of its methods can be called.
        System.loadLibrary("DahuaEncrypt");
        System.loadLibrary("NativeProtocolHelper");
    }

    public native static int DahuaEncryptInit();

    public native static int DahuaMacValidate(String szSrcMac);

    public native static int DahuaAuthorizationCheck(String szAuth,
                                                     String szUserID, String szMac);

    public native static int getStructSize(int nStruct);

    /**
     * The method returns nothing, so decoded entries can only come back through the
     * caller-allocated dirs array or through pDir; getDirInfo3 has the same shape.
     */
    public native static void getDirInfo(byte[] pDir, int nCount,
                                         int nFileHeadLen, DIRINFO2[] dirs);

    public native static CONFIG_WORKSHEET getWorkSheet(byte[] worksheetJsArray);

    public native static void setWorkSheet(byte[] worksheetJsArray,
                                           CONFIG_WORKSHEET pWorksheet, TIMESECTION[] time);

    public native static ClassEncodeOption[] getAssiOption(
            byte[] pAssiOptionJsArray, int nMask_Assi, int nChannel);

    public native static void setAssiOption(byte[] pAssiOptionJsArray,
                                            ClassEncodeOption[] option, int nChannel);

    public native static CONFIG_ALARM[] getAlarmEvent(
            byte[] pAlarmEventJsArray, int nMask_Assi);

    public native static void setAlarmEvent(byte[] pAlarmEventJsArray,
                                            CONFIG_ALARM[] pCfg, int nMask_Assi);

    public native static CONFIG_MOTIONDETECT getMotionEvent(
            byte[] displayJsArray, int nMask_Assi);

    public native static void setMotionEvent(byte[] pMotionEventJsArray,
                                             CONFIG_MOTIONDETECT pCfg, int nMask_Assi);

    public native static ClassDevDspCap getDevDspCap(byte[] json_src, int len);

    public native static void setConfigColor(byte[] configColorJsArray,
                                             CONFIG_COLOR[] pCfg, int nMask_Assi);

    public native static CONFIG_COLOR[] getConfigColor(
            byte[] configColorJsArray, int nMask_Assi, int nChannel);

    public native static int getEncodeCap(byte[] pEncodeCap);

    public native static int getVideoStandard(byte[] pVideoStandard, int len);

    public native static ClassDevDiskState[] getDiskState(
            byte[] diskStateJsArray, int nMask_Assi);

    /**
     * talkFormats[] is the C-style spelling of AV_Audio_Format[]; besides the int result, this
     * caller-supplied array is the only way formats can come back.
     */
    public native static int getTalkFormat(byte[] pTalkFormat, int nChlCount,
                                           int nTalkCount, AV_Audio_Format talkFormats[], int len);

    public native static ClassPrevideoCapture[] getPreCapture(byte[] preJsArray, int nChlCount);

    public native static RecordEnable getRecordEnable(byte[] recordJsArray, int nMask_Assi);

    /**
     * An int[] parameter lets native code hand a value back beyond the int result, since a plain
     * int is passed by value.
     */
    public native static int getExtStream(byte[] extStreamJsArray, int[] nChannelMask);

    public native static void getDirInfo3(byte[] pDir, int nCount, int nFileHeadLen, DIRINFO2[] dirs);

    /**
     * Both time methods take the six fields into a caller-owned buffer natively, while
     * ProtocolDefine.putTime writes the 8-byte playback layout in Java.
     */
    public native static void getDHTIMEBuffer2(byte[] buff, int nYear, int nMonth, int nDay, int nHour, int nMinute, int nSecond);

    public native static void getDHTIMEBuffer(byte[] time, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond);
}
