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
