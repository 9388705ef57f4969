/*
 * Represents one GPS subscription on a device and serves as its handle. sendGpsSubscibe pushes a
 * subscribe request and, once it is queued, registers itself with the device's operate data.
 * onData parses each comma separated report into AV_GPSInfo and passes it, with the device, to the
 * listener. stopGpsSubscibe sends the same request type with start off and zero times.
 */
package com.mm.android.avnetsdk.module.alarmSubscibe;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_GPSInfo;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.IAV_GPSListener;
import com.mm.android.avnetsdk.protocolstack.GPSSubscribeRequest;

import java.io.UnsupportedEncodingException;

public class CGpsSubscibe  implements AV_HANDLE{
    private CDevice mDevice;
    
    private IAV_GPSListener mGpsListener;
    
    public CGpsSubscibe(CDevice device) {
        this.mDevice=device;
    }

    /**
     * @param gpsListener
     */
    public void setGpsListener(IAV_GPSListener gpsListener) {
        mGpsListener=gpsListener;
        
    }

    /**
     * Parses a comma separated GPS report and passes it to the listener.
     * @param data
     * @param off
     * @param nLen
     * @return 0 on success, -1 if no listener or device is set or the report is malformed
     */
    public int onData(byte[] data, int off, int nLen) {
       if (null==mGpsListener||null==mDevice) {
          return -1;
      }
      String strContent=null;
      // A decoding failure leaves strContent null, which is then reported as -1.
      try {
          strContent=new String(data, off, nLen, "utf-8");
      } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
      }
      
      if (null==strContent) {
          return -1;
      }
      
      AV_GPSInfo gpsInfo=new AV_GPSInfo();
      String str[]=strContent.split(",");
      // Nine fields (indices 0 to 8) are required; any extra fields are ignored.
      if (str.length<9) {
          return -1;
      }
      try {
          // Coordinates arrive as offset integers in millionths of a degree: latitude 90123456
          // gives (90123456-90000000)/1000000.0 = 0.123456, and longitude 179000000 gives -1.0.
          gpsInfo.latidude=(Long.parseLong(str[0].trim())-90000000)/1000000.0;
          gpsInfo.longitude=(Long.parseLong(str[1].trim())-180000000)/1000000.0;
          gpsInfo.speed=Long.parseLong(str[2].trim());
          gpsInfo.height=Long.parseLong(str[3].trim());
          gpsInfo.angle=Long.parseLong(str[4].trim());
          // Field 5 is not read; fields 6 and 7 are flags where only the exact text 1 counts as
          // true.
          gpsInfo.antennaState=(str[6].trim().equals("1"))?true:false;
          gpsInfo.orientationState=(str[7].trim().equals("1"))?true:false;
          gpsInfo.starCount=Integer.parseInt(str[8].trim());
      } catch (NumberFormatException e) {
          e.printStackTrace();
          return -1;
      }
      
      mGpsListener.dealGPS(mDevice, gpsInfo);
      return 0;
    }

    public boolean sendGpsSubscibe(boolean bStart, int nKeepTime, int nInterlTime) {
        GPSSubscribeRequest setReq = new GPSSubscribeRequest(bStart, nKeepTime, nInterlTime);
        COperate opt = new COperate();
        opt.setSendPDU(setReq);
        
        if (null==mDevice||mDevice.isDisConnect()) {
            return false;
        }
        
        if (mDevice.pushOperate(opt)<0) {
            return false;
        }
        
        // Registration happens only after the push succeeds, so a failed subscribe is never
        // registered with the device.
        mDevice.getOperateData().setGps(this);
        
        
        return true;
    }

    public void stopGpsSubscibe() {
        GPSSubscribeRequest setReq = new GPSSubscribeRequest(false, 0, 0);
        COperate opt = new COperate();
        opt.setSendPDU(setReq);
        if (null==mDevice||mDevice.isDisConnect()) {
            return ;
        }
        mDevice.pushOperate(opt);
    }
}
