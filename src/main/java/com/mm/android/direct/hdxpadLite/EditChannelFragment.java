/*
 * Loads the sub-stream encode settings of one networked video device over AVNetSDK, shows them per
 * channel in spinners, check boxes and text fields, and writes edits back to the device.
 * onCreateView builds the form through getViewElement and starts a worker thread running initData.
 * initData logs in with credentials from a local SQLite table, reads channel names, version,
 * capture and encode capabilities, then posts insertView(0) to the UI thread. High-version devices
 * keep a JSON Encode document and one option entry; others keep a binary config buffer with one
 * entry per channel. Frame-rate choices come from an N5/N51 size-to-frames map, IPC capture caps,
 * or encode-power budgets in getFrame.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.param.CFG_MediaAbility;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevDspCap;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevInfo;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassEncodeOption;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassPrevideoCapture;
import com.mm.android.avnetsdk.utilty.ResolutionTransform;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker threads (initData, the channel switch, both save paths) write these fields while UI
 * listeners read them; a non-cancelable progress dialog is shown while each worker runs, and UI
 * changes from workers go through mHandler.
 */
public class EditChannelFragment extends Fragment {
	/**
	 * Factors of the bit-rate range in GetImageBitRate: the I-frame interval plus this quotient
	 * minus one sets the frame count that the per-CIF P-frame sizes below are multiplied by.
	 */
	private static final int IFRAME_PFRAME_QUOTIENT = 3;
	private static final int MIN_CIF_PFRAME_SIZE = 7;
	private static final int MAX_CIF_PFRAME_SIZE = 40;
	/**
	 * These are compared with the login result's strDeviceType: N5 and N51 take frame rates from
	 * mN51Map, IPC from the capture caps, and every other type from getFrame.
	 */
	private static final String IPC = "DHIPC";
	private static final String N5 = "DH_DVR_N5";
	private static final String N51 = "DH_DVR_N51";

	/** 分辨率 */
    private static final String[] RSNAME = {
        "D1","HD1","BCIF","CIF","QCIF","VGA","QVGA","SVCD","QQVGA","SVGA",
        "XVGA","WXGA","SXGA","WSXGA","UXGA","WUXGA","LFT","720","1080",
        "1_3M","2M","5M","3M","5_0M","1_2M", "1408_1024", "8M", "2560_1920", "960H", "960_720"
    };

    private InputMethodManager mInputManager;

    /**
     * Turns a login error code into the string resource that showMyDialog displays.
     */
    private MsgHelper mHelper;
    /** 设备的数据库id */
    private int mDeviceId;

    /**
     * Handle returned by AV_Login and passed to every later SDK call; it stays null when login
     * fails, and onDestroyView logs out only when it is set.
     */
    private AV_HANDLE mDevice;
    private String mDeviceType;
    /**
     * Names of all device channels; saving replaces the entry at mPosition and sends the whole
     * array, so its length sets how many names the device receives.
     */
    private String[] mChannelNames;
    /**
     * For low-version devices one entry per channel, indexed by channel; for high-version devices
     * a single entry at index 0 that is refilled from JSON on each channel switch.
     */
    private ClassEncodeOption[] mClassEncodeOption;
    /**
     * Raw buffer of the normal config (type 127, subtype 0) read in initData; the save path
     * patches the current channel into it with setAssiOption and sends it back whole.
     */
    private byte[] mVideoData;
    /**
     * Encode JSON of the channel now shown on high-version devices; save edits it in place and
     * sends its text, so fields the form does not touch go back unchanged.
     */
    private JSONObject mJson;
    /**
     * Maps an RSNAME index to the highest frame rate allowed at that sub-stream size, parsed from
     * the media-capability reply; it can be null or partly filled when parsing fails.
     */
    private HashMap<Integer, Integer> mN51Map;
    /**
     * Video standard from the login reply; 0 limits frame lists to 25 and 1 to 30, and it selects
     * the tables in GetFramePerSec and the values GetFenbianLv returns.
     */
    private int m_nVideoStandard;
    private ProgressDialog mProgressDialog;

    private EditText mNameText;
    private CheckBox mVideo;
    private CheckBox mAudio;
    private EditText mBitRateText;
    private View mImgQualityRow;
    private Spinner mSpinnerImgQuality;

    /** 通道id */
    private Spinner mSpinnerChannel;
    /**
     * Backing lists of the spinner adapters; they are mutated in place and the adapter is
     * notified, sometimes from a worker thread with the notify posted to the UI thread.
     */
    private ArrayList<String> mChannelList = new ArrayList<String>();
    private ArrayAdapter<?> mChannelAdapter;

    /** 分辨率 */
    private Spinner mSpinnerResolution;
    private ArrayList<String> mResolutionList = new ArrayList<String>();
    private ArrayAdapter<?> mResolutionAdapter;
    /** 帧率 */
    private Spinner mSpinnerFrameRate;
    /**
     * Frame-rate values offered, usually 1..N; the spinner position is used to read a value back,
     * so list order must match what insertView assumes when it sets Frames-1.
     */
    private ArrayList<Integer> mFrameList = new ArrayList<Integer>();
    private ArrayAdapter<?> mFrameRateAdapter;
    /** 码流类型 */
    private Spinner mSpinnerBitRateType;
    
    /** 编码数据库 */
    private SQLiteDatabase mDataBase;
    
    /** 编码能力 */
    private int mbEncodeCap;
    
    /**
     * Login reply kept for nProtocolVersion, nVideoStandard, nChannelCount and strDeviceType, all
     * read after initData by listeners and getFrame.
     */
    private AV_OUT_Login mOutLoginParam;
    
    /**
     * Capture capabilities; each entry pairs a size index (iCifCaps) with a frame limit
     * (iFrameCaps), and lookups take the last entry with a matching size.
     */
    private ClassPrevideoCapture[] mPreCapture;
   
    /**
     * Spinners report their initial selection once after layout; these flags drop that first
     * callback so the placeholder items do not trigger device queries or frame recomputation.
     */
    private boolean mIsFirst = true;
    private boolean mResolutionFirst = true;
    //判断是否为高版本
    private boolean mIsHighVersion = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; worker threads post every
     * view update and dialog through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Filled in initData with the stream capability bits, the 64-entry sub-stream size masks and
     * the DSP encode limits that getFrame and ValidForInput budget against.
     */
    private ClassDevInfo devInfo = new ClassDevInfo();
    /**
     * Index of the channel being edited; it changes only in the UI-thread runnable after a channel
     * switch finishes, so saving before then still targets the previous channel.
     */
    private int mPosition = 0;

