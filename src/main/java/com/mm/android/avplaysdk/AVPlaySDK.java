/*
 * Static entry points of the playback SDK: each call validates its arguments, and on failure hands
 * an error code to AVErrorCenter and returns false, null or -1; otherwise it casts the IPlayHandle
 * to AVPlayer and delegates. A handle comes from openStream (real-time or playback player chosen
 * by stream type) or openFile, and is then played, controlled and closed through the same handle,
 * with getLastError reading the code back. Voice recording is separate and delegates to the
 * VoiceIntercom singleton.
 */
package com.mm.android.avplaysdk;

import com.mm.android.audiorecord.IVoiceIntercomListener;
import com.mm.android.audiorecord.VoiceIntercom;

/**
 * 播放库接口类
 *
 */
public class AVPlaySDK {
    /**
     * Delay that openFile passes to open, in the same unit as openStream's nDelayTime
     * (milliseconds).
     */
    private static final int MAX_DELAY_TIME = 500;
    private static final String m_strSDKVersion = "1.00.0";

    /**
     * Result codes: only AVPLAY_OK is zero and every failure code is negative, so startup treats
     * anything but 0 as failure.
     */
    public static final int AVPLAY_OK = 0;
    public static final int AVPLAY_ERROR = -1;//用于报错
    public static final int AVPLAY_SYSTEM_ERROR = -2;
    public static final int AVPLAY_INVALID_HANDLE = -3;
    public static final int AVPLAY_ILLEGAL_PARAM = -4;
    public static final int AVPLAY_RESOLUTION_UNSUPPORT = -5;
    public static final int AVPLAY_STREAM_UNSUPPORT = -6;
    public static final int AVPLAY_FILE_ERROR = -7;
    public static final int AVPLAY_NO_SDCARD = -8;
    public static final int AVPLAY_SNAP_FAILED = -9;
    public static final int AVPLAY_DECODER_INIT_FAILED = -10;
    public static final int AVPLAY_PLAYBACK_INIT_FAILED = -11;

    /**
     * Values for openStream's nType; any other value makes getAVPlayer return null, which
     * openStream reports as AVPLAY_SYSTEM_ERROR.
     */
    public static final int AV_STREAM_MODE_REAL_TIME = 0;//实时流
    public static final int AV_STREAM_MODE_PLAY_BACK = 1;//回放流
    // 初始化SDK，设置SDK工作目录
    // strAppPath：SDK工作目录
    public static final boolean startup(String strAppPath) {
        int nInitRetValue = AVPlayer.startup(strAppPath);
        AVErrorCenter.put(nInitRetValue);
        // Returns true only for 0; e.g. an init result of -2 gives false, and that -2 was already
        // handed to AVErrorCenter.
        return nInitRetValue == 0;
    }

    // 清除函数
    public static final boolean cleanup() {
        return AVPlayer.cleanup();
    }

    // 获取SDK版本号
    public static final String getSDKVersion() {
        return AVPlaySDK.m_strSDKVersion;
    }

    // 获取SDK接口错误号
    public static final int getLastError() {
        return AVErrorCenter.get();
    }

    // 打开实时流
    // fileHead : 实时流文件头
    // nDelayTime：播放延时时间（单位：毫秒）
    // nType: 流类型
    public static final IPlayHandle openStream(AV_FILE_HEADER fileHead,
                                               int nDelayTime, int nType,boolean bPureAudio, IInputDataListener inputDataListener) {
        AVPlayer player = null;

        // do/while(false) is a breakable block: each failed check records its code and breaks to
        // the single return.
        do {
            // 回放流需要inputDataListener
            if ((AV_STREAM_MODE_PLAY_BACK == nType) && (null == inputDataListener)) {
                // Only playback streams need a listener; real-time streams accept null here.
                AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
                player = null;
                break;
            }

            // fileHead is not checked here and goes to the player constructor as given.
            player = getAVPlayer(fileHead, nType, inputDataListener);

            if (null == player) {
                // A null player here means nType matched neither stream mode.
                AVErrorCenter.put(AVPLAY_SYSTEM_ERROR);
                player = null;
                break;
            }

            // Any failure leaves player null, so callers get null and read the reason through
            // getLastError.
            if (!player.open(nDelayTime,bPureAudio)) {
                AVErrorCenter.put(AVPLAY_SYSTEM_ERROR);
                player = null;
                break;
            }
        } while (false);

        return player;
    }

