/*
 * Each test starts its own recorder through start, which puts a free port and the admin user
 * before the test's flags, starts the SDK if AV_SDKInit reports it is not running, logs in and
 * returns the login output. The helpers fill the SDK's in and out structs: older settings go
 * through AV_GetDeviceConfig and AV_SetDeviceConfig by E_ConfigType, the protocol-6 encoding JSON
 * through AV_GetNewDeviceConfig and AV_SetNewDeviceConfig by name, and system information by a
 * type number. After each test the session is logged out and the recorder stopped, while the SDK
 * is cleaned up only once after the class, so later tests reuse it.
 */
package com.mm.android.avnetsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.module.extConfig.CExtConfigFunMdl;
import com.mm.android.avnetsdk.param.AV_Audio_Format;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_IN_SMSConfig;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_IN_TalkFormat;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_SMSConfig;
import com.mm.android.avnetsdk.param.AV_OUT_SMSGetConfig;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_TalkFormat;
import com.mm.android.avnetsdk.param.CFG_MediaAbility;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevATTR;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevDspCap;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassEncodeOption;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassPrevideoCapture;
import com.mm.android.avnetsdk.protocolstack.classstruct.RecordEnable;
import com.mm.android.avnetsdk.utilty.ResolutionTransform;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import recorder.StandInRecorder;

/**
 * Device configuration through AVNetSDK against the stand-in recorder, as EditChannelFragment,
 * PushManageFragment and PlayBackActivity use it: channel names, the extra stream's encoding (the
 * native blob of older recorders and the JSON of protocol 6), media ability, system information,
 * talk formats and SMS receivers. Sizes are ResolutionTransform codes: 0 D1, 3 CIF, 4 QCIF.
 */
public class AVNetSDKConfigTest {

	private StandInRecorder recorder;
	private AV_HANDLE device;

	@After
	public void tearDown() {
		// device stays null when start fails before the login succeeds, so only a real session is
		// logged out.
		if (device != null) {
			AVNetSDK.AV_Logout(device);
		}
		recorder.stop();
	}

	@AfterClass
	public static void cleanUp() {
		AVNetSDK.AV_Cleanup();
	}

	/** Starts a recorder with these settings and logs in as admin. */
	private AV_OUT_Login start(String... args) throws Exception {
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and addAll on
		// it would throw; the test's own flags follow these defaults.
		List<String> all = new ArrayList<String>(Arrays.asList("--port", "0", "--user", "admin:secret"));
		all.addAll(Arrays.asList(args));
		recorder = new StandInRecorder(all.toArray(new String[0]));
		recorder.start();
		if (!AVNetSDK.AV_SDKInit()) {
			assertTrue(AVNetSDK.AV_Startup(null));
		}
		AV_IN_Login in = new AV_IN_Login();
		in.strDevIP = "127.0.0.1";
		in.nDevPort = recorder.getPort();
		in.strUsername = "admin";
		in.strPassword = "secret";
		AV_OUT_Login out = new AV_OUT_Login();
		device = AVNetSDK.AV_Login(in, out);
		assertNotNull(device);
		return out;
	}

	private String[] getChannelNames() {
		AV_IN_Config in = new AV_IN_Config();
		AV_OUT_Config out = new AV_OUT_Config();
		in.type = E_ConfigType.CHANNEL_NAME;
		assertTrue(AVNetSDK.AV_GetDeviceConfig(device, in, out));
		// For CHANNEL_NAME the answer is a String array with one name per channel.
		return (String[]) out.value;
	}

	private boolean setChannelNames(String[] names) {
		AV_IN_Config in = new AV_IN_Config();
		in.type = E_ConfigType.CHANNEL_NAME;
		in.value = names;
		return AVNetSDK.AV_SetDeviceConfig(device, in, new AV_OUT_Config());
	}

	/**
	 * NORMAL_CFG answers with the raw bytes of the setting, which the tests parse with
	 * NativeProtocolHelper.
	 */
	private byte[] getNormalConfig(int nType, int nSubType) {
		AV_IN_Config in = new AV_IN_Config();
		AV_OUT_Config out = new AV_OUT_Config();
		in.type = E_ConfigType.NORMAL_CFG;
		in.nNormalCfgType = nType;
		in.nNormalCfgSubType = nSubType;
		assertTrue(AVNetSDK.AV_GetDeviceConfig(device, in, out));
		return (byte[]) out.value;
	}

