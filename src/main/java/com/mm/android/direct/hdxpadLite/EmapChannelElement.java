/*
 * Pairs a channel marker view with its placement data and channel id; -1 means no channel has been
 * set.
 */
package com.mm.android.direct.hdxpadLite;

import android.widget.ImageView;

class EmapChannelElement{
    public ImageView channelView;
    public WindowParam channelParam;
    public int channelId;
    public EmapChannelElement(){
        channelId = -1;
    }
}