    /**
     * The id is the row id in the local devices table that initData looks up; a null title makes
     * getViewElement show the channel manager title instead.
     */
    public static EditChannelFragment newInstance(int id, String title) {
        EditChannelFragment fragment = new EditChannelFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UIUtility.checkInit(getActivity());

        View view = inflater.inflate(R.layout.channel_edit, container, false);
        mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mHelper = MsgHelper.instance();
        mDeviceId = getArguments().getInt("id");
        // Opened here and closed in onDestroyView; initData and updateLocalName use it from the
        // worker thread.
        mDataBase = getActivity().getBaseContext().openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);
        // Listeners and adapters must exist before the worker starts, because initData notifies
        // the adapters and posts insertView, which reads every view field.
        getViewElement(view);
        // Dismissed either at the end of a successful initData or by the confirm button of
        // showMyDialog on any failure.
        mProgressDialog = ProgressDialog.show(getActivity(),getString(R.string.wait),getString(R.string.channel_config_get));
        mProgressDialog.setCancelable(false);
        // Network and database calls run off the UI thread; initData posts its view updates back
        // through mHandler.
        new Thread(){
        	@Override
        	public void run() {
        		initData();
        	}
        }.start();
        return view;
    }

    private void getViewElement(View view) {
    	// Placeholders so the spinners show something until initData replaces the lists: channel
    	// 01, CIF, and frame rates 1 to 25.
    	mChannelList.add(0, getString(R.string.channel_id)+" 01");
    	mResolutionList.add(0, "CIF");
    	mFrameList.clear();
    	for(int i=0;i<25;i++){
    		mFrameList.add(i+1);
    	}
    	mImgQualityRow = view.findViewById(R.id.channel_img_quality_row);
    	// The title and both buttons belong to the hosting activity's bar, so their text and
    	// listeners are set again each time this fragment is created.
    	TextView title = (TextView) getActivity().findViewById(R.id.right_title);
    	String titleText = getArguments().getString("title");
    	if (titleText == null) {
    		title.setText(R.string.channel_manager);
    	} else {
    		title.setText(titleText);
    	}
    	Button cancel = (Button)getActivity().findViewById(R.id.left_button);
    	cancel.setText(R.string.cancel);
    	cancel.setTextColor(Color.WHITE);
    	cancel.setVisibility(View.VISIBLE);
    	// Cancel drops any unsaved edits by replacing this fragment with the channel list.
    	cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ChannelManageFragment channelManageFragment = ChannelManageFragment.newInstance(0);
		  		FragmentManager fm = getFragmentManager();
		        FragmentTransaction ft = fm.beginTransaction();
		        ft.replace(R.id.device_list_frage, channelManageFragment);
				ft.commit();
			}
		});
    	Button save = (Button) getActivity().findViewById(R.id.right_button);
    	save.setText(R.string.save);
    	save.setTextColor(Color.WHITE);
    	save.setVisibility(View.VISIBLE);
    	save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// High-version devices are saved as JSON through the Encode config; other devices
				// take the binary path further down, which first checks the encode-power budget.
				if(mIsHighVersion){
					// The name must be non-blank, pass UIUtility.stringFilter and fit 32 bytes in
					// GBK; an UnsupportedEncodingException is only logged and the save continues.
					if(mNameText.getText().toString() != null && mNameText.getText().toString().trim().length() > 0){
						try {
							if (!UIUtility.stringFilter(mNameText.getText().toString())) {
								mNameText.setError(getActivity().getString(R.string.alarm_name_invalid));
								return;
							}
							// GBK takes two bytes per Chinese character and one per ASCII
							// character, so 16 Chinese characters (32 bytes) pass and 17 (34
							// bytes) are rejected.
							byte[] name = mNameText.getText().toString().trim().getBytes("gbk");
							if (name.length > 32) {
								mNameText.setError(getActivity().getString(R.string.channel_config_name_long));
								mNameText.requestFocus();
								return;
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}else{
						mNameText.setError(getActivity().getString(R.string.channel_config_name_null));
		        		mNameText.requestFocus();
		        		return;
					}
					//比特率为空的处理
					if(mBitRateText.getText().toString() != null && mBitRateText.getText().toString().trim().length() > 0){
						
					}else{
						mBitRateText.setError(getActivity().getString(R.string.channel_bit_rate_not_null));
						mBitRateText.requestFocus();
						return;
					}
					// Index of the chosen resolution label in RSNAME, which is the size code
					// GetImageBitRate and ResolutionTransform expect; it stays -1 when no label
					// matches.
					int imageSize = -1;
					int resolutionPos = mSpinnerResolution.getSelectedItemPosition();
					for(int i=0;i<RSNAME.length;i++){
						if(mResolutionList.get(resolutionPos).equals(RSNAME[i])){
							imageSize = i;
							break;
						}
					}
					// A stored interval of 255 leaves the interval at 0, which GetImageBitRate
					// raises to 1; otherwise it is twice the chosen frame rate, so 25 fps gives
					// 50.
					int IFrameInterval = 0;
					if(mClassEncodeOption[0].IFrameInterval != 255){
						IFrameInterval = mFrameList.get(mSpinnerFrameRate.getSelectedItemPosition()) * 2;
					}
					int[] minMax = GetImageBitRate(imageSize,mFrameList.get(mSpinnerFrameRate.getSelectedItemPosition()),IFrameInterval,m_nVideoStandard);
					// A computed minimum of 0 or less is shown and checked as 1, so the accepted
					// range is never below 1.
					int minRate = 1;
					if(minMax[0] > 0){
						minRate = minMax[0];
					}
					int maxRate = minMax[1];
					String rateMessage = getActivity().getString(R.string.channel_bit_rate_area)+" "+minRate+"~"+maxRate;
					int rate;
					try{
						// A non-numeric entry throws here and shows the same range message as an
						// out-of-range value, e.g. "… 192~1088".
						rate = Integer.parseInt(mBitRateText.getText().toString());
						if(rate < minRate || rate > maxRate){
							new AlertDialog.Builder(getActivity())
							.setTitle(R.string.dahua)
							.setMessage(rateMessage)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm, null)
							.show();
							return;
						}
					}catch(Exception e){
						new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dahua)
						.setMessage(rateMessage)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, null)
						.show();
						e.printStackTrace();
						return;
					}
					
					try {
						// Edits go into the first MainFormat-independent ExtraFormat entry of the
						// stored document; a missing key or array raises JSONException, which
						// shows the failure dialog and leaves the editor.
						JSONObject encode = mJson.getJSONObject("Encode");
						encode.put("Name",mNameText.getText().toString());
						JSONArray ExtraEncodeList = encode.getJSONArray("ExtraFormat");
						JSONObject extraEncode = (JSONObject) ExtraEncodeList.opt(0);
						extraEncode.put("AudioEn", mAudio.isChecked()?1:0);
						extraEncode.put("VideoEn", mVideo.isChecked()?1:0);
						JSONObject extraEncodeVideo = extraEncode.getJSONObject("Video");
						int encodeResolutionPos = mSpinnerResolution.getSelectedItemPosition();
						for(int i=0;i<RSNAME.length;i++){
							if(mResolutionList.get(encodeResolutionPos).equals(RSNAME[i])){
								// Width and height come from the RSNAME index and the video
								// standard; if no label matches, the old size stays in the
								// document.
								int[] widthHeight = ResolutionTransform.GetWidthHeight(i, m_nVideoStandard);
								int width = widthHeight[0];
								int height = widthHeight[1];
								extraEncodeVideo.put("Width", width);
								extraEncodeVideo.put("Height", height);
								break;
							}
						}
						extraEncodeVideo.put("FPS", mFrameList.get(mSpinnerFrameRate.getSelectedItemPosition()));
						// Spinner position 0 is written as CBR and any other as VBR, matching how
						// the load path turns CBR into 0 and VBR into 1.
						extraEncodeVideo.put("BitRateControl", mSpinnerBitRateType.getSelectedItemPosition()==0?"CBR":"VBR");
						extraEncodeVideo.put("Quality", mSpinnerImgQuality.getSelectedItemPosition()+1);
						extraEncodeVideo.put("BitRate",  Integer.parseInt(mBitRateText.getText().toString()));
						// A GOP of 255 is left as the device sent it; otherwise it becomes twice
						// the chosen frame rate, as in the range check above.
						if(extraEncodeVideo.getInt("GOP")!= 255){
							extraEncodeVideo.put("GOP", mFrameList.get(mSpinnerFrameRate.getSelectedItemPosition()) * 2);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						showMyDialog(R.string.channel_config_getfailed);
						return;
					}
					// The document is serialized on the UI thread so the worker sends a fixed byte
					// array even if later edits change mJson.
					final String jsonText = mJson.toString();
					try {
						final byte[] data = jsonText.getBytes("utf-8");
						mProgressDialog = ProgressDialog.show(getActivity(),getActivity().getString(R.string.wait),getActivity().getString(R.string.channel_config_connection));
	                    mProgressDialog.setCancelable(false);
	                    new Thread(){
	                        public void run() {
	                        	// The name is written into the shared array before sending, so the
	                        	// array holds it even when the device rejects the save.
	                        	mChannelNames[mPosition]=mNameText.getText().toString();
	                        	AV_IN_Config inParam = new AV_IN_Config();
	                            AV_OUT_Config outParam = new AV_OUT_Config();
	                            inParam.type = E_ConfigType.CHANNEL_NAME;
	                            inParam.value = mChannelNames;
	                            // Channel names and the encode config are two separate requests;
	                            // both run even if the first fails, and only both succeeding
	                            // counts as success.
	                            boolean setName = AVNetSDK.AV_SetDeviceConfig(mDevice, inParam, outParam);
	                            AV_IN_NewConfig videoInParam = new AV_IN_NewConfig();
	                            AV_OUT_NewConfig videoOutParam = new AV_OUT_NewConfig();
	                            videoInParam.nChannelID = mPosition;
	                            videoInParam.strCfgName = "Encode";
	                            videoInParam.setBuffer = data;
	                            // Sent for channel mPosition, the same channel whose document was
	                            // loaded into mJson.
	                            boolean setVideo = AVNetSDK.AV_SetNewDeviceConfig(mDevice, videoInParam, videoOutParam);
	                            final boolean config = (setName && setVideo);
	                            
	                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
	                                mProgressDialog.dismiss();
	                            }
	                            // The result dialog is posted because AlertDialog must be built on
	                            // the UI thread; the editor stays open after either result.
	                            mHandler.post(new Runnable(){
		                                public void run() {
		                                    if (config) {
		                                        new AlertDialog.Builder(getActivity())
		                                        .setTitle(R.string.dahua)
		                                        .setMessage(R.string.channel_config_success)
		                                        .setCancelable(false)
		                                        .setPositiveButton(R.string.confirm, null)
		                                        .show();
		                                    } else {
		                                        new AlertDialog.Builder(getActivity())
		                                        .setTitle(R.string.dahua)
		                                        .setMessage(R.string.channel_config_failed)
		                                        .setCancelable(false)
		                                        .setPositiveButton(R.string.confirm, null)
		                                        .show();
		                                    }
		                                }
		                            });
	                            }
	                    }.start();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}else{
					//先验证 在保存
			    	if(ValidForInput()){
			    		//保存数据
			    		if(mNameText.getText().toString() != null && mNameText.getText().toString().trim().length() > 0){
							try {
								if (!UIUtility.stringFilter(mNameText.getText().toString())) {
									mNameText.setError(getActivity().getString(R.string.alarm_name_invalid));
									return;
								}
								byte[] name = mNameText.getText().toString().trim().getBytes("gbk");
								if (name.length > 32) {
									mNameText.setError(getActivity().getString(R.string.channel_config_name_long));
									mNameText.requestFocus();
									return;
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
			    		}else{
			    			mNameText.setError(getActivity().getString(R.string.channel_config_name_null));
			        		mNameText.requestFocus();
			        		return;
			    		}
			    		//比特率为空的处理
			    		if(mBitRateText.getText().toString() != null && mBitRateText.getText().toString().trim().length() > 0){
			    			
			    		}else{
			    			mBitRateText.setError(getActivity().getString(R.string.channel_bit_rate_not_null));
			    			mBitRateText.requestFocus();
			        		return;
			    		}
			    		// The entry is updated from the form before the bit-rate check because the
			    		// range depends on the new size, frames and interval; a rejected rate
			    		// returns with these fields already changed in memory.
			    		mClassEncodeOption[mPosition].AudioEnable = (byte) (mAudio.isChecked()?1:0);
						mClassEncodeOption[mPosition].VideoEnable = (byte) (mVideo.isChecked()?1:0);
						int resolutionPos = mSpinnerResolution.getSelectedItemPosition();
						for(int i=0;i<RSNAME.length;i++){
							if(mResolutionList.get(resolutionPos).equals(RSNAME[i])){
								mClassEncodeOption[mPosition].ImageSize = (byte) i;
								break;
							}
						}
						// Frames stores the chosen frame-rate value itself, not its spinner
						// position.
						mClassEncodeOption[mPosition].Frames = mFrameList.get(mSpinnerFrameRate.getSelectedItemPosition()).byteValue();
						mClassEncodeOption[mPosition].BitRateControl = (byte) mSpinnerBitRateType.getSelectedItemPosition();
						mClassEncodeOption[mPosition].ImgQlty = (byte) (mSpinnerImgQuality.getSelectedItemPosition()+1);
						// Interval 255 is kept as is; any other value becomes twice the new frame
						// count, e.g. 12 frames gives 24.
						if(mClassEncodeOption[mPosition].IFrameInterval != 255){
							mClassEncodeOption[mPosition].IFrameInterval = mClassEncodeOption[mPosition].Frames * 2;
						}
						// Same range as the high-version path, but taken from the entry just
						// updated rather than from the spinners.
						int[] minMax = GetImageBitRate(mClassEncodeOption[mPosition].ImageSize,mClassEncodeOption[mPosition].Frames,mClassEncodeOption[mPosition].IFrameInterval,m_nVideoStandard);
						int minRate = 1;
						if(minMax[0] > 0){
							minRate = minMax[0];
						}
						int maxRate = minMax[1];
						String rateMessage = getActivity().getString(R.string.channel_bit_rate_area)+" "+minRate+"~"+maxRate;
						int rate;
						try{
							rate = Integer.parseInt(mBitRateText.getText().toString());
							if(rate < minRate || rate > maxRate){
								new AlertDialog.Builder(getActivity())
								.setTitle(R.string.dahua)
								.setMessage(rateMessage)
								.setCancelable(false)
								.setPositiveButton(R.string.confirm, null)
								.show();
								return;
							}
						}catch(Exception e){
							new AlertDialog.Builder(getActivity())
							.setTitle(R.string.dahua)
							.setMessage(rateMessage)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm, null)
							.show();
							e.printStackTrace();
							return;
						}
						// Stored only after the range check passes.
						mClassEncodeOption[mPosition].usBitRate = Integer.parseInt(mBitRateText.getText().toString());
						mProgressDialog = ProgressDialog.show(getActivity(),getActivity().getString(R.string.wait),getActivity().getString(R.string.channel_config_connection));
						 mProgressDialog.setCancelable(false);
						
						new Thread(){
	                        public void run() {
							mChannelNames[mPosition]=mNameText.getText().toString();
							AV_IN_Config inParam = new AV_IN_Config();
	                            AV_OUT_Config outParam = new AV_OUT_Config();
	                            inParam.type = E_ConfigType.CHANNEL_NAME;
	                            inParam.value = mChannelNames;
	                            boolean setName = AVNetSDK.AV_SetDeviceConfig(mDevice, inParam, outParam);
	                            AV_IN_Config VideoInParam = new AV_IN_Config();
	                            AV_OUT_Config VideoOutParam = new AV_OUT_Config();
	                            VideoInParam.type = E_ConfigType.NORMAL_CFG;
	                            VideoInParam.nNormalCfgType = 127;
	                            VideoInParam.nNormalCfgSubType = 0;
	                            // Writes this channel's entry back into the raw buffer so the
	                            // whole config read in initData can be sent unchanged except for
	                            // this channel.
	                            NativeProtocolHelper.setAssiOption(mVideoData, mClassEncodeOption, mPosition);
	                            VideoInParam.setBuffer = mVideoData;
	                            boolean setVideo = AVNetSDK.AV_SetDeviceConfig(mDevice, VideoInParam, VideoOutParam);
	                            final boolean config = (setName && setVideo);
	                            
	                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
	                                mProgressDialog.dismiss();
	                            }
	                            mHandler.post(new Runnable(){
		                                public void run() {
		                                    if (config) {
		                                        new AlertDialog.Builder(getActivity())
		                                        .setTitle(R.string.dahua)
		                                        .setMessage(R.string.channel_config_success)
		                                        .setCancelable(false)
		                                        .setPositiveButton(R.string.confirm, null)
		                                        .show();
		                                    } else {
		                                        new AlertDialog.Builder(getActivity())
		                                        .setTitle(R.string.dahua)
		                                        .setMessage(R.string.channel_config_failed)
		                                        .setCancelable(false)
		                                        .setPositiveButton(R.string.confirm, null)
		                                        .show();
		                                    }
		                                }
		                            });
	                            }
						}.start();
			    	}else{
			    		// Shown when ValidForInput finds the new settings exceed the device's
			    		// encode budget; nothing is sent.
			    		new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dahua)
                        .setMessage(R.string.channel_config_failed)
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
			    	}
				}
			}
    	});
        mNameText = (EditText) view.findViewById(R.id.channel_config_name);
        mVideo = (CheckBox) view.findViewById(R.id.channel_video);
        // Unchecking video clears and disables audio; checking it again restores the audio flag
        // stored for the channel, entry 0 on high-version devices.
        mVideo.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try{
					if(!isChecked){
						mAudio.setChecked(false);
						mAudio.setEnabled(false);
					}else{
						mAudio.setEnabled(true);
						boolean checked = false;
						if(mIsHighVersion){
							// Any exception, such as the entries not being loaded yet, is logged
							// and leaves the audio box as already set.
							checked =  (mClassEncodeOption[0].AudioEnable != 0);
						}else{
							checked = (mClassEncodeOption[mPosition].AudioEnable != 0);
						}
						mAudio.setChecked(checked);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
        });
        mAudio = (CheckBox) view.findViewById(R.id.channel_audio);
        mSpinnerChannel = (Spinner) view.findViewById(R.id.spinner_channel);
        mChannelAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mChannelList);
        mChannelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerChannel.setAdapter(mChannelAdapter);
        // A channel switch re-reads device data on a worker thread before insertView redraws the
        // form for the new channel.
        mSpinnerChannel.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
                if (mIsFirst) {
                    mIsFirst = false;
                } else {
                	// High-version devices keep a single encode entry at index 0. Each channel
                	// switch re-reads that channel's Encode document and overwrites the entry.
                	// The device is asked on a worker thread behind the progress dialog, and the
                	// channel is shown once its answers are in.
                	mProgressDialog = ProgressDialog.show(getActivity(),getString(R.string.wait),getString(R.string.channel_config_get));
                	mProgressDialog.setCancelable(false);
                	new Thread(){
                	public void run() {
                	if(mIsHighVersion){
                		if(mbEncodeCap == 2){
                        	int channelId = position;
                        	AV_IN_Config supportInParam = new AV_IN_Config();
                            AV_OUT_Config supportOutParam = new AV_OUT_Config();
                            supportInParam.type = E_ConfigType.MEDIA_CAPABILITY;
                            CFG_MediaAbility meidaAblity = new CFG_MediaAbility();
                            meidaAblity.nInfoType = 0xD2;
                            // The channel number is one-based in the high byte with 2 in the low
                            // byte, so position 3 gives (4 << 8) | 2 = 0x402.
                            meidaAblity.nChannelID = (channelId + 1) << 8 | (0x2);
                            supportInParam.value = meidaAblity;
                            boolean bN5 = AVNetSDK.AV_GetDeviceConfig(mDevice, supportInParam, supportOutParam);
                            if(bN5){
                            	mN51Map = null;
                        		try {
                        			mN51Map = new HashMap<Integer, Integer>();
                        			String str = new String((byte[]) supportOutParam.value, "utf-8");
                        			// Reply lines containing ExtraResolution_1 are split at ':'
                        			// and '&' into size index and frame limit, so a line
                        			// "...ExtraResolution_1:3&25" maps 3 to 25.
                        			String[] ss = str.split("\r\n");
                    				for (int i = 0; i < ss.length; i++) {
                    					if (ss[i].indexOf("ExtraResolution_1") != -1) {
                    						int imageSize = Integer.parseInt(ss[i].split(":")[1].split("&")[0]);
                    						int frame = Integer.parseInt(ss[i].split(":")[1].split("&")[1]);
                    						mN51Map.put(imageSize, frame);
                    					}
                    				}
                				} catch (Exception e) {
                                    // On a parse error the map becomes null, which insertView
                                    // treats as no restriction when encode cap is 2.
                                    mN51Map = null;
                                    e.printStackTrace();
                                }
                            }
                        }
                		// Replaces mJson with this channel's Encode document; a failed request or
                		// bad JSON shows the failure dialog, whose confirm leaves the editor.
                		AV_IN_NewConfig jsonInParam = new AV_IN_NewConfig();
                        AV_OUT_NewConfig jsonOutParam = new AV_OUT_NewConfig();
                        jsonInParam.strCfgName = "Encode";
                        jsonInParam.nChannelID = position;
                        if (!AVNetSDK.AV_GetNewDeviceConfig(mDevice, jsonInParam, jsonOutParam)) {
                            showMyDialog(R.string.channel_config_getfailed);
                            return;
                        }
                        try {
                            String jsonData = new String(jsonOutParam.retBuffer, "utf-8");
                            mJson = new JSONObject(jsonData);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            showMyDialog(R.string.channel_config_getfailed);
                            return;
                        } catch (JSONException e) {
							e.printStackTrace();
							showMyDialog(R.string.channel_config_getfailed);
							return;
						}
                        if (mJson != null) {
                            try {
								// Entry 0 is refilled from the first MainFormat and ExtraFormat
								// entries; IFrameInterval keeps the value read during initData.
								JSONObject encode = mJson.getJSONObject("Encode");
								 JSONArray mainEncodeList = encode.getJSONArray("MainFormat");
	                            JSONObject mainVideo = ((JSONObject) mainEncodeList.opt(0)).getJSONObject("Video");
	                            mClassEncodeOption[0].mainFrames = (byte) mainVideo.getInt("FPS");
	                            mClassEncodeOption[0].mainImageSize = (byte) ResolutionTransform.getImageSize(mainVideo.getInt("Width"),mainVideo.getInt("Height"));
	                            
	                            JSONArray ExtraEncodeList = encode.getJSONArray("ExtraFormat");
	                            JSONObject extraEncode = (JSONObject) ExtraEncodeList.opt(0);
	                            mClassEncodeOption[0].AudioEnable = (byte) extraEncode.getInt("AudioEn");
	                            mClassEncodeOption[0].VideoEnable = (byte) extraEncode.getInt("VideoEn");
	                            JSONObject extraEncodeVideo = extraEncode.getJSONObject("Video");
								mClassEncodeOption[0].ImageSize = (byte) ResolutionTransform.getImageSize(extraEncodeVideo.getInt("Width"),extraEncodeVideo.getInt("Height"));
								if(extraEncodeVideo.getString("BitRateControl").equals("CBR")){
									mClassEncodeOption[0].BitRateControl = 0;
								}else if(extraEncodeVideo.getString("BitRateControl").equals("VBR")){
									mClassEncodeOption[0].BitRateControl = 1;
								}
								mClassEncodeOption[0].usBitRate = extraEncodeVideo.getInt("BitRate");
								mClassEncodeOption[0].Frames = (byte) extraEncodeVideo.getInt("FPS");
								mClassEncodeOption[0].ImgQlty = (byte)extraEncodeVideo.getInt("Quality");
							} catch (Exception e) {
								e.printStackTrace();
								showMyDialog(R.string.channel_config_getfailed);
								return;
							}
                        }
                	}else{
                		// On low-version N5 and N51 devices the size-to-frames map is channel
                		// specific and re-read on each switch; a failed request aborts the switch.
                		if(mDeviceType.equals(N51) || mDeviceType.equals(N5)){
                			int channelId = position;
                    		AV_IN_Config supportInParam = new AV_IN_Config();
                            AV_OUT_Config supportOutParam = new AV_OUT_Config();
                            supportInParam.type = E_ConfigType.MEDIA_CAPABILITY;
                            CFG_MediaAbility meidaAblity = new CFG_MediaAbility();
                            meidaAblity.nInfoType = 0xD2;
                            meidaAblity.nChannelID = (channelId + 1) << 8 | (0x2);
                            supportInParam.value = meidaAblity;
                            if (!AVNetSDK.AV_GetDeviceConfig(mDevice, supportInParam, supportOutParam)) {
                                showMyDialog(R.string.channel_config_getfailed);
                                return;
                            }
                            // The new map is filled as lines are parsed, so a parse error keeps
                            // the pairs read before it.
                            mN51Map = null;
                    		try {
                    			mN51Map = new HashMap<Integer, Integer>();
                    			String str = new String((byte[]) supportOutParam.value, "utf-8");
                    			String[] ss = str.split("\r\n");
                				for (int i = 0; i < ss.length; i++) {
                					if (ss[i].indexOf("ExtraResolution_1") != -1) {
                						int imageSize = Integer.parseInt(ss[i].split(":")[1].split("&")[0]);
                						int frame = Integer.parseInt(ss[i].split(":")[1].split("&")[1]);
                						mN51Map.put(imageSize, frame);
                					}
                				}
            				} catch (Exception e) {
                                e.printStackTrace();
                            }
                		}
                	}
                	// All view updates and the mPosition change happen here, on the UI thread,
                	// after the worker has finished its requests.
                	mHandler.post(new Runnable(){
                	public void run() {
                	mPosition = position;
            		insertView(position);
                    mInputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    mProgressDialog.dismiss();
                	}
                	});
                	}
                	}.start();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpinnerResolution = (Spinner) view.findViewById(R.id.spinner_resolution);
        mResolutionAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mResolutionList);
        mResolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerResolution.setAdapter(mResolutionAdapter);
        // 分辨率切换的时候重新设置帧率
        mSpinnerResolution.setOnItemSelectedListener(new OnItemSelectedListener() {
            // Changing the sub-stream resolution rebuilds the frame-rate list for that size; the
            // list shown is then notified to the adapter.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// Drops the initial callback, as mIsFirst does for the channel spinner.
            	if(mResolutionFirst){
            		mResolutionFirst = false;
            	}else{
            		if(mDevice != null){
            			 //判断如果是N51 或者N5则分辨率和帧率联动
                    	if(mDeviceType.equals(N51)||mDeviceType.equals(N5)){
                    		// Finds the RSNAME index of the chosen label to look up its frame
                    		// limit in mN51Map.
                    		for (int i = 0; i < RSNAME.length; i++) {
    							if (mResolutionList.get(position).equals(RSNAME[i])) {
    								// High-version devices keep one entry at index 0; low-version
    								// devices use the entry of the current channel.
    								int entry = mIsHighVersion ? 0 : mPosition;
    								//8路或者16路N51
    								if (mDeviceType.equals(N51) && (mOutLoginParam.nChannelCount ==8||mOutLoginParam.nChannelCount==16) &&mClassEncodeOption[entry].mainImageSize>=0&&mClassEncodeOption[entry].mainImageSize<=2) {
    									// On 8- or 16-channel N51 devices whose main stream size
    									// index is 0 to 2, the limit is also capped by the main
    									// stream frames: map 25 and main 15 gives 1..15.
    									mFrameList.clear();
    									int imageSize = i;
    									int frames = mN51Map.get(imageSize);
    									if(frames>mClassEncodeOption[entry].mainFrames){
    										frames=mClassEncodeOption[entry].mainFrames;
    									}
    									for (int j = 0; j < frames; j++) {
    										mFrameList.add(j + 1);
    									}
    								} else {
    									// Other N5/N51 cases offer 1 up to the map's limit for
    									// this size.
    									mFrameList.clear();
    									int imageSize = i;
    									int frames = mN51Map.get(imageSize);
    									for (int j=0; j< frames; j++) {
    										mFrameList.add(j + 1);
    									}
    								}
    								mFrameRateAdapter.notifyDataSetChanged();
    								return;
    							}
    						}
                    		return;
                    	} else if(mDeviceType.equals(IPC)) {
                    		// IPC limits come from the capture entry for this size; when the
                    		// standard is 0 the limit is capped at 25, and an unmatched size
                    		// leaves an empty list.
                    		if ( mPreCapture!= null && mPreCapture.length > 0 ) {
                                int frames = 0;
                                // The frames are those the capture allows at the chosen resolution.
                                int imageSize = Arrays.asList(RSNAME).indexOf(mResolutionList.get(position));
                                for( int i = 0; i < mPreCapture.length; i++ ) {
                                    if( mPreCapture[i].iCifCaps == imageSize ) {
                                        frames = mPreCapture[i].iFrameCaps;
                                    }
                                }
                                mFrameList.clear();
                                if( m_nVideoStandard == 0 && frames > 25) {
                                	frames = 25;
                                }
                                for( int j = 0; j < frames; j++ ) {
                                	mFrameList.add(j + 1 );
                                }
                                mFrameRateAdapter.notifyDataSetChanged();
                                return;
                    		}
                    		// Without capture caps, an IPC on protocol 5 or later with low-version
                    		// config falls back to the encode-power calculation.
                    		if ( mOutLoginParam.nProtocolVersion >= 5 && !mIsHighVersion) {
                    			getFrame(null);
                    			return;
                    		}
                    	} else {
                    		// Other device types recompute from the power budget only on protocol
                    		// 5 or later and low-version config; otherwise the list is left as it
                    		// was.
                    		if( mOutLoginParam.nProtocolVersion >= 5 && !mIsHighVersion) {
            					getFrame(null);
            					return;
                    		}
                    	}
            		}else{
            			return;
            		}
            	}
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpinnerFrameRate = (Spinner) view.findViewById(R.id.spinner_frame_rate);
        mFrameRateAdapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, mFrameList);
        mFrameRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerFrameRate.setAdapter(mFrameRateAdapter);
        mBitRateText = (EditText) view.findViewById(R.id.channel_bit_rate);
        mSpinnerBitRateType = (Spinner) view.findViewById(R.id.spinner_bit_rate_type);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.channel_bit_rate_type, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerBitRateType.setAdapter(adapter);
        // Position 0 is CBR (see the save path), where image quality does not apply, so its row is
        // hidden; VBR shows it.
        mSpinnerBitRateType.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(position==0){
					mImgQualityRow.setVisibility(View.GONE);
				}else{
					mImgQualityRow.setVisibility(View.VISIBLE);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        mSpinnerImgQuality = (Spinner) view.findViewById(R.id.spinner_ime_quality);
        ArrayAdapter<CharSequence> adapterQuality = ArrayAdapter.createFromResource(getActivity(),
                R.array.channel_img_quality, android.R.layout.simple_spinner_item);
        adapterQuality.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerImgQuality.setAdapter(adapterQuality);
    }

    /**
     * Callable from any thread since it posts to mHandler; every caller returns after it, and
     * confirming leaves the editor for the channel list.
     */
    private void showMyDialog(final int resId) {
        mHandler.post(new Runnable() {
            public void run() {
                new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dahua)
                .setMessage(resId)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog may still be showing from the step that failed, so
                        // it is closed before navigating.
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        ChannelManageFragment channelManageFragment = ChannelManageFragment.newInstance(0);
        		  		FragmentManager fm = getFragmentManager();
        		        FragmentTransaction ft = fm.beginTransaction();
        		        ft.replace(R.id.device_list_frage, channelManageFragment);
        				ft.commit();
                    }
                }).show();
            }
        });
    }

    /**
     * Runs on the worker thread started in onCreateView; each step must succeed in order, and any
     * failure shows the failure dialog and stops, leaving the form with its placeholders.
     */
    private void initData() {
    	// 获取设备基础信息
    			String sql = "SELECT ip,port,username,password FROM devices WHERE id = " + mDeviceId;
    		    // The id is numeric, so it is put straight into the query; if several rows
    		    // matched, the last one's values are used.
    		    Cursor cursor = mDataBase.rawQuery(sql, null);
    		    AV_IN_Login inLoginParm = null;
    		    mOutLoginParam = null;
    		    while (cursor.moveToNext()) {
    		    	inLoginParm = new AV_IN_Login();
    		        mOutLoginParam = new AV_OUT_Login();
    		        inLoginParm.strDevIP = cursor.getString(0);
    		        inLoginParm.nDevPort = cursor.getInt(1);
    		        inLoginParm.strUsername = cursor.getString(2);
    		        inLoginParm.strPassword = cursor.getString(3);
    		        inLoginParm.nSpecCap = 0;
    		    }
    		    cursor.close();
    		    
    			// 尝试连接
        mDevice = AVNetSDK.AV_Login(inLoginParm, mOutLoginParam);
        // Login errors are shown with the SDK's own message; devices rejected by
        // UIUtility.filtrateDevice get a separate message.
        if (mDevice == null) {
              showMyDialog(mHelper.getMsg(mOutLoginParam.emErrorCode));
        } else if(UIUtility.filtrateDevice(mDevice)) {
        	showMyDialog(R.string.not_support_device);
        } else {
        	// 获取设备通道名称
        	AV_IN_Config inParam = new AV_IN_Config();
            AV_OUT_Config outParam = new AV_OUT_Config();
            inParam.type = E_ConfigType.CHANNEL_NAME;
            // Channel names set both the local channel table and the channel count used to size
            // the option array and the channel list.
            boolean bGet = AVNetSDK.AV_GetDeviceConfig(mDevice, inParam, outParam);
            if (bGet) {
            	 //存储通道数到数据库
                mChannelNames = (String[]) outParam.value;
                // Keeps the local channels table in step with the device before anything else is
                // read.
                updateLocalName(mChannelNames,mDeviceId);
            } else {
                showMyDialog(R.string.channel_config_getfailed);
                return;
            }
            
            //判断版本号
            AV_IN_SysInfo vInParam = new AV_IN_SysInfo();
            AV_OUT_SysInfo vOutParam = new AV_OUT_SysInfo();
            vInParam.nType = 26;
            // The reply's val is a Boolean that selects the JSON (high-version) or binary
            // (low-version) config path for the rest of this fragment.
            boolean bVersion = AVNetSDK.AV_QuerrySystemInfo(mDevice, vInParam, vOutParam);
            ClassEncodeOption encodeOption = null;
            if(bVersion){
            	mIsHighVersion = (Boolean)vOutParam.val;
            	if(mIsHighVersion){
                    AV_IN_NewConfig jsonInParam = new AV_IN_NewConfig();
	                AV_OUT_NewConfig jsonOutParam = new AV_OUT_NewConfig();
	                jsonInParam.strCfgName = "Encode";
	                jsonInParam.nChannelID = 0;
	                // Channel 0 is read first because insertView(0) shows that channel after
	                // loading.
	                boolean jsonGet = AVNetSDK.AV_GetNewDeviceConfig(mDevice, jsonInParam, jsonOutParam);
	                if (!jsonGet) {
	                    showMyDialog(R.string.channel_config_getfailed);
	                    return;
	                }
	                try {
	                    String jsonData = new String(jsonOutParam.retBuffer, "utf-8");
	                    mJson = new JSONObject(jsonData);
	                    if (mJson == null) {
	                    	showMyDialog(R.string.channel_config_getfailed);
	                        return;
	                    }else{
	                    	encodeOption = new ClassEncodeOption();
	                    }
	                } catch (UnsupportedEncodingException e) {
	                    e.printStackTrace();
	                    showMyDialog(R.string.channel_config_getfailed);
	                    return;
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                    showMyDialog(R.string.channel_config_getfailed);
	                    return;
	                }
	                // Fills a new option entry from the first MainFormat video and the first
	                // ExtraFormat entry; unlike a channel switch this also copies GOP into
	                // IFrameInterval.
	                try {
						JSONObject encode = mJson.getJSONObject("Encode");
						 JSONArray mainEncodeList = encode.getJSONArray("MainFormat");
		                 JSONObject mainVideo = ((JSONObject) mainEncodeList.opt(0)).getJSONObject("Video");
		                 encodeOption.mainFrames = (byte) mainVideo.getInt("FPS");
		                 encodeOption.mainImageSize = (byte) ResolutionTransform.getImageSize(mainVideo.getInt("Width"),mainVideo.getInt("Height"));
		                 
		                 JSONArray ExtraEncodeList = encode.getJSONArray("ExtraFormat");
		                 JSONObject extraEncode = (JSONObject) ExtraEncodeList.opt(0);
		                 encodeOption.AudioEnable = (byte) extraEncode.getInt("AudioEn");
		                 encodeOption.VideoEnable = (byte) extraEncode.getInt("VideoEn");
		                 JSONObject extraEncodeVideo = extraEncode.getJSONObject("Video");
		                 encodeOption.ImageSize = (byte) ResolutionTransform.getImageSize(extraEncodeVideo.getInt("Width"),extraEncodeVideo.getInt("Height"));
		                 if(extraEncodeVideo.getString("BitRateControl").equals("CBR")){
		                 	encodeOption.BitRateControl = 0;
		                 }else if(extraEncodeVideo.getString("BitRateControl").equals("VBR")){
		                 	encodeOption.BitRateControl = 1;
		                 }
		                 encodeOption.usBitRate = extraEncodeVideo.getInt("BitRate");
		                 encodeOption.Frames = (byte) extraEncodeVideo.getInt("FPS");
		                 encodeOption.ImgQlty = (byte)extraEncodeVideo.getInt("Quality");
		                 encodeOption.IFrameInterval = (byte) extraEncodeVideo.getInt("GOP");
					} catch (Exception e) {
						e.printStackTrace();
		                showMyDialog(R.string.channel_config_getfailed);
						return;
					} 
            	}
            }else{
            	showMyDialog(R.string.channel_config_getfailed);
            	return;
            }
            
            //获取预览采集能力
            AV_IN_SysInfo CaptureInParam = new AV_IN_SysInfo();
            AV_OUT_SysInfo CaptureOutParam = new AV_OUT_SysInfo();
            // Capture capabilities are kept for IPC devices and for getFrame's encode cap 4 case.
            CaptureInParam.nType = 0X20;
            if(!AVNetSDK.AV_QuerrySystemInfo(mDevice, CaptureInParam, CaptureOutParam)){
            	showMyDialog(R.string.channel_config_getfailed);
                return;
            }else{
            	 mPreCapture = (ClassPrevideoCapture[]) CaptureOutParam.val;
            }
            
            //获取能力位集
            AV_IN_SysInfo encodeInParam = new AV_IN_SysInfo();
            AV_OUT_SysInfo encodeOutParam = new AV_OUT_SysInfo();
            // The returned Integer selects the branch used by getFrame, ValidForInput and
            // insertView.
            encodeInParam.nType = 4;
            if(!AVNetSDK.AV_QuerrySystemInfo(mDevice, encodeInParam, encodeOutParam)){
            	showMyDialog(R.string.channel_config_getfailed);
                return;
            }else{
            	mbEncodeCap = (Integer)encodeOutParam.val;
            }
            
            // On protocol 5 or later the list holds consecutive rates, 1..30 for standard 1 or the
            // 1..25 placeholder otherwise.
            if(mOutLoginParam.nProtocolVersion >= 5 ){
            	m_nVideoStandard = mOutLoginParam.nVideoStandard;
            	if ( 1 == m_nVideoStandard ) {
    				mFrameList.clear();
                    for (int i = 0; i < 30; i++) {
                        mFrameList.add(i + 1);
                    }
    			}
            } else {
            	// Older protocols use fixed rate steps, the same values GetFramePerSec maps the
            	// indices 0..5 (standard 0) or 0..6 (standard 1) to.
            	m_nVideoStandard = mOutLoginParam.nVideoStandard;
        		if (  m_nVideoStandard == 0 ) {
        			mFrameList.clear();
        			mFrameList.add(0, 1);
        			mFrameList.add(1, 2);
        			mFrameList.add(2, 3);
        			mFrameList.add(3, 6);
        			mFrameList.add(4, 12);
        			mFrameList.add(5, 25);
        		} else if( 1 == m_nVideoStandard) {
					mFrameList.clear();
            		mFrameList.add(0, 1);
            		mFrameList.add(1, 2);
            		mFrameList.add(2, 4);
            		mFrameList.add(3, 7);
            		mFrameList.add(4, 15);
            		mFrameList.add(5, 20);
            		mFrameList.add(6, 30);
				}
            }
            // The list was changed on this worker thread, so the adapter is notified on the UI
            // thread.
            mHandler.post(new Runnable(){
                public void run() {
                	mFrameRateAdapter.notifyDataSetChanged();
                }
            });
            
          //----N51或者N5 获取分辨率和帧率的联动数据
            AV_IN_Config supportInParam = new AV_IN_Config();
            AV_OUT_Config supportOutParam = new AV_OUT_Config();
            // Set here because the later steps and every listener compare it with N5, N51 and IPC.
            mDeviceType = mOutLoginParam.strDeviceType;
            supportInParam.type = E_ConfigType.MEDIA_CAPABILITY;
            CFG_MediaAbility meidaAblity = new CFG_MediaAbility();
            meidaAblity.nInfoType = 0xD2;
            // Asks for channel 1's size-to-frames data: (1 << 8) | 2 = 0x102.
            meidaAblity.nChannelID = (1) << 8 | (0x2);
            supportInParam.value = meidaAblity;
			if (AVNetSDK.AV_GetDeviceConfig(mDevice, supportInParam, supportOutParam)) {
				mN51Map = null;
				try {
					mN51Map = new HashMap<Integer, Integer>();
					String str = new String((byte[])supportOutParam.value,"utf-8");
				    String[] ss = str.split("\r\n");
				    for (int i = 0; i < ss.length; i++) {
				    	if (ss[i].indexOf("ExtraResolution_1") != -1) {
				    		 int imageSize = Integer.parseInt(ss[i].split(":")[1]
	                                    .split("&")[0]);
	                         int frame = Integer.parseInt(ss[i].split(":")[1]
	                                    .split("&")[1]);
	                            mN51Map.put(imageSize, frame);
	                      }
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	                // For N5 and N51 the map is required, so a parse error or failed request stops
	                // loading; other types continue without it.
	                if ((mDeviceType.equals(N51))
	                    || (mDeviceType.equals(N5))) {
	                	showMyDialog(R.string.channel_config_getfailed);
	                	return;
	                } else {
	                	mN51Map = null;
	                }
	            }
	        }else{
	        	if ((mDeviceType.equals(N51))
	                    || (mDeviceType.equals(N5))) {
	        		showMyDialog(R.string.channel_config_getfailed);
	        		return;
	        	}
			}
            
            // The same request and reply objects are reused for a second media-capability query on
            // channel 1.
            supportInParam.type = E_ConfigType.MEDIA_CAPABILITY;
            CFG_MediaAbility meidaAblity1 = new CFG_MediaAbility();
            meidaAblity1.nInfoType = 0xFFFFFFD2;
            meidaAblity1.nChannelID = 1;
            supportInParam.value = meidaAblity1;
            if (!AVNetSDK.AV_GetDeviceConfig(mDevice, supportInParam, supportOutParam)) {
                showMyDialog(R.string.channel_config_getfailed);
                return;
            }
            int[] CaptureSizeMask = new int[64];
            // getExtStream fills CaptureSizeMask, one sub-stream size mask per main-stream size
            // index, and returns stream capability bits.
            int main = NativeProtocolHelper.getExtStream((byte[]) supportOutParam.value, CaptureSizeMask);
            // Bit 0x02 must be set for sub-stream editing; otherwise the else branch logs and
            // fails.
            if ((main & 0x02) != 0) {
            	 boolean nMask = false;
            	 int i = 0; 
        		// At least one mask must allow some size; all zeros would leave insertView nothing
        		// to offer.
        		for(i = 0; i < CaptureSizeMask.length; i++) {
        			if (CaptureSizeMask[i] > 0) {  
        				nMask = true;
        				break;
        			}
        		}
        		if( !nMask ) {
        			showMyDialog(R.string.channel_config_getfailed);
                    return;
        		}
         
                // insertView reads ImageSizeMask_Assi by the channel's main-stream size index to
                // list allowed sub-stream sizes.
                devInfo.StreamCap = main;
                devInfo.ImageSizeMask_Assi = CaptureSizeMask;

                // 获取设备的编码能力
                AV_IN_Config dspInParam = new AV_IN_Config();
                AV_OUT_Config dspOutParam = new AV_OUT_Config();
                dspInParam.type = E_ConfigType.NORMAL_CFG;
                dspInParam.nNormalCfgType = 0x10;
                dspInParam.nNormalCfgSubType = 0x01;
                if (!AVNetSDK.AV_GetDeviceConfig(mDevice, dspInParam, dspOutParam)) {
                    showMyDialog(R.string.channel_config_getfailed);
                    return;
                }

                // The DSP limits feed getFrame and ValidForInput: MaxEncodePower is the budget and
                // MaxSupportChannel the size of each channel group.
                ClassDevDspCap dspCap = NativeProtocolHelper.getDevDspCap((byte[]) dspOutParam.value, 0);
                devInfo.MaxEncodePower = dspCap.MaxEncodePower;
                devInfo.MaxSupportChannel = dspCap.MaxSupportChannel;
                devInfo.ChannelMaxSetSync = dspCap.ChannelMaxSetSync;
                // High-version devices keep the single entry parsed from JSON; low-version devices
                // parse one entry per channel from the raw buffer.
                if(mIsHighVersion){
                	if(encodeOption != null){
                    	mClassEncodeOption = new ClassEncodeOption[1];
                    	mClassEncodeOption[0] = encodeOption;
                    }
                }else{
                	// 获取辅码流编码数据
                	AV_IN_Config videoInParam = new AV_IN_Config();
                    AV_OUT_Config videOutParam = new AV_OUT_Config();
                    videoInParam.type = E_ConfigType.NORMAL_CFG;
                    videoInParam.nNormalCfgType = 127;
                    videoInParam.nNormalCfgSubType = 0;
                    if (!AVNetSDK.AV_GetDeviceConfig(mDevice, videoInParam, videOutParam)) {
                        showMyDialog(R.string.channel_config_getfailed);
                        return;
                    }
                    mVideoData = (byte[]) videOutParam.value;
                    mClassEncodeOption = NativeProtocolHelper.getAssiOption(mVideoData, 0, mChannelNames.length);
                }
                // Labels are "<channel_id> 01", "<channel_id> 02" and so on, formatted with two
                // digits.
                mChannelList.clear();
                for(i = 0; i < mChannelNames.length; i++){
                	String s =  getActivity().getString(R.string.channel_id);
                	String channel = s+" "+String.format("%02d",(i + 1));
                	if(!mIsHighVersion){
                		// Low-version devices list at most 16 channels, so 32 names give 16
                		// entries.
                		if(i > 15){
                			break;
                		}
                	}
                	mChannelList.add(i,channel);
                }
                // View work must run on the UI thread after the lists are filled; the runnable
                // reads fields this thread has just set.
                mHandler.post(new Runnable() {
                    public void run() {
                        // The channel list changed on this worker thread.
                        mChannelAdapter.notifyDataSetChanged();
                        insertView(0);
                        // Generic low-version devices on protocol 5 or later recompute frame rates
                        // from the encode budget for channel 0's stored size.
                        if ( mOutLoginParam.nProtocolVersion >= 5 && !mIsHighVersion && !mDeviceType.equals(N51) && !mDeviceType.equals(N5) && !mDeviceType.equals(IPC)) {
                        	getFrame((int)mClassEncodeOption[0].ImageSize);
                        }
                    }
                });
                mProgressDialog.dismiss();
            } else {
            	Log.d("sql", "do not support assi");
                showMyDialog(R.string.channel_config_getfailed);
            }
      }
    } 

	/**
	 * Rebuilds mFrameList from the device's encode budget, choosing the rule by mbEncodeCap; cases
	 * other than 0, 1, 2 and 4 leave the list unchanged.
	 */
	private void getFrame(Integer imageSize) {
		int dwMaxEncodePower = devInfo.MaxEncodePower;
        int wMaxSupportChannel = devInfo.MaxSupportChannel;
         
        int temp = -1;
        // A null size means use the resolution spinner's current label; it stays -1 when no RSNAME
        // label matches.
        if( imageSize == null ) {
	        int resolutionPos = mSpinnerResolution
	                .getSelectedItemPosition();
	        for (int i = 0; i < RSNAME.length; i++) {
	            if (mResolutionList.get(resolutionPos).equals(RSNAME[i])) {
	                temp = i;
	                break;
	            }
	        }
        } else {
        	temp = imageSize;
        }
        
        switch (mbEncodeCap) {
            case 0:
            case 1:// IVCM_CAP_FORCE_SYNC, IVCM_CAP_FORCE_ASYNC
            {
                // Channels are budgeted in groups of MaxSupportChannel; with 4 per group, channel
                // 5 is in group 1, and a channel in a trailing partial group leaves the list
                // unchanged.
                int nIn = mPosition / wMaxSupportChannel;
                for (int i = 0; i < (mChannelNames.length) / wMaxSupportChannel; i++) {
                    if (i == nIn) {
	                    int dwCurEncodePower = 0;
	                    for (int j = 0; j < wMaxSupportChannel; j++) {
	                        byte byImageSize;
	                        byte byFramesPerSec;
	     
	                        // Every channel in the group counts its main stream, whatever its
	                        // video flag.
	                        byImageSize = mClassEncodeOption[i
	                                * wMaxSupportChannel + j].mainImageSize;
	                        byFramesPerSec = mClassEncodeOption[i
	                                * wMaxSupportChannel + j].mainFrames;
	                        dwCurEncodePower += 
	                            GetFramePerSec(byFramesPerSec)
	                                * ResolutionTransform.GetFenbianLv(
	                                        byImageSize, m_nVideoStandard);

	                        byImageSize = mClassEncodeOption[i
	                                * wMaxSupportChannel + j].ImageSize;
	                        byFramesPerSec = mClassEncodeOption[i
	                                * wMaxSupportChannel + j].Frames;
	                        // Sub-streams count only when video is enabled, and the current
	                        // channel is left out because its rate is what is being computed.
	                        if (mClassEncodeOption[i * wMaxSupportChannel + j].VideoEnable == (byte) 1
	                                && i * wMaxSupportChannel + j != mPosition) {
	                            dwCurEncodePower += 
	                            	GetFramePerSec(byFramesPerSec)
	                                        * ResolutionTransform.GetFenbianLv(
	                                                byImageSize, m_nVideoStandard);
	                        }
	                    }
	                    
	                    // The free budget divided by the per-frame cost of the candidate size
	                    // gives the rate: free 400 and cost 16 give 25 frames; a negative free
	                    // budget leaves the list empty.
	                    int freePower = dwMaxEncodePower - dwCurEncodePower;
	                    int frame = freePower / ResolutionTransform.GetFenbianLv(
	                                temp, m_nVideoStandard);
	                    int max;
	                    // The cap is 25 frames, or 30 for standard 1.
	                    max = 25;
	                    if (1 == m_nVideoStandard) {
	                    	max = 30;
	                    }
	                    if( frame > max ) {
	                    	frame = max;
	                    }
	                    mFrameList.clear();
	                    for (int j = 0; j < frame; j++) {
	                        mFrameList.add(j + 1);
	                    }
	                    mFrameRateAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 2:// IVCM_CAP_VIDEOFORCE
            {
            	// Here the sub-stream budget of a group is the sum of its main streams rather than
            	// MaxEncodePower.
            	int nIndex =  mPosition / wMaxSupportChannel;
                int mainEncodePower = 0;
                int assisEncodePower = 0;
                for (int i = 0; i < (mChannelNames.length) / wMaxSupportChannel; i++) {
                	if (i == nIndex) {
	                    for (int j = 0; j < wMaxSupportChannel; j++) {
	                        byte byImageSize;
	                        byte byFramesPerSec;
	                        
	                        byImageSize = mClassEncodeOption[i
                                    * wMaxSupportChannel + j].mainImageSize;
	                        byFramesPerSec = mClassEncodeOption[i
	                                * wMaxSupportChannel + j].mainFrames;
	                        mainEncodePower += GetFramePerSec(byFramesPerSec)
                                  * ResolutionTransform.GetFenbianLv(
                                          byImageSize, m_nVideoStandard);

	                        // Other channels' sub-streams are counted whether or not their video
	                        // is enabled.
	                        if ((i * wMaxSupportChannel + j) != mPosition) {
	                            byImageSize = mClassEncodeOption[i
	                                    * wMaxSupportChannel + j].ImageSize;
	                            byFramesPerSec = mClassEncodeOption[i * wMaxSupportChannel + j].Frames;
	                            assisEncodePower += GetFramePerSec(byFramesPerSec)
                                        * ResolutionTransform.GetFenbianLv(
                                                byImageSize, m_nVideoStandard);
	                        } 
                        }
                      
	                    // The remaining main-stream budget over the candidate size's cost gives
	                    // the rate, capped at 25 or 30.
	                    int assisfreePower = mainEncodePower
	                                - assisEncodePower;
	                        int assisframe = assisfreePower
	                                / ResolutionTransform.GetFenbianLv(temp, m_nVideoStandard);
	                        int assismax;
	                        assismax = 25;
	                        if (1 == m_nVideoStandard) {
	                        	assismax = 30;
	                        }
	                        if( assisframe > assismax ) {
	                        	assisframe = assismax;
	                        }
	                        mFrameList.clear();
	                        for (int j = 0; j < assisframe; j++) {
	                            mFrameList.add(j + 1);
	                        }
	                    mFrameRateAdapter.notifyDataSetChanged();
                	}
                }
                break;
            }
            case 4: // IVCM_CAP_PREVIDEO;
            {
            	// 主码流和辅码流的帧率 <= 前端视频采集帧率
            	if ( mPreCapture!= null && mPreCapture.length > 0 ) {
                    // The limit comes from the last capture entry matching the size; with no size
                    // given, the channel's stored size is used.
                    int frames = 0;
                    for( int i = 0; i < mPreCapture.length; i++ ) {
                        if( temp != -1 ) {
                            if( mPreCapture[i].iCifCaps == temp ) {
                                frames = mPreCapture[i].iFrameCaps;
                            }
                        } else {
                            if( mPreCapture[i].iCifCaps == mClassEncodeOption[mPosition].ImageSize ) {
                                frames = mPreCapture[i].iFrameCaps;
                            }
                        }
                    }
                    mFrameList.clear();
                    // Only standard 0 is capped, at 25; other standards keep the capture limit.
                    if( m_nVideoStandard == 0 && frames > 25) {
                    	frames = 25;
                    }
                    for( int j = 0; j < frames; j++ ) {
                    	mFrameList.add(j + 1 );
                    }
                    mFrameRateAdapter.notifyDataSetChanged();
        		} 
            }
        }
	}

	/**
	 * Shows a channel's stored settings: name, flags, allowed resolutions, frame list and
	 * selections, and bit rate; it runs on the UI thread after data is loaded.
	 */
	private void insertView(int channelId) {
        // The name comes from the real channel index before high-version devices collapse the
        // index to their single entry at 0.
        mNameText.setText(mChannelNames[channelId].toString());
        if(mIsHighVersion){
        	channelId = 0;
        }
		// Setting mVideo may fire its listener, which also sets and enables mAudio.
		boolean checked = (mClassEncodeOption[channelId].VideoEnable != 0);
        mVideo.setChecked(checked);
        if (checked) {
	        checked = (mClassEncodeOption[channelId].AudioEnable != 0);
	        mAudio.setChecked(checked);
        } else {
        	mAudio.setEnabled(false);
        }
        mResolutionList.clear();
        
        // The main-stream size index picks which sub-stream size mask applies to this channel.
        byte bImageSize = mClassEncodeOption[channelId].mainImageSize;
        int dwImageSizeMask = devInfo.ImageSizeMask_Assi[bImageSize];
        int i = 0;
        for (i = 0; i < RSNAME.length; i++) {
            // Bit i of the mask allows RSNAME[i]: a mask of 0b1001 allows D1 and CIF; with encode
            // cap 2 and a map, the size also needs a non-zero frame limit.
            if ((((1 << i) & dwImageSizeMask) != 0) && ((mbEncodeCap != 2) || mN51Map == null ||
            		(mN51Map.containsKey(i) && (mN51Map.get(i) != 0) ) )) {
            	 // For encode cap 3 and IPC devices, sizes whose cost exceeds the main stream's
            	 // are skipped, so the sub-stream is never larger than the main.
            	 if( ( mbEncodeCap == 3 || mDeviceType.equals(IPC)) && bImageSize < RSNAME.length) {
            		int caps1 = ResolutionTransform.GetFenbianLv(i,  m_nVideoStandard);
            		int caps2 = ResolutionTransform.GetFenbianLv(mClassEncodeOption[channelId].mainImageSize, m_nVideoStandard);
            		if ( caps1 > caps2 ) {
            			continue;
            		}
            	}
            	mResolutionList.add(RSNAME[i]);
            }
        }
        
        // If nothing passes, the channel's current size is listed so the spinner is never empty.
        if (mResolutionList.isEmpty()) {
            mResolutionList.add(RSNAME[mClassEncodeOption[channelId].ImageSize]);
        }
        mResolutionAdapter.notifyDataSetChanged();
        for (i = 0; i < mResolutionList.size(); i++) {
            // The list holds the RSNAME string objects themselves, so comparing references selects
            // the entry of the stored size.
            if (RSNAME[mClassEncodeOption[channelId].ImageSize] == mResolutionList.get(i)) {
                mSpinnerResolution.setSelection(i);
            }
        }

        // N5 and N51 list every size in the map regardless of the mask, then set frames from the
        // map for the stored size.
        if (mDeviceType.equals(N51) || mDeviceType.equals(N5)) {
        	mResolutionList.clear();
    		for (i = 0; i < RSNAME.length; i++) {
    			if ( mN51Map.containsKey(i) ) {
    				mResolutionList.add( RSNAME[i] );
    			}
    		}
    		mResolutionAdapter.notifyDataSetChanged();
    		for (i = 0; i < mResolutionList.size(); i++) {
                if (RSNAME[mClassEncodeOption[channelId].ImageSize] == mResolutionList.get(i)) {
                    mSpinnerResolution.setSelection(i);
                }
            }
    		// Same 8-/16-channel N51 cap as the resolution listener: the map limit is reduced to
    		// the main stream's frames.
    		if (mDeviceType.equals(N51) && (mOutLoginParam.nChannelCount ==8||mOutLoginParam.nChannelCount==16) &&mClassEncodeOption[channelId].mainImageSize>=0&&mClassEncodeOption[channelId].mainImageSize<=2) {
				mFrameList.clear();
				int imageSize = mClassEncodeOption[channelId].ImageSize;
				int frames = mN51Map.get(imageSize);
				if(frames>mClassEncodeOption[channelId].mainFrames) {
					frames=mClassEncodeOption[channelId].mainFrames;
				}
				for (int j = 0; j < frames; j++) {
					mFrameList.add(j + 1);
				}
			} else {
				mFrameList.clear();
				int imageSize = mClassEncodeOption[channelId].ImageSize;
				int frames = mN51Map.get(imageSize);
				for (int j=0; j< frames; j++) {
					mFrameList.add(j + 1);
				}
			}
        } else if(mDeviceType.equals(IPC)) {
        	// IPC frames come from the last capture entry matching the stored size, capped at 25
        	// for standard 0.
        	if ( mPreCapture!= null && mPreCapture.length > 0 ) {
                int frames = 0;
                for( i = 0; i < mPreCapture.length; i++ ) {
                    if( mPreCapture[i].iCifCaps == mClassEncodeOption[channelId].ImageSize ) {
                        frames = mPreCapture[i].iFrameCaps;
                    }
                }
                mFrameList.clear();
                if( m_nVideoStandard == 0 && frames > 25) {
                	frames = 25;
                }
                for( int j = 0; j < frames; j++ ) {
                	mFrameList.add(j + 1 );
                }
        	}
        } else {
        	// Generic low-version devices recompute frames from the encode budget; high-version
        	// generic devices keep the current list.
        	if(!mIsHighVersion){
        		getFrame((int)mClassEncodeOption[channelId].ImageSize);
        	}
        }
        // Spinner positions: bit-rate control 0 or 1, and quality stored from 1, so quality 3 is
        // position 2.
        mSpinnerBitRateType.setSelection(mClassEncodeOption[channelId].BitRateControl);
        mSpinnerImgQuality.setSelection(mClassEncodeOption[channelId].ImgQlty - 1);
        int frames;
        // Frames is taken as a value in a 1..N list, so its position is Frames-1, clamped to the
        // last entry: 30 with a 1..25 list selects 25.
        frames = mClassEncodeOption[channelId].Frames - 1;
        if (frames >= mFrameList.size()) {
        	if (mFrameList.size() > 0) {
            	frames = mFrameList.size() - 1;
        	} 
        }
        mFrameRateAdapter.notifyDataSetChanged();
        mSpinnerFrameRate.setSelection(frames);
        // A stored bit rate above the current maximum is shown as the maximum, so an unedited save
        // stays within range.
        int[] minMax = GetImageBitRate(mClassEncodeOption[channelId].ImageSize,mClassEncodeOption[channelId].Frames,mClassEncodeOption[channelId].IFrameInterval,m_nVideoStandard);
		int maxRate = minMax[1];
		if(mClassEncodeOption[channelId].usBitRate > maxRate){
			mBitRateText.setText(String.valueOf(maxRate));
		}else{
			mBitRateText.setText(String.valueOf(mClassEncodeOption[channelId].usBitRate));
		}
	}
	
	//根据算帧率的方法获取范围
    private int[] GetImageBitRate(  int imageSize, int frames,int Iframes,
            int m_nVideoStandard ) {
        // Intervals below 1 become 1, so the division below never divides by zero.
        Iframes = Iframes < 1 ? 1:Iframes;
        int [] minMax = new int[2];
        // Intervals above 149 are treated as 50.
        long llDown = Iframes > 149 ? 50:Iframes;
        long FPS = frames;
        // With interval 50 and 25 frames this is (50+2)*25*7 = 9100; multiplied by the size cost
        // and divided by the interval and 101376 it gives the minimum.
        long llUP = (llDown + IFRAME_PFRAME_QUOTIENT - 1) * FPS * MIN_CIF_PFRAME_SIZE;
        long fenBianlv = ResolutionTransform.GetFenbianLv( imageSize, m_nVideoStandard );
        long llMin = llUP * fenBianlv / llDown / 101376;
        // log2i(0) returns 0, which is harmless because values below 4 are not rounded.
        int nValue = log2i( (int)llMin);
        minMax[0] = (int) llMin;
        // Values of 4 and above round to a quarter of their leading power of two: 182 has log2 7,
        // step 32, and rounds to 192.
        if ( llMin >=4 ){
        	minMax[0] = Round_x((int) llMin, (1 << nValue) / 4);
        }
        // The maximum uses the same formula with the larger P-frame size, 40 instead of 7.
        llUP = (llDown + IFRAME_PFRAME_QUOTIENT - 1) * FPS * MAX_CIF_PFRAME_SIZE;
        long llMax = llUP * fenBianlv / llDown / 101376;
        nValue = log2i( (int)llMax);
        minMax[1] = (int) llMax;
        if ( llMax >= 4 ){
        	minMax[1] = Round_x((int) llMax, (1 << nValue) / 4);
        }
        return minMax;
    }
    
    /**
     * Turns a stored frame value into frames per second for the budget sums; unknown indices give
     * 1.
     */
    private int GetFramePerSec(int wFramePerSec) {
        int dwRet = 1;
        // From protocol 5 on the value is already frames per second.
        if (mOutLoginParam.nProtocolVersion >= 5) {
            dwRet = wFramePerSec;
        } else if( m_nVideoStandard == 0 ) {
        	// Older protocols store an index: with standard 0, index 3 gives 6 and index 5 gives
        	// 25.
        	switch (wFramePerSec) {
        	case 0:
        	case 1:
        	case 2:
        		dwRet = wFramePerSec + 1;
        		break;
        	case 3:
        		dwRet = 6;
        		break;
        	case 4:
        		dwRet = 12;
        		break;
        	case 5:
        		dwRet = 25;
        	    break;
        	default: 
        		break;
        	}
    	} else if( 1 == m_nVideoStandard ) {
    		// With standard 1, index 2 gives 4 and index 6 gives 30; other standards return 1.
    		switch (wFramePerSec) {
        	case 0:
        	case 1:
        		dwRet = wFramePerSec + 1;
        		break;
        	case 2:
        		dwRet = 4;
        		break;
        	case 3:
        		dwRet = 7;
        		break;
        	case 4:
        		dwRet = 15;
        		break;
        	case 5:
        		dwRet = 20;
        	    break;
        	case 6:
        		dwRet = 30;
        		break;
        	default: 
        		break;
        	}
    	}
        return dwRet;
    }
    
    /**
     * Makes the local channels table hold exactly one row per device channel, numbered from 0, and
     * stores the count on the device row; null names change nothing.
     */
    private void updateLocalName(String[] names, int aDeviceId) {
        if (names != null) {
            int len = names.length;
            // Rows numbered at or beyond the new count are removed first, so a device going from 8
            // to 4 channels loses rows 4 to 7.
            mDataBase.delete("channels", "did=? and num >=?", new String[] { String.valueOf(aDeviceId),String.valueOf(len) });

            String insertSql = "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
            String sql = "UPDATE channels SET name =?  WHERE did = ? AND num = ?";
            String countSql = "SELECT count(*) FROM channels WHERE did = " + aDeviceId;
            Cursor c = mDataBase.rawQuery(countSql, null);
            int preCount = 0;
            while (c.moveToNext()) {
                 preCount = c.getInt(0);
            }
            c.close();
            // Rows below the remaining count are updated and the rest inserted: 4 stored and 8
            // reported updates 0..3 and inserts 4..7.
            for (int i = 0; i < len; i++) {
                if (i < preCount) {
                    mDataBase.execSQL(sql, new Object[] { names[i], aDeviceId, i });
                } else {
                    mDataBase.execSQL(insertSql, new Object[] { aDeviceId, i, names[i] });
                }
            }

            // The device row's channel count follows the number of names the device reported.
            String sqlUpdate = "UPDATE devices SET channelcount = "+ len+" WHERE id= " +aDeviceId;
            mDataBase.execSQL(sqlUpdate);
        }
    }
    
    /**
     * Checks the form's resolution and frame rate against the encode budget before a low-version
     * save, using the same group sums as getFrame.
     */
    private boolean ValidForInput() {
      
    	//----N51或者N5对数据的处理
        if(mDeviceType.equals(N51)||mDeviceType.equals(N5)){
            return true;
        }
        if( mDeviceType.equals(IPC)) {
        	return true;
        }
        
        // N5, N51 and IPC returned true above; only the other types reach the budget checks.
        int dwMaxEncodePower = devInfo.MaxEncodePower;
        int wMaxSupportChannel = devInfo.MaxSupportChannel;
         
        int resolutionPos = mSpinnerResolution
                .getSelectedItemPosition();
        // Index of the chosen resolution label in RSNAME, or -1 when none matches.
        int temp = -1;
        for (int i = 0; i < RSNAME.length; i++) {
            if (mResolutionList.get(resolutionPos).equals(RSNAME[i])) {
                temp = i;
                break;
            }
        }
        
        switch (mbEncodeCap) {
            case 0:
            case 1:// IVCM_CAP_FORCE_SYNC, IVCM_CAP_FORCE_ASYNC
            {

                // The channels of the current channel's group of MaxSupportChannel are summed, as in
                // getFrame. The current channel uses the spinner's resolution and frame rate instead
                // of the stored values.
                int dwCurEncodePower = 0;
                // First channel of the current group: with 4 per group, channel 6 starts at 4; the
                // bound on the array length keeps a partial group in range.
                int nFirst = mPosition / wMaxSupportChannel * wMaxSupportChannel;
                for (int j = nFirst; j < nFirst + wMaxSupportChannel && j < mClassEncodeOption.length; j++) {
                    byte byImageSize;
                    byte byFramesPerSec;
                    byImageSize = mClassEncodeOption[j].mainImageSize;
                    byFramesPerSec = mClassEncodeOption[j].mainFrames;
                    dwCurEncodePower += GetFramePerSec(byFramesPerSec)
                    * ResolutionTransform.GetFenbianLv(
                            byImageSize, m_nVideoStandard);
                    // Other channels use their stored sub-stream; the current one uses the spinner
                    // values being saved.
                    if (j != mPosition) {
                        byImageSize = mClassEncodeOption[j].ImageSize;
                        byFramesPerSec = mClassEncodeOption[j].Frames;
                    } else {
                        byImageSize = (byte) temp;
                        byFramesPerSec = mFrameList
                                .get(mSpinnerFrameRate
                                        .getSelectedItemPosition()).byteValue();
                    }
                    // Sub-streams count only when video is enabled, judged by the stored flag.
                    if (mClassEncodeOption[j].VideoEnable == (byte)1) {
                        dwCurEncodePower += GetFramePerSec(byFramesPerSec)
                                * ResolutionTransform.GetFenbianLv(
                                        byImageSize, m_nVideoStandard);
                    }
                }
                // The new settings are rejected when main plus enabled sub-streams exceed
                // MaxEncodePower.
                if (dwCurEncodePower > dwMaxEncodePower){
                    return false;
                }
                
                break;
            }
            case 2:// IVCM_CAP_VIDEOFORCE
            {
                // As in getFrame, the sub-stream budget of a group is the sum of its main streams.
                int mainEncodePower = 0;
                int assisEncodePower = 0;
                int nIndex =  mPosition / wMaxSupportChannel;
                for (int i = 0; i < (mChannelNames.length) / wMaxSupportChannel; i++) {
                	if (i == nIndex) {
	                    for (int j = 0; j < wMaxSupportChannel; j++) {
	                        byte byImageSize;
	                        byte byFramesPerSec;
	                        
	                        byImageSize = mClassEncodeOption[i
                                    * wMaxSupportChannel + j].mainImageSize;
	                        byFramesPerSec = mClassEncodeOption[i
	                                * wMaxSupportChannel + j].mainFrames;
	                        mainEncodePower += GetFramePerSec(byFramesPerSec)
                                  * ResolutionTransform.GetFenbianLv(
                                          byImageSize, m_nVideoStandard);

	                        if ((i * wMaxSupportChannel + j) != mPosition) {
	                            byImageSize = mClassEncodeOption[i
	                                    * wMaxSupportChannel + j].ImageSize;
	                            byFramesPerSec = mClassEncodeOption[i * wMaxSupportChannel + j].Frames;
	                        } else {
	                            byImageSize = (byte) temp;
	                            byFramesPerSec = mFrameList
	                                    .get(mSpinnerFrameRate
	                                            .getSelectedItemPosition())
	                                    .byteValue();
	                        }
	                        assisEncodePower += GetFramePerSec(byFramesPerSec)
                                    * ResolutionTransform.GetFenbianLv(
                                            byImageSize, m_nVideoStandard);
	                    }
                	}
                }
                // Rejected when the group's sub-streams, including the new settings, exceed its
                // main streams.
                if (assisEncodePower > mainEncodePower) {
                    return false;
                }
                
                break;
            }
            case 3: // IVCM_CAP_VIDEOCOVERD
            	 // Rejected when the chosen size index is below the channel's main-stream size
            	 // index.
            	 if (temp < mClassEncodeOption[mPosition].mainImageSize) {
                     return false;
            	 }
            	break;      
            // Capture-limited devices pass, since their frame list already keeps rates within the
            // capture limit.
            case 4: // IVCM_CAP_PREVIDEO;
            {
				Log.d("aa", "主码流和辅码流的帧率 <= 前端视频采集帧率");
            }
        }

        return true;
    }
    
	/**
	 * Returns the position of the highest set bit, so 182 gives 7; it narrows by 16, 8, 4, 2 and 1
	 * bits, and 0 gives 0.
	 */
	private int log2i(int x) {
		int r = 31;
		    // If the top 16 bits are empty, the value is shifted up and 16 is taken off the
		    // result; each later test halves the width.
		    if ( (~0x0000FFFF & x) == 0 ) {
		            x <<= 16; r -= 16;
		    }
		    if ((~0x00FFFFFF & x) == 0 ) {
		            x <<= 8; r -= 8;
		    }
		    if ((~0xFFFFFFF & x) == 0 ) {
		            x <<= 4; r -= 4;
		    }
		    if ((~0x3FFFFFFF & x) == 0 ) {
		           x <<= 2;   r -= 2;
		    }
		    // A clear top bit after the shifts means the answer is one lower.
		    if ((0x80000000 & x) == 0 ) {
		            x <<= 1;   r -= 1;
		    }
		    return r;
	}
	
	/**
	 * Rounds to the nearest multiple of divisor, with halves going up; GetImageBitRate calls it
	 * only with divisors of at least 1.
	 */
	private int Round_x(int value, int divisor) {
	    int modulus = value % divisor;

	    // 182 with divisor 32 has remainder 22, at least half of 32, so it rounds up to 192;
	    // remainder 10 would round down to 160.
	    return (modulus < divisor/2 ? (value - modulus) : (value + divisor - modulus));
	}

	/**
	 * Releases what onCreateView and initData opened: the database, the device login and the
	 * keyboard.
	 */
	@Override
	public void onDestroyView() {
		//关闭数据库
		if (mDataBase != null && mDataBase.isOpen()) {
            mDataBase.close();
            mDataBase = null;
        }
		if (mDevice != null) {
	       // The logout is skipped when login never succeeded and mDevice is still null.
	       AVNetSDK.AV_Logout(mDevice);
		}
		mInputManager.hideSoftInputFromWindow(mNameText.getWindowToken(), 0);
		super.onDestroyView();
	}
}