	private boolean setEncodeOptions(byte[] blob) {
		AV_IN_Config in = new AV_IN_Config();
		in.type = E_ConfigType.NORMAL_CFG;
		// The same type and subtype that getNormalConfig(127, 0) reads, so a blob fetched, edited
		// and written back lands where it came from.
		in.nNormalCfgType = 127;
		in.nNormalCfgSubType = 0;
		in.setBuffer = blob;
		return AVNetSDK.AV_SetDeviceConfig(device, in, new AV_OUT_Config());
	}

	/**
	 * The bytes are parsed as a native struct in one test and as UTF-8 text in another, depending
	 * on the channel and info type asked for.
	 */
	private byte[] getMediaAbility(int nChannelID, int nInfoType) {
		AV_IN_Config in = new AV_IN_Config();
		AV_OUT_Config out = new AV_OUT_Config();
		in.type = E_ConfigType.MEDIA_CAPABILITY;
		CFG_MediaAbility ability = new CFG_MediaAbility();
		ability.nChannelID = nChannelID;
		ability.nInfoType = nInfoType;
		in.value = ability;
		assertTrue(AVNetSDK.AV_GetDeviceConfig(device, in, out));
		return (byte[]) out.value;
	}

	private JSONObject getEncode(int nChannel) throws Exception {
		AV_IN_NewConfig in = new AV_IN_NewConfig();
		AV_OUT_NewConfig out = new AV_OUT_NewConfig();
		in.strCfgName = "Encode";
		in.nChannelID = nChannel;
		assertTrue(AVNetSDK.AV_GetNewDeviceConfig(device, in, out));
		// retBuffer holds the document as UTF-8 JSON text.
		return new JSONObject(new String(out.retBuffer, "utf-8"));
	}

	private boolean setEncode(int nChannel, JSONObject json) throws Exception {
		AV_IN_NewConfig in = new AV_IN_NewConfig();
		in.strCfgName = "Encode";
		in.nChannelID = nChannel;
		// Sends the whole document, not only the changed fields.
		in.setBuffer = json.toString().getBytes("utf-8");
		return AVNetSDK.AV_SetNewDeviceConfig(device, in, new AV_OUT_NewConfig());
	}

	private static JSONObject extraVideo(JSONObject json) throws Exception {
		// Returns the live object inside json, so puts on it change the document that setEncode
		// later sends.
		return json.getJSONObject("Encode").getJSONArray("ExtraFormat").getJSONObject(0).getJSONObject("Video");
	}

	private Object querySysInfo(int nType) {
		AV_IN_SysInfo in = new AV_IN_SysInfo();
		AV_OUT_SysInfo out = new AV_OUT_SysInfo();
		in.nType = nType;
		// The message names the type, so a failing query shows which one.
		assertTrue("system info " + nType, AVNetSDK.AV_QuerrySystemInfo(device, in, out));
		return out.val;
	}

	@Test
	public void channelNamesAreReadAndRenamedInGbkSlots() throws Exception {
		start("--channels", "4");

		assertArrayEquals(new String[] { "Channel 1", "Channel 2", "Channel 3", "Channel 4" }, getChannelNames());
		// 0 on a recorder with the default protocol; the protocol-6 test below expects 1.
		assertEquals(0, ((CDevice) device).getChnCfgProVersion());

		// A name in Chinese characters and an empty name must both come back unchanged.
		assertTrue(setChannelNames(new String[] { "Gate", "大门", "Yard", "" }));
		assertArrayEquals(new String[] { "Gate", "大门", "Yard", "" }, getChannelNames());

		// A list that does not name every channel is refused before anything is sent.
		assertFalse(setChannelNames(new String[] { "Gate" }));
		// The SDK sets AV_Illegal_Param, and the read after it shows the earlier names untouched.
		assertEquals(AVNetSDK.AV_Illegal_Param, AVNetSDK.AV_GetLastError());
		assertArrayEquals(new String[] { "Gate", "大门", "Yard", "" }, getChannelNames());
	}