    // 关闭取实时流,关闭回放流
    // hPlayHandle : 关闭文件句柄
    public static final void closeStream(IPlayHandle hPlayHandle) {
        // A null handle is ignored without recording an error, unlike most calls.
        if (null != hPlayHandle) {
            // The cast assumes the handle came from openStream or openFile; any other IPlayHandle
            // implementation throws ClassCastException.
            AVPlayer player = (AVPlayer) hPlayHandle;

            player.close();
        }
    }

    // 开启播放
    // hPlayHandle：播放器句柄
    // playView：播放视图
    // playListener：播放回调接口
    public static final boolean play(IPlayHandle hPlayHandle, IPlayView playView, IPlayListener playListener){
        boolean bRet = false;

        do {
            // A null handle gives false with AVPLAY_INVALID_HANDLE; otherwise the result is
            // whatever the player's play returns.
            if (null == hPlayHandle) {
                AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            bRet = player.play(playView, playListener);
        } while (false);

        return bRet;
    }

    // 断流
    // hPlayHandle：播放器句柄
    public static final boolean stop(IPlayHandle hPlayHandle) {
        boolean bRet = false;

        do {
            // For an AVFilePlayer, the delegated stop also stops and destroys its file data source
            // and unregisters its play group.
            if (null == hPlayHandle) {
                AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            bRet = player.stop();
        } while (false);

        return bRet;
    }

    // 设置单帧模式 分隔符 播放 解码 显示
    // hPlayHandle：播放器句柄
    // byFrame : 单帧模式
    public static final void setPlayOneFrameMode(IPlayHandle hPlayHandle,
                                                 boolean byFrame) {
        do {
            if (null == hPlayHandle) {
                // setPlayOneFrameMode and playOneFrame return nothing, so a null handle is
                // reported only through the recorded AVPLAY_INVALID_HANDLE.
                AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            player.setPlayOneFrameMode(byFrame);
        } while (false);
    }

    // 播放一帧 (分隔符 播放 解码 显示)
    // hPlayHandle：播放器句柄
    public static final void playOneFrame(IPlayHandle hPlayHandle) {
        do {
            if (null == hPlayHandle) {
                AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            player.playOneFrame();
        } while (false);
    }

    // 播放器的输入数据接口
    // hPlayHandle：播放器句柄
    // streamData : 数据
    // nOffset : 偏移
    // nDataLen : 数据长度
    public static final boolean inputData(IPlayHandle hPlayHandle,
                                          byte[] streamData, int nOffset, int nDataLen) {
        boolean bRet = false;

        do {
            // Only a null handle or buffer and a zero length are rejected; nOffset and a negative
            // nDataLen pass through to the player unchecked.
            if ((null == hPlayHandle) || (null == streamData) || (0 == nDataLen)) {
                AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            bRet = player.inputData(streamData, nOffset, nDataLen);
        } while (false);

        return bRet;
    }

    // 打开一个文件
    // strFileName： 文件名
    public static final IPlayHandle openFile(String strFileName,
                                             boolean bPureAudio) {
        AVPlayer player = null;

        do {
            if (null == strFileName) {
                AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
                player = null;
                break;
            }

            // A file always uses AVFilePlayer, whose play sets up the data source and engine.
            player = new AVFilePlayer(strFileName);

            // Files open with the fixed MAX_DELAY_TIME of 500.
            if (!player.open(MAX_DELAY_TIME, bPureAudio)) {
                AVErrorCenter.put(AVPLAY_SYSTEM_ERROR);
                player = null;
                break;
            }
        } while (false);

        return player;
    }

    // 关闭一个文件
    // hPlayHandle： 文件句柄
    public static final void closeFile(IPlayHandle hPlayHandle) {
        if (null != hPlayHandle) {
            AVPlayer player = (AVPlayer) hPlayHandle;

            player.close();
        }
    }

    // 设置播放开始点
    // hPlayHandle： 文件句柄
    // nPlayTime : 播放时间(绝对时间)
    public static final boolean setPlayPos(IPlayHandle hPlayHandle, int nPlayTime) {
        boolean bRet = false;

        do {
            // Zero is a valid position; only negative times are rejected.
            if ((null == hPlayHandle) || (nPlayTime < 0)) {
                AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            // For an AVFilePlayer this first clears the native play and index lists, then moves
            // the data source before the base class seeks.
            bRet = player.setPlayPos(nPlayTime);
        } while (false);

        return bRet;
    }

    // 播放器暂停与恢复
    // hPlayHandle： 播放器句柄
    // bPause : 是否暂停
    public static final boolean pause(IPlayHandle hPlayHandle, boolean bPause) {
        boolean bRet = false;

        do {
            if ((null == hPlayHandle)) {
                AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            // bPause true pauses and false resumes; the player's result is returned as is.
            bRet = player.pause(bPause);
        } while (false);

        return bRet;
    }

    // 设置播放速度
    // hPlayHandle： 播放器句柄
    // nMultiSpeed : 速度(-1:1/2倍速， 0:正常， 1:2倍速)
    public static final boolean setPlaySpeed(IPlayHandle hPlayHandle, int nMultiSpeed) {
        boolean bRet = false;

        do {
            // && binds tighter than ||, so this rejects a null handle or any speed outside -1, 0
            // and 1; e.g. 2 is rejected, 0 is passed on.
            if (null == hPlayHandle || -1 != nMultiSpeed && 0 != nMultiSpeed && 1 != nMultiSpeed) {
                AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            bRet = player.setPlaySpeed(nMultiSpeed);
        } while (false);

        return bRet;
    }

    // 获取播放速度
    // hPlayHandle： 播放器句柄
    // return : 如果播放句柄有效,返回播放速度(-1:1/2倍速， 0正常，1:2倍速) 否则返回-1
    public static final int getPlaySpeed(IPlayHandle hPlayHandle) {
        // A null handle also returns -1, the same value as half speed, so the recorded
        // AVPLAY_ILLEGAL_PARAM is what tells them apart.
        int nMultiSpeed = -1;

        do {
            if (null == hPlayHandle) {
                AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            nMultiSpeed = player.getPlaySpeed();
        } while (false);

        return nMultiSpeed;
    }

    // 生成录像文件
    // hPlayHandle： 播放器句柄
    // strRecordFile : 录像文件目录
    public static final boolean startRecord(IPlayHandle hPlayHandle, String strRecordFile) {
        boolean bRet = false;

        do {
            if ((null == hPlayHandle) || (null == strRecordFile)) {
                AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            // The path goes unchanged to the player; nothing here checks that the directory
            // exists.
            bRet = player.startRecord(strRecordFile);
        } while (false);

        return bRet;
    }

    // 停止录像文件
    // hPlayHandle： 播放器句柄
    public static final void stopRecord(IPlayHandle hPlayHandle) {
        do {
            // stopRecord and enableRender treat a null handle as a silent no-op with no error
            // code.
            if (null == hPlayHandle) {
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            player.stopRecord();
        } while (false);
    }

    // 生成截图文件
    // hPlayHandle： 播放器句柄
    // strSnapFile : 截图文件目录
    // nQuality : 截图质量
    public static final boolean snapPicture(IPlayHandle hPlayHandle, String strSnapFile, int nQuality) {
        boolean bRet = false;

        do {
            // Quality is only checked for being non-negative; any upper bound is left to the
            // player.
            if ((null == hPlayHandle) || (null == strSnapFile)
                    || (nQuality < 0)) {
                AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            bRet = player.snapPicture(strSnapFile, nQuality);
        } while (false);

        return bRet;
    }

    // 打开音频输出
    // hPlayHandle： 播放器句柄
    public static final boolean openAudio(IPlayHandle hPlayHandle) {
        // Audio output calls report AVPLAY_INVALID_HANDLE for a null handle, whereas inputData,
        // setPlayPos and getPlaySpeed report AVPLAY_ILLEGAL_PARAM.
        boolean bRet = false;

        do {
            if ((null == hPlayHandle)) {
                AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            bRet = player.openAudio();
        } while (false);

        return bRet;
    }

    // 关闭音频输出
    // hPlayHandle： 播放器句柄
    public static final boolean closeAudio(IPlayHandle hPlayHandle) {
        boolean bRet = false;

        do {
            if (null == hPlayHandle) {
                AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            bRet = player.closeAudio();
        } while (false);

        return bRet;
    }

    // 获取音频音量
    // hPlayHandle： 播放器句柄
    // return : -1表示获取音量失败，其他数值为当前音量
    public static final short getAudioVolume(IPlayHandle hPlayHandle) {
        // Stays -1 for a null handle, the documented failure value.
        short nVolume = -1;

        do {
            if (null == hPlayHandle) {
                AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            nVolume = player.getAudioVolume();
        } while (false);

        return nVolume;
    }

    // 设置音频音量
    // hPlayHandle： 播放器句柄
    // nVolume : 音量
    public static final boolean setAudioVolume(IPlayHandle hPlayHandle, short nVolume) {
        boolean bRet = false;

        do {
            if (null == hPlayHandle) {
                AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            // The volume is passed as a short without a range check here.
            bRet = player.setAudioVolume(nVolume);
        } while (false);

        return bRet;
    }

    // 使能render
    // hPlayHandle： 播放器句柄
    // bEnable : 是否使能render
    public static final void enableRender(IPlayHandle hPlayHandle, boolean bEnable) {
        do {
            if (null == hPlayHandle) {
                break;
            }

            AVPlayer player = (AVPlayer) hPlayHandle;
            player.enableRender(bEnable);
        } while (false);
    }

    // 采样率
    public enum SAMPLE_PERSEC {
        SAMPLE_PERSEC_8000,
        SAMPLE_PERSEC_16000
    }

    /**
     * These stray semicolons are empty declarations and have no effect.
     */
    ;

    // 位数
    public enum BIT_PERSAMPLE {
        BIT_PERSAMPLE_8,
        BIT_PERSAMPLE_16
    }

    ;

    // 声道数
    public enum CHANNEL {
        CHANNEL_MONO
    }

    ;

    // 音频编码格式 PCM8 PCM16 G711A G711U
    public enum AUDIO_ENC_TYPE {
        AET_PCM8,
        AET_PCM16,
        AET_G711A,
        AET_G711U
    }

    ;

    // 打开音频录音
    // voiceIntercomListner：音频采样数据回调接口
    // eSamplePerSec：音频采样率(音频是8k还是16k)
    // eBitPerSample：音频位数(音频是8位还是16位)
    // eChannel: 音频声道数(单声道)
    // eAudioEncType: 音频编码格式(数据是PCM8 PCM16 G711A)
    public static final boolean openAudioRecord(IVoiceIntercomListener voiceIntercomListner,
                                                AVPlaySDK.SAMPLE_PERSEC eSamplePerSec, AVPlaySDK.BIT_PERSAMPLE eBitPerSample,
                                                AVPlaySDK.CHANNEL eChannel, AVPlaySDK.AUDIO_ENC_TYPE eAudioEncType) {
        boolean bRet = false;

        do {
            // Only the listener is checked; the enum arguments, including null, go straight to
            // VoiceIntercom.
            if (null == voiceIntercomListner) {
                AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
                break;
            }

            // 启动音频对讲
            bRet = VoiceIntercom.instance().start(voiceIntercomListner, eSamplePerSec,
                    eBitPerSample, eChannel, eAudioEncType);
        } while (false);

        // False for a null listener, otherwise whatever VoiceIntercom.start returned.
        return bRet;
    }

    // 关闭音频录音
    public static final boolean closeAudioRecord() {
        // 关闭音频对讲
        return VoiceIntercom.instance().stop();
    }

    // 获取平台播放器
    private static final AVPlayer getAVPlayer(
            AV_FILE_HEADER fileHead, int nType,
            IInputDataListener inputDataListener) {
        AVPlayer player = null;

        do {
            // Maps AV_STREAM_MODE_REAL_TIME to AVRealTimePlayer and AV_STREAM_MODE_PLAY_BACK to
            // AVPlayBackPlayer, which also receives the listener; other values yield null.
            switch (nType) {
                case AV_STREAM_MODE_REAL_TIME:
                    player = new AVRealTimePlayer(fileHead);
                    break;
                case AV_STREAM_MODE_PLAY_BACK:
                    player = new AVPlayBackPlayer(fileHead, inputDataListener);
                    break;
                default:
                    player = null;
                    break;
            }
        } while (false);

        return player;
    }

    //---------------------- AVStream ----------------------
    // 文件头描述
    public class AV_FILE_HEADER {
        // 文件头缓存
        public byte[] fileHeadBuf = null;
        // 文件偏移
        public int nOffset = 0;
        // 文件头长度
        public int nHeadLen = 0;
    }
}
