/*
 * Holds one channel's number, play number, local channel id and display name; all four are set
 * once by the constructor and only read through getters afterwards.
 */
package com.mm.android.direct.hdxpadLite;

/**
 * Channel entity 
*/

public class Channel {
    private int channelNum;              
    private int playNum;
    private int localChannelId;
    private String channelShowName;     
    
    public int getChannelNum() {
        return channelNum;
    }

    public int getPlayNum() {
        return playNum;
    }

    public int getLocalChannelId() {
        return localChannelId;
    }

    public String getChannelShowName() {
        return channelShowName;
    }

    public Channel(int nChannelNum, int nPlayNum, int nLocalChannelId,String nChannelShowName){
        channelNum = nChannelNum;
        playNum = nPlayNum;
        localChannelId = nLocalChannelId;
        channelShowName = nChannelShowName;
    }
}