	@Test
	public void protocolSixRecordersSendNamesAsText() throws Exception {
		start("--channels", "3", "--protocol", "6");

		assertArrayEquals(new String[] { "Channel 1", "Channel 2", "Channel 3" }, getChannelNames());
		assertEquals(1, ((CDevice) device).getChnCfgProVersion());
		// A name holding a colon and an empty name come back unchanged in this text form.
		assertTrue(setChannelNames(new String[] { "Front: door", "Back", "" }));
		assertArrayEquals(new String[] { "Front: door", "Back", "" }, getChannelNames());
	}

	@Test
	public void encodeOptionsRoundTripThroughTheNativeBlob() throws Exception {
		start("--channels", "4");
		// Type 26 answers FALSE here and TRUE on the protocol-6 recorder in
		// extraStreamEncodeJsonIsChangedAndReadBack.
		assertEquals(Boolean.FALSE, querySysInfo(26));

		// The extra stream exists and, with a D1 main stream, allows CIF and QCIF.
		int[] masks = new int[64];
		int nStreams = NativeProtocolHelper.getExtStream(getMediaAbility(1, 0xFFFFFFD2), masks);
		// Bit 0x02 of the return value must be set; masks[0] holds a bit per size code, so bits 3
		// and 4 are CIF and QCIF, and bit 0, D1, must be clear.
		assertEquals(0x02, nStreams & 0x02);
		assertEquals(1 << 3 | 1 << 4, masks[0] & (1 << 3 | 1 << 4));
		assertEquals(0, masks[0] & 1);

		ClassDevDspCap dsp = NativeProtocolHelper.getDevDspCap(getNormalConfig(0x10, 1), 0);
		assertEquals(4, dsp.MaxSupportChannel);
		// Four channels at 25 frames each, each with a D1 main and a CIF extra stream, as
		// GetFenbianLv weighs each size code.
		assertEquals(4 * 25 * (ResolutionTransform.GetFenbianLv(0, 0) + ResolutionTransform.GetFenbianLv(3, 0)), dsp.MaxEncodePower);

		byte[] blob = getNormalConfig(127, 0);
		ClassEncodeOption[] options = NativeProtocolHelper.getAssiOption(blob, 0, 4);
		assertEquals(4, options.length);
		// Channel 2 starts with a D1 main stream and a CIF extra stream, both at 25 frames.
		assertEquals(0, options[2].mainImageSize);
		assertEquals(25, options[2].mainFrames);
		assertEquals(3, options[2].ImageSize);
		assertEquals(25, options[2].Frames);

		// As EditChannelFragment saves channel 2: edit its entry, pack it back, write type 127.
		options[2].ImageSize = 4;
		options[2].Frames = 12;
		options[2].BitRateControl = 1;
		options[2].ImgQlty = 5;
		options[2].IFrameInterval = 24;
		options[2].usBitRate = 256;
		// Only entry 2 is packed into the blob; read[1].ImageSize still being 3 below shows the
		// other channels kept their settings.
		NativeProtocolHelper.setAssiOption(blob, options, 2);
		assertTrue(setEncodeOptions(blob));

		ClassEncodeOption[] read = NativeProtocolHelper.getAssiOption(getNormalConfig(127, 0), 0, 4);
		assertEquals(4, read[2].ImageSize);
		assertEquals(12, read[2].Frames);
		assertEquals(1, read[2].BitRateControl);
		assertEquals(5, read[2].ImgQlty);
		assertEquals(24, read[2].IFrameInterval);
		assertEquals(256, read[2].usBitRate);
		assertEquals(3, read[1].ImageSize);

		// A frame rate above the standard's is refused and changes nothing.
		read[1].Frames = 40;
		byte[] bad = getNormalConfig(127, 0);
		NativeProtocolHelper.setAssiOption(bad, read, 1);
		assertFalse(setEncodeOptions(bad));
		assertEquals(25, NativeProtocolHelper.getAssiOption(getNormalConfig(127, 0), 0, 4)[1].Frames);
	}

