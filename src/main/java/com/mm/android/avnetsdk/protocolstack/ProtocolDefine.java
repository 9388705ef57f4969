package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.AV_Time;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ProtocolDefine {

    /**
     * Fixed header length in bytes. The response parsers in this package read their payload from
     * offset 32.
     */
    public final static int HEADER_SIZE = 32;

    /*
     * Wire format between this SDK and a recorder. Every packet, in either direction, is the
     * 32-byte header followed by a body of the length the header gives. Multi-byte numbers are
     * little-endian.
     *   byte 0        command (CMD_*)
     *   bytes 1..3    0
     *   bytes 4..7    body length
     *   byte 8        channel, 0-based, for commands that have one
     *   byte 9        in a login or sub-connect reply: sub-connection transport, 8 = TCP over UDP
     *   byte 10       in media data: stream type (0 main, 1 extra)
     *   byte 11       0
     *   bytes 12..15  sequence ID; a reply carries its request's ID (0 when none)
     *   byte 16       status in replies, 0 = success
     *   bytes 17..31  free for each command (snapshot data: byte 25 = command serial)
     * Requests use codes below 0x80. A reply uses its request's code plus 0x80 (0x01 -> 0x81), and
     * codes 0x90..0x9F are data the recorder sends on its own, so request codes 0x10..0x1F are
     * not used. A reply is matched to its pending operate by sequence ID or by the OpType its
     * command maps to (COperateData.getReplyType). Data is routed by channel (COperateData).
     */
    /** Body: user name, byte 0, password (UTF-8). */
    public final static int CMD_LOGIN = 0x01;
    /**
     * Status is a LOGIN_* code. On success the body holds the LOGIN_ACK_* fields and the device
     * type (UTF-8) from LOGIN_ACK_DEVICE_TYPE to the end.
     */
    public final static int CMD_LOGIN_ACK = 0x81;
    /** No body and no reply; the recorder drops a login that sends nothing for its keep-alive time. */
    public final static int CMD_HEARTBEAT = 0x02;
    /** No body and no reply; the recorder ends the login and closes the connection. */
    public final static int CMD_LOGOUT = 0x03;
    /** First packet on a sub-connection. Body: session ID (4 bytes), connect ID (4 bytes). */
    public final static int CMD_SUB_CONNECT = 0x04;
    /** Status 0 when the session ID belongs to a login, 1 otherwise. No body. */
    public final static int CMD_SUB_CONNECT_ACK = 0x84;
    /** Live video for channel byte 8, stream type byte 10; the payload follows the header. */
    public final static int CMD_REALPLAY_DATA = 0x90;
    /** Record file data for channel byte 8. */
    public final static int CMD_PLAYBACK_DATA = 0x91;
    /** No body: the record file being downloaded on channel byte 8 has been sent in full. */
    public final static int CMD_PLAYBACK_END = 0x92;
    /** Talk audio from the device. */
    public final static int CMD_TALK_DATA = 0x93;
    /** A GPS report, UTF-8 text. */
    public final static int CMD_GPS_DATA = 0x94;
    /** One part of a snapshot of channel byte 8; a part with no body ends the picture. */
    public final static int CMD_SNAPSHOT_DATA = 0x95;

    /*
     * Live video. The recorder answers media requests with no reply: it starts or stops sending
     * CMD_REALPLAY_DATA on the connection the stream belongs to (see MediaRequest).
     */
    /** Starts or stops live streams; header byte 17 is the kind (MEDIA_KIND_*). */
    public final static int CMD_MEDIA = 0x20;
    /** The next live video frame of channel byte 8 is a key frame. No body and no reply. */
    public final static int CMD_FORCE_IFRAME = 0x21;
    /** Protocol 6: asks for a connection for one stream. Body: "key:value\r\n" text. */
    public final static int CMD_SESSION = 0x22;
    /** Body: "FaultCode:OK\r\nPort:<port>\r\nConnectionID:<id>\r\n", or a FaultCode other than OK. */
    public final static int CMD_SESSION_ACK = 0xA2;

    /** Media request kinds: every channel in one array, one channel, one protocol-6 connection. */
    public final static int MEDIA_KIND_ALL = 0;
    public final static int MEDIA_KIND_ONE = 1;
    public final static int MEDIA_KIND_CONNECTION = 2;
    /** A channel's entry in a media request: stop, start, or leave as it is. */
    public final static int MEDIA_STOP = 0;
    public final static int MEDIA_START = 1;
    public final static int MEDIA_KEEP = 2;

    /*
     * Playback, record search and download, and system information. A time is 8 bytes: year (2
     * bytes), month, day, hour, minute, second, 0 (putTime). A record file entry is
     * DIR_ENTRY_LEN bytes: start time, end time, alarm, audio-or-video (0 = picture), drive, card
     * (the channel), start cluster (4 bytes), file size in clusters of 1 KiB (4 bytes), record
     * type, HInt, important record ID, 0. Downloads, pauses, seeks and stops have no reply.
     */
    /** Body: type (4 bytes), subtype (4 bytes). */
    public final static int CMD_SYSINFO = 0x30;
    /**
     * Header byte 17 is the type asked; status 1 when the recorder does not know it. Body per
     * type; 25 (record enable): whether the new A5 record query is supported (4 bytes, 1 = yes).
     */
    public final static int CMD_SYSINFO_ACK = 0xB0;
    /**
     * Records of channel byte 8. Body: start time, end time, record type (0 all video, 9
     * pictures, other values the video of that record type), stream type, later page (1: the
     * start time is the previous page's last end, so records ending there are left out), full
     * entries (0 leaves record type, HInt and important ID 0), new A5 query (needed for pictures).
     */
    public final static int CMD_SEARCH_RECORD = 0x31;
    /**
     * Status 1 for a channel the recorder lacks or pictures asked without the A5 query. Body: up
     * to SEARCH_PAGE_SIZE entries, oldest first; a shorter page is the last.
     */
    public final static int CMD_SEARCH_RECORD_ACK = 0xB1;
    /**
     * Starts or stops sending one record file of channel byte 8 as CMD_PLAYBACK_DATA, ended by
     * CMD_PLAYBACK_END. Body: start (1) or stop (0), to a player (1) or a file (0), download type
     * (0, a record file), 0, connect ID (4 bytes: protocol 6 the stream's sub-connection, below
     * it the channel), the record entry (all 0 to stop). The channel's playback stays paused or
     * running from file to file until CMD_DOWNLOAD_STOP; one for a player starts paused and runs
     * from the client's first resume, when its player asks for data.
     */
    public final static int CMD_DOWNLOAD = 0x32;
    /** Body: pause (1) or resume (0), protocol version, 0, 0, connect ID (4 bytes). */
    public final static int CMD_DOWNLOAD_PAUSE = 0x33;
    /**
     * Moves the file being sent. Body: offset in seconds from the file's start (4 bytes), offset
     * in bytes (4 bytes, -1 = by time), connect ID (4 bytes), protocol version.
     */
    public final static int CMD_DOWNLOAD_SEEK = 0x34;
    /** No body: ends the playback of channel byte 8. */
    public final static int CMD_DOWNLOAD_STOP = 0x35;
    public final static int DIR_ENTRY_LEN = 32;
    /** Most entries in one search reply. */
    public final static int SEARCH_PAGE_SIZE = 16;

    /*
     * PTZ, alarm inputs and outputs, talk, snapshots, GPS and alarm-push subscriptions. Bodies
     * hold 4-byte numbers unless said otherwise. Only CMD_ALARM_SEARCH (types 0, 1, 5) and
     * CMD_PUSH are answered; the others are acted on without a reply.
     */
    /** Moves the camera of channel byte 8. Body: type, param 1, param 2, param 3, stop (0/1). */
    public final static int CMD_PTZ_CONTROL = 0x60;
    /**
     * Body: type (1 byte, ALARM_SEARCH_*), and for ALARM_SET_TRIGGER_MODE one mode byte per
     * alarm output after it.
     */
    public final static int CMD_ALARM_SEARCH = 0x61;
    /**
     * Body: the type asked. ALARM_SEARCH_INPUT/OUTPUT: count (1 byte), trigger modes supported
     * (1 byte, 0/1), one state byte per alarm (1 on, 0 off). ALARM_SEARCH_TRIGGER_MODE: count
     * (1 byte), one mode byte per alarm output (0 auto, 1 on, 2 off).
     */
    public final static int CMD_ALARM_SEARCH_ACK = 0xE1;
    /** Switches one alarm. Body: type (1 byte, Afkinc DH_ALARM*), alarm number (1 byte), value (1 byte). */
    public final static int CMD_ALARM_OUT = 0x62;
    /** Starts or stops a talk. Body: start (1 byte, 0/1), encoding (1 byte, 1 PCM, 2 G.711A, 4 G.711U). */
    public final static int CMD_TALK = 0x63;
    /** Starts or stops the recorder's talk audio (CMD_TALK_DATA) of channel byte 8. Body as CMD_TALK. */
    public final static int CMD_TALK_DATA_REQUEST = 0x64;
    /** Talk audio for the recorder's speaker; header byte 17 is the encoding, the body the audio. */
    public final static int CMD_TALK_AUDIO = 0x65;
    /**
     * Snapshot of channel byte 8; header byte 25 is the command serial the pictures come back
     * with (CMD_SNAPSHOT_DATA). Body: image size, interval in seconds, mode (CAPTURE_*), quality
     * (1..6).
     */
    public final static int CMD_CAPTURE = 0x66;
    /**
     * Body: start (0/1), keep time in seconds (0 = until stopped), interval in seconds. The
     * recorder sends CMD_GPS_DATA at the interval while started.
     */
    public final static int CMD_GPS_SUBSCRIBE = 0x67;
    /**
     * Subscribes (header byte 17 PUSH_SET) or unsubscribes (PUSH_DEL) a registration ID for alarm
     * pushes; header bytes 12..15 carry the sequence ID. Body: "key:value\r\n" lines (UTF-8).
     */
    public final static int CMD_PUSH = 0x76;
    /** Status 0 when the subscription was stored or removed. No body. */
    public final static int CMD_PUSH_ACK = 0xF6;

    /** CMD_ALARM_SEARCH types. */
    public final static int ALARM_SEARCH_INPUT = 0;
    public final static int ALARM_SEARCH_OUTPUT = 1;
    public final static int ALARM_SEARCH_TRIGGER_MODE = 5;
    public final static int ALARM_SET_TRIGGER_MODE = 6;
    /** CMD_CAPTURE modes: one picture, one picture per interval until stopped, stop. */
    public final static int CAPTURE_ONCE = 0;
    public final static int CAPTURE_TIMED = 1;
    public final static int CAPTURE_STOP = -1;
    /** CMD_PUSH actions (header byte 17). */
    public final static int PUSH_SET = 1;
    public final static int PUSH_DEL = 2;

    /*
     * Configuration, the system information types other than 25 (CMD_SYSINFO above) and user
     * accounts. Bodies hold 4-byte numbers unless said otherwise; text is UTF-8. The blobs of
     * CMD_CONFIG_GET and CMD_MEDIA_ABILITY are laid out as the native helpers read them
     * (stubs/native/NativeProtocolHelper.c). CMD_SYSINFO_ACK bodies by type:
     *   1 (SYSINFO_DEVICE_ATTR)    major version, minor version, video inputs, audio inputs,
     *                              alarm inputs, alarm outputs (1 byte each)
     *   2 (SYSINFO_DISK)           disk count, then per disk: total MiB, free MiB, state (0 idle,
     *                              1 in use)
     *   4 (SYSINFO_VIDEO_PROPERTY) the encode power mode: 0 and 1 a power budget over the
     *                              channels, 2 the extra streams within the main streams, 3 an
     *                              extra stream no larger than its main stream, 4 by front capture
     *   7 (SYSINFO_DEVICE_ID)      serial number (text)
     *   8 (SYSINFO_VERSION)        software version (text)
     *   10 (SYSINFO_TALK_FORMAT)   per talk format: encoding, samples a second, bits a sample
     *   26 (SYSINFO_FUNCTIONS)     "NAME:1:1" entries joined by "&&"; an entry with "Json" means
     *                              the recorder takes its configs as JSON (CMD_NEW_CONFIG_*)
     *   32 (SYSINFO_FRONT_CAPTURE) per capture size: image size (ResolutionTransform index), most
     *                              frames a second
     */
    public final static int SYSINFO_DEVICE_ATTR = 1;
    public final static int SYSINFO_DISK = 2;
    public final static int SYSINFO_VIDEO_PROPERTY = 4;
    public final static int SYSINFO_DEVICE_ID = 7;
    public final static int SYSINFO_VERSION = 8;
    public final static int SYSINFO_TALK_FORMAT = 10;
    public final static int SYSINFO_FUNCTIONS = 26;
    public final static int SYSINFO_FRONT_CAPTURE = 32;
    /** Channel names. No body. */
    public final static int CMD_CHANNEL_NAME_GET = 0x40;
    /**
     * Header byte 17 is the name format: CHANNEL_NAME_SLOTS, CHANNEL_NAME_SLOT_LEN bytes per
     * channel (GBK, 0-padded), or CHANNEL_NAME_TEXT, the names joined by "&&".
     */
    public final static int CMD_CHANNEL_NAME_GET_ACK = 0xC0;
    /** Names every channel; header byte 17 and body as CMD_CHANNEL_NAME_GET_ACK. No reply. */
    public final static int CMD_CHANNEL_NAME_SET = 0x41;
    public final static int CHANNEL_NAME_SLOTS = 0;
    public final static int CHANNEL_NAME_TEXT = 1;
    public final static int CHANNEL_NAME_SLOT_LEN = 32;
    /** Body: config type (CONFIG_*), sub type, channel. */
    public final static int CMD_CONFIG_GET = 0x42;
    /** Body: the config's blob. Status 1 for a type the recorder does not have. */
    public final static int CMD_CONFIG_GET_ACK = 0xC2;
    /** Body: config type, sub type, channel, then the blob. */
    public final static int CMD_CONFIG_SET = 0x43;
    /** Status 0 when stored, 1 when the type cannot be set or a value is refused. No body. */
    public final static int CMD_CONFIG_SET_ACK = 0xC3;
    /** The DSP capability (sub type 1) and the encode options of every channel (sub type 0). */
    public final static int CONFIG_DSP_CAP = 0x10;
    public final static int CONFIG_ENCODE = 127;
    /** Body: channel ID, info type (MEDIA_ABILITY_*). */
    public final static int CMD_MEDIA_ABILITY = 0x44;
    /**
     * MEDIA_ABILITY_EXTRA_RESOLUTIONS, channel ID (channel + 1) << 8 | 2: text lines
     * "ExtraResolution_1:<image size>&<most frames>\r\n", one per extra stream size.
     * MEDIA_ABILITY_EXTRA_STREAM: the extra-stream blob. Status 1 for anything else.
     */
    public final static int CMD_MEDIA_ABILITY_ACK = 0xC4;
    public final static int MEDIA_ABILITY_EXTRA_RESOLUTIONS = 0xD2;
    public final static int MEDIA_ABILITY_EXTRA_STREAM = 0xFFFFFFD2;
    /** Header bytes 12..15 carry the sequence ID. Body: channel, config name. */
    public final static int CMD_NEW_CONFIG_GET = 0x45;
    /** Body: the config as JSON, e.g. {"Encode":{...}}. Status 1 for a name or channel it lacks. */
    public final static int CMD_NEW_CONFIG_GET_ACK = 0xC5;
    /** Sequence ID as CMD_NEW_CONFIG_GET. Body: channel, name length, name, the JSON. */
    public final static int CMD_NEW_CONFIG_SET = 0x75;
    /** Status NEW_CONFIG_*. No body. */
    public final static int CMD_NEW_CONFIG_SET_ACK = 0xF5;
    public final static int NEW_CONFIG_OK = 0;
    public final static int NEW_CONFIG_ERR_UNKNOWN = 1;
    public final static int NEW_CONFIG_ERR_PARAM = 2;
    public final static int NEW_CONFIG_ERR_CANNOT_SET = 3;
    public final static int NEW_CONFIG_ERR_NO_PERMISSION = 4;
    /**
     * Sets who gets SMS alarms; header bytes 12..15 carry the sequence ID. Body: "key:value\r\n"
     * lines Enable (0/1), Type, Title, Receivers (phone numbers joined by ",").
     */
    public final static int CMD_SMS_SET = 0x46;
    /** Status 0 when stored, 1 when a receiver is not a phone number. No body. */
    public final static int CMD_SMS_SET_ACK = 0xC6;
    /** As CMD_SMS_SET, without a sequence ID. */
    public final static int CMD_SMS_CONFIG = 0x47;
    public final static int CMD_SMS_CONFIG_ACK = 0xC7;
    /** Header bytes 12..15 carry the sequence ID. No body. */
    public final static int CMD_SMS_GET = 0x48;
    /** Body as CMD_SMS_SET. */
    public final static int CMD_SMS_GET_ACK = 0xC8;
    /** User accounts; header byte 17 is the kind (USER_*), which the reply repeats. */
    public final static int CMD_USER = 0x49;
    public final static int CMD_USER_ACK = 0xC9;
    /**
     * No body. Reply: "id:right" entries joined by "&&"; rights Monitor and Replay (every
     * channel), Monitor_NN and Replay_NN (channel NN, from 01), and others by name (Account).
     */
    public final static int USER_AUTH_LIST = 1;
    /** No body. Reply: users joined by "&&", each "id:name:group:memo:right IDs joined by ','". */
    public final static int USER_ACCOUNTS = 9;
    /**
     * Body: user name, old password, new password, new password again, each ended by a 0 byte.
     * Reply status: 0 changed, then 1..6 in the order of AV_ModifyPW_ErrorCode after its OK.
     */
    public final static int USER_MODIFY_PASSWORD = 10;

    /** Login reply status codes (header byte 16). */
    public final static int LOGIN_OK = 0;
    public final static int LOGIN_ERR_PASSWORD = 1;
    public final static int LOGIN_ERR_USERNAME = 2;
    public final static int LOGIN_ERR_RELOGIN = 3;
    public final static int LOGIN_ERR_LOCKED = 4;
    public final static int LOGIN_ERR_BLACKLIST = 5;
    public final static int LOGIN_ERR_BUSY = 6;
    public final static int LOGIN_ERR_MAX_USER = 7;
    public final static int LOGIN_ERR_VERSION = 8;

    /** Offsets in the body of a successful login reply. */
    public final static int LOGIN_ACK_PROTOCOL = 0;
    public final static int LOGIN_ACK_CHANNELS = 1;
    public final static int LOGIN_ACK_ALARM_IN = 2;
    public final static int LOGIN_ACK_ALARM_OUT = 3;
    /** 0 PAL, 1 NTSC. */
    public final static int LOGIN_ACK_VIDEO_STANDARD = 4;
    /** 1 when the device is quick-configured. */
    public final static int LOGIN_ACK_QUICK_CONFIG = 5;
    /** 1 when the device registered itself. */
    public final static int LOGIN_ACK_AUTO_REGISTER = 6;
    /** 1 when the device offers the extra (sub) stream. */
    public final static int LOGIN_ACK_EXTRA_STREAM = 7;
    /** 4 bytes. */
    public final static int LOGIN_ACK_SESSION = 8;
    /** 6 bytes, the MAC address of the device's network port. */
    public final static int LOGIN_ACK_MAC = 12;
    public final static int LOGIN_ACK_DEVICE_TYPE = 18;

    /** Header byte 9 of a login reply when sub-connections run TCP over UDP. */
    public final static int SUB_CONNECT_TCP_OVER_UDP = 8;

    /** A packet of nBodyLen body bytes with the command and length set; the rest is 0. */
    public static byte[] newPacket(int nCommand, int nBodyLen){
        byte[] data = new byte[HEADER_SIZE + nBodyLen];
        data[0] = (byte) nCommand;
        putInt(data, 4, nBodyLen);
        return data;
    }

    public static void putInt(byte[] data, int nOffset, int nValue){
        data[nOffset] = (byte) nValue;
        data[nOffset + 1] = (byte) (nValue >> 8);
        data[nOffset + 2] = (byte) (nValue >> 16);
        data[nOffset + 3] = (byte) (nValue >> 24);
    }

    public static int getInt(byte[] data, int nOffset){
        return (data[nOffset] & 0xFF) | (data[nOffset + 1] & 0xFF) << 8
                | (data[nOffset + 2] & 0xFF) << 16 | (data[nOffset + 3] & 0xFF) << 24;
    }

    /** A time in the 8-byte layout of the playback commands. */
    public static void putTime(byte[] data, int nOffset, AV_Time time){
        data[nOffset] = (byte) time.nYear;
        data[nOffset + 1] = (byte) (time.nYear >> 8);
        data[nOffset + 2] = (byte) time.nMonth;
        data[nOffset + 3] = (byte) time.nDay;
        data[nOffset + 4] = (byte) time.nHour;
        data[nOffset + 5] = (byte) time.nMinute;
        data[nOffset + 6] = (byte) time.nSecond;
    }

    /**
     * Reads the fields in the default time zone and converts the 1-based month to Calendar's
     * 0-based one. cal.set leaves the millisecond field at the current time, and the division by
     * 1000 drops it.
     */
    public static long getSeconds(AV_Time time){
        Calendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.set(time.nYear, time.nMonth - 1, time.nDay, time.nHour, time.nMinute, time.nSecond);
        return cal.getTime().getTime() / 1000;
    }

    public static AV_Time getAV_Time(long nSeconds){
        Calendar time = Calendar.getInstance();
        long mill = nSeconds * 1000;
        time.setTimeInMillis(mill);

        AV_Time avTime = new AV_Time( time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1, time.get(Calendar.DATE),
                                      time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND), 0);
        return avTime;
    }

    /**
     * On equal times t2 is returned, and timeMin does the same.
     */
    public static AV_Time timeMax(AV_Time t1, AV_Time t2){
        if (timeCmp(t1, t2) > 0){
            return t1;
        }
        return t2;
    }

    public static AV_Time timeMin(AV_Time t1, AV_Time t2){
        if (timeCmp(t1, t2) < 0){
            return t1;
        }
        return t2;
    }

    /**
     * Compares field by field without normalising. It returns only -1, 0 or 1.
     */
    public static int timeCmp(AV_Time t1, AV_Time t2){
        if (t1.nYear != t2.nYear){
            return t1.nYear > t2.nYear ? 1 : -1;
        }else if (t1.nMonth != t2.nMonth){
            return t1.nMonth > t2.nMonth ? 1 : -1;
        }else if (t1.nDay != t2.nDay){
            return t1.nDay > t2.nDay ? 1 : -1;
        }else if (t1.nHour != t2.nHour){
            return t1.nHour > t2.nHour ? 1 : -1;
        }else if (t1.nMinute != t2.nMinute){
            return t1.nMinute > t2.nMinute ? 1 : -1;
        }else if (t1.nSecond != t2.nSecond){
            return t1.nSecond > t2.nSecond ? 1 : -1;
        }
        return 0;
    }

    /**
     * Returns t1 minus t2 in seconds, in local time, positive when t1 is later. For example,
     * 00:00:10 against 00:00:00 on the same day gives 10. The int cast limits the span to about 68
     * years.
     */
    public static int getDifSeconds(AV_Time t1, AV_Time t2){
        // Date expects years since 1900 and zero-based months
        Date d1 = new Date(t1.nYear - 1900, t1.nMonth - 1, t1.nDay, t1.nHour, t1.nMinute, t1.nSecond);
        Date d2 = new Date(t2.nYear - 1900, t2.nMonth - 1, t2.nDay, t2.nHour, t2.nMinute, t2.nSecond);

        return (int) ((d1.getTime() - d2.getTime()) / 1000);
    }
}
