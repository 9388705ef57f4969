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