	@Test
	public void extraStreamEncodeJsonIsChangedAndReadBack() throws Exception {
		// With video standard 1 the main stream runs at 30 frames, against 25 in the native-blob
		// test.
		AV_OUT_Login login = start("--channels", "4", "--protocol", "6", "--video-standard", "1");
		assertEquals(Boolean.TRUE, querySysInfo(26));

		JSONObject json = getEncode(1);
		JSONObject main = json.getJSONObject("Encode").getJSONArray("MainFormat").getJSONObject(0).getJSONObject("Video");
		// getImageSize maps width and height to a size code: the main stream is 0, D1, and the
		// extra one 3, CIF.
		assertEquals(0, ResolutionTransform.getImageSize(main.getInt("Width"), main.getInt("Height")));
		assertEquals(30, main.getInt("FPS"));
		assertEquals(3, ResolutionTransform.getImageSize(extraVideo(json).getInt("Width"), extraVideo(json).getInt("Height")));

		// As EditChannelFragment saves: the fetched document is edited in place and sent whole.
		int[] qcif = ResolutionTransform.GetWidthHeight(4, login.nVideoStandard);
		// The Encode name doubles as the channel name, as getChannelNames()[1] shows after the
		// write.
		json.getJSONObject("Encode").put("Name", "Lobby");
		extraVideo(json).put("Width", qcif[0]).put("Height", qcif[1]).put("FPS", 10).put("BitRate", 320)
				.put("BitRateControl", "VBR").put("Quality", 2).put("GOP", 20);
		assertTrue(setEncode(1, json));

		JSONObject read = getEncode(1);
		assertEquals("Lobby", read.getJSONObject("Encode").getString("Name"));
		assertEquals(176, extraVideo(read).getInt("Width"));
		assertEquals(120, extraVideo(read).getInt("Height"));
		assertEquals(10, extraVideo(read).getInt("FPS"));
		assertEquals(320, extraVideo(read).getInt("BitRate"));
		assertEquals("VBR", extraVideo(read).getString("BitRateControl"));
		assertEquals("Lobby", getChannelNames()[1]);
		// Channel 0's extra stream is still 352 wide, so the write touched only channel 1.
		assertEquals(352, extraVideo(getEncode(0)).getInt("Width"));

		// A frame rate the channel cannot take is a parameter error; the main stream cannot be set.
		extraVideo(json).put("FPS", 31);
		assertFalse(setEncode(1, json));
		assertEquals(AVNetSDK.AV_Illegal_Param, AVNetSDK.AV_GetLastError());
		extraVideo(json).put("FPS", 10);
		// With the extra FPS back at 10, a change to the main stream alone fails with
		// AV_CAN_NOT_SET_NOW, and the extra stream keeps the 10 frames set earlier.
		json.getJSONObject("Encode").getJSONArray("MainFormat").getJSONObject(0).getJSONObject("Video").put("FPS", 15);
		assertFalse(setEncode(1, json));
		assertEquals(AVNetSDK.AV_CAN_NOT_SET_NOW, AVNetSDK.AV_GetLastError());
		assertEquals(10, extraVideo(getEncode(1)).getInt("FPS"));
	}

	@Test
	public void mediaAbilityListsTheExtraResolutionsWithTheirFrames() throws Exception {
		start("--channels", "4", "--video-standard", "1");

		// Parsed as EditChannelFragment does, for channel index 2.
		String text = new String(getMediaAbility((2 + 1) << 8 | 0x2, 0xD2), "utf-8");
		Map<Integer, Integer> frames = new HashMap<Integer, Integer>();
		for (String line : text.split("\r\n")) {
			// The map is keyed by size code, so a size listed twice keeps its last frame count.
			if (line.indexOf("ExtraResolution_1") != -1) {
				frames.put(Integer.parseInt(line.split(":")[1].split("&")[0]), Integer.parseInt(line.split(":")[1].split("&")[1]));
			}
		}
		Map<Integer, Integer> expected = new HashMap<Integer, Integer>();
		// With video standard 1, size codes 3, 4 and 6 are each offered at 30 frames, and no other
		// size may appear.
		expected.put(3, 30);
		expected.put(4, 30);
		expected.put(6, 30);
		assertEquals(expected, frames);
	}

