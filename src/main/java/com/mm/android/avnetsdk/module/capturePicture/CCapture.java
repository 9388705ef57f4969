/*
 * Represents one picture capture on a device channel and is the handle returned to callers. The
 * constructor registers the object with the device's operate data. onData strips the protocol
 * header from each reply, appends the payload to a growing buffer and, on a header-only packet,
 * hands the assembled image to the listener. startCapture sends the request under a fresh sequence
 * id, and stopCapture resends it with mode -1 under the id the caller passes.
 */
package com.mm.android.avnetsdk.module.capturePicture;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Capture;
import com.mm.android.avnetsdk.param.IAV_CaptureDataListener;
import com.mm.android.avnetsdk.protocolstack.CapturePictureRequest;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

public class CCapture implements AV_HANDLE{
    private CDevice mDevice;
    private AV_IN_Capture mInParam;
    private IAV_CaptureDataListener mListener;
    private int mChannelId;
    
    private byte[] mData;
    private int mPos;
    

    public CCapture(CDevice device, AV_IN_Capture inParam) {
        this.mDevice=device;
        this.mInParam=inParam;
        
        mDevice.getOperateData().addCapture(this);
    }

    public void setCaptureListener(IAV_CaptureDataListener captureListener) {
        this.mListener=captureListener;
        
    }

    public int getChannelId() {
        return mChannelId;
    }
    
    public void onData(byte[] data, int nBufLen){
        int nLen=nBufLen-ProtocolDefine.HEADER_SIZE;    //32该长度为截图回复数据的头的长度
        // The channel is read from byte 8 and the command serial from byte 25; both are single
        // signed bytes, so values above 127 come out negative.
        int channelId=data[8];
        int cmdSerial=data[25];
        // A header-only packet ends the image: collected data is delivered, and mPos goes back to
        // 0 so the next payload starts a new image from offset 0.
        if (0==nLen) {
            if (mPos>0&&mListener!=null&&mData!=null) {
                mListener.captureData(channelId, cmdSerial,mData);
            }
            mPos=0;
        }
        else if (mData==null) {
            mData=new byte[nLen];
            System.arraycopy(data, ProtocolDefine.HEADER_SIZE, mData, 0, nLen);
            mPos=nLen;
        }
        else {
            // Each chunk reallocates and copies: 1000 bytes buffered plus a 500-byte payload give
            // a new 1500-byte array with mPos 1500.
            byte temData[]=new byte[mPos+nLen];
            System.arraycopy(mData, 0, temData, 0, mPos);
            System.arraycopy(data, ProtocolDefine.HEADER_SIZE, temData, mPos, nLen);
            mData=temData;
            mPos+=nLen;
         }
    }
    

    public int startCapture() {
        int operateID=-1;
        if (mInParam!=null) {
            operateID=SequenceHelper.getNextID();
            boolean bResult=sendRequest(mInParam,operateID);
            if (!bResult) {
                operateID=-1;
            }
            else {
                // Clearing mData makes the first reply of this capture allocate a fresh buffer.
                mData=null;
            }
        }
        return operateID;
    }

    public boolean stopCapture(int operateID) {
        boolean bResult=false;
        if (mInParam==null) {
            bResult= false;
        }
        else {
            int mode=mInParam.mode;
            // Mode is set to -1 only to build the stop request, then restored so a later
            // startCapture sends the original mode.
            mInParam.mode=-1;
            bResult=sendRequest(mInParam,operateID);
            mInParam.mode=mode;
        }
        return bResult;
    }
    
    private boolean sendRequest(AV_IN_Capture inParam,int operateID){
        CapturePictureRequest pReq=new  CapturePictureRequest();
        pReq.setChannelId(inParam.channelId);
        // mChannelId keeps the channel of the last request for getChannelId.
        mChannelId=inParam.channelId;
        pReq.setCmdSerial(operateID);
        pReq.setImageSize(inParam.imageSize);
        pReq.setInterSnap(inParam.interSnap);
        pReq.setMode(inParam.mode);
        pReq.setQuality(inParam.quality);
        
        COperate opt = new COperate();
        opt.setSendPDU(pReq);
        
        if (null==mDevice||mDevice.isDisConnect()) {
            return false;
        }
        int result=mDevice.pushOperate(opt) ;
        if (result<0) {
            return false;
        }
        
        return true;
    }
}
