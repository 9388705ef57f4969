/*
 * Holds one motion-detection config as NativeProtocolHelper's getMotionEvent returns it and
 * setMotionEvent takes it.
 */
package com.mm.android.avnetsdk.protocolstack.classstruct;

import java.util.Arrays;

public class CONFIG_MOTIONDETECT {
    /**
     * Sets mRegion to 32 ints at creation; the public field can still be replaced.
     */
    private static final int MD_REGION_ROW       = 32;
    public boolean         bEnable;                    // 侦测事件生效
    public int          iLevel;
    //灵敏度  0: 最不灵敏; 1: 不灵敏; 2: 一般; 3: 灵敏; 4: 最灵敏;
    public int[] mRegion = new int[MD_REGION_ROW];// 侦测局域范围, 某位为1表示该小块作为侦测区域
    public EVENT_HANDLER hEvent;                 // 事件处理

    @Override
    public String toString() {
        return "CONFIG_MOTIONDETECT [bEnable=" + bEnable + ", iLevel=" + iLevel + ", mRegion="
                + Arrays.toString(mRegion) + ", hEvent=" + hEvent + "]";
    }
}