	@Test
	public void eachSystemInfoTypeGivesTheValueItsConsumerCasts() throws Exception {
		// Eight channels, three alarm inputs and two alarm outputs, which type 1 must report back.
		start("--channels", "8", "--alarm-in", "3", "--alarm-out", "2", "--mac", "00:11:22:aa:bb:cc");

		// Each type number yields a different Java type, and a wrong cast here throws
		// ClassCastException.
		ClassDevATTR attr = (ClassDevATTR) querySysInfo(1);
		assertEquals(8, attr.iVideoInCaps);
		assertEquals(3, attr.iAlarmInCaps);
		assertEquals(2, attr.iAlarmOutCaps);
		byte[] disks = (byte[]) querySysInfo(2);
		assertEquals(16, disks.length);
		assertEquals(Integer.valueOf(1), (Integer) querySysInfo(4));
		// The MAC comes back as upper-case hex without colons.
		assertEquals("001122AABBCC", (String) querySysInfo(7));
		assertEquals("2.0.5", (String) querySysInfo(8));
		// contains compares with AV_Audio_Format.equals, so two formats with equal values must
		// count as equal.
		assertTrue(Arrays.asList((AV_Audio_Format[]) querySysInfo(10)).contains(new AV_Audio_Format(2, 8000, 16)));
		assertEquals(1, ((RecordEnable) querySysInfo(25)).isSupportNewA5Query);
		assertEquals(Boolean.FALSE, (Boolean) querySysInfo(26));
		ClassPrevideoCapture[] captures = (ClassPrevideoCapture[]) querySysInfo(0x20);
		assertEquals(0, captures[0].iCifCaps);
		assertEquals(25, captures[0].iFrameCaps);
	}

	@Test
	public void talkFormatsAreListedInTheRecordersOrder() throws Exception {
		start();
		AV_OUT_TalkFormat out = new AV_OUT_TalkFormat();
		// The list is supplied empty and afterwards must hold exactly these three formats in the
		// order the recorder sent them.
		out.lstAudioFormat = new LinkedList<AV_Audio_Format>();

		assertTrue(AVNetSDK.AV_QueryTalkFormat(device, new AV_IN_TalkFormat(), out));
		assertEquals(Arrays.asList(new AV_Audio_Format(2, 8000, 16), new AV_Audio_Format(1, 8000, 16), new AV_Audio_Format(4, 8000, 16)),
				out.lstAudioFormat);
	}

	@Test
	public void smsReceiversAreSetAndRead() throws Exception {
		start();
		AV_IN_SMSConfig sms = new AV_IN_SMSConfig();
		sms.enable = true;
		sms.type = 2;
		sms.title = "Alarm: yard";
		sms.mobileNumbers = Arrays.asList("+4915112345678", "0301234567");
		AV_IN_Config in = new AV_IN_Config();
		in.type = E_ConfigType.MMS_CFG;
		in.value = sms;
		// The enable flag, type, title and two receivers are written through MMS_CFG and read back
		// as an AV_OUT_SMSGetConfig.
		assertTrue(AVNetSDK.AV_SetDeviceConfig(device, in, new AV_OUT_Config()));

		AV_IN_Config getIn = new AV_IN_Config();
		getIn.type = E_ConfigType.MMS_CFG;
		AV_OUT_Config getOut = new AV_OUT_Config();
		assertTrue(AVNetSDK.AV_GetDeviceConfig(device, getIn, getOut));
		AV_OUT_SMSGetConfig read = (AV_OUT_SMSGetConfig) getOut.value;
		assertTrue(read.enable);
		assertEquals(2, read.type);
		assertEquals("Alarm: yard", read.title);
		assertEquals(sms.mobileNumbers, read.receivers);

		// A receiver that is not a phone number is refused, also on the SDK's other SMS path.
		sms.mobileNumbers = Arrays.asList("0301234567", "yard");
		// A list with one receiver that is not a number is refused whole by AV_SetDeviceConfig.
		assertFalse(AVNetSDK.AV_SetDeviceConfig(device, in, new AV_OUT_Config()));
		AV_OUT_SMSConfig result = new AV_OUT_SMSConfig();
		// setSMSConfig returns true both times; only result.success tells the refused list from
		// the accepted one.
		assertTrue(new CExtConfigFunMdl().setSMSConfig(device, sms, result));
		assertFalse(result.success);
		sms.mobileNumbers = Arrays.asList("0301234567");
		assertTrue(new CExtConfigFunMdl().setSMSConfig(device, sms, result));
		assertTrue(result.success);

		// getIn and getOut are reused; the receivers now list only the number from the last
		// accepted write, not the earlier two.
		assertTrue(AVNetSDK.AV_GetDeviceConfig(device, getIn, getOut));
		assertEquals(Arrays.asList("0301234567"), ((AV_OUT_SMSGetConfig) getOut.value).receivers);
	}
}
