package com.mm.android.direct.hdxpadLite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.utilty.CheckMac;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Helpers the screens share: SDK start-up with the supported-device list, name checks, the
 * settings menu filter, alarm labels, times and files. It also keeps the e-map editor's state while
 * EMapManagerActivity is re-created.
 */
public class UIUtility {
	/**
	 * The device list last downloaded by updateMAC, in the app's files folder. Until there is one,
	 * raw/maclist is loaded.
	 */
	private static final String MACFILE = "maclist.xml";

	public static String mDesc = null;
	public static String mName = null;
	public static String mPathName = null;
	public static int mId = -1;
	public static boolean mBEdit = false;

	/**
	 * Brightens the view's background while it is pressed. Returns false, so click listeners still
	 * fire.
	 */
	public static View.OnTouchListener TouchLight = new View.OnTouchListener() {

		public final float BT_SELECTED[] = new float[] { 1, 0, 0, 0, 50, 0, 1, 0, 0, 50, 0, 0, 1, 0, 50, 0, 0, 0, 1, 0 };
		public final float BT_NOT_SELECTED[] = new float[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 };

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.getBackground().setColorFilter(new ColorMatrixColorFilter(BT_SELECTED));
				v.setBackgroundDrawable(v.getBackground());
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.getBackground().setColorFilter(new ColorMatrixColorFilter(BT_NOT_SELECTED));
				v.setBackgroundDrawable(v.getBackground());
			}
			return false;
		}
	};

	/**
	 * Starts the SDK if it is not running and loads the supported-device list with it. After
	 * AV_Cleanup, which also clears the list, the next call starts both again.
	 */
	public static void checkInit(Context context) {
		if (!AVNetSDK.AV_SDKInit()) {
			AVNetSDK.AV_Startup(context.getPackageName());
			loadMAC(context);
		}
	}

	private static void loadMAC(Context context) {
		InputStream in = null;
		try {
			File file = context.getFileStreamPath(MACFILE);
			if (file.exists()) {
				in = new FileInputStream(file);
			} else {
				in = context.getResources().openRawResource(R.raw.maclist);
			}
			AVNetSDK.AV_LoadMAC(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(in);
		}
	}

	/**
	 * True when the logged-in device is not in the loaded list, and the caller must refuse it.
	 */
	public static boolean filtrateDevice(AV_HANDLE device) {
		String mac = ((CDevice) device).getDevInfo().mac;
		return !CheckMac.CheckMacValid(mac);
	}

	/**
	 * True when the name has none of the characters a file name cannot hold (e-map names become
	 * file names).
	 */
	public static boolean stringFilter(String str) {
		return !str.matches(".*[\\\\/:*?\"<>|].*");
	}

	/**
	 * The ids, as text, of the settings menu items raw/version_config lists, or null to show every
	 * item when the file cannot be read.
	 */
	public static String[] getFunctionItems(Context context) {
		final List<String> ids = new ArrayList<String>();
		RootElement root = new RootElement("items");
		Element id = root.getChild("item").getChild("id");
		id.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				ids.add(body.trim());
			}
		});
		try {
			Xml.parse(context.getResources().openRawResource(R.raw.version_config), Xml.Encoding.UTF_8,
					root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * Opens the url, or returns null when it cannot be read.
	 */
	public static InputStream getinputStream(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Saves the downloaded device list in place of the previous one, then loads it.
	 */
	public static void updateMAC(InputStream input, Context context) {
		OutputStream out = null;
		try {
			out = context.openFileOutput(MACFILE, Context.MODE_PRIVATE);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
			close(input);
		}
		loadMAC(context);
	}

	/**
	 * The label R.array.alarm_type gives the alarm type code, or the code itself when it has none.
	 */
	public static String getAlarmStringByType(Context context, String type) {
		String[] types = context.getResources().getStringArray(R.array.alarm_type);
		try {
			return types[Integer.parseInt(type.trim())];
		} catch (Exception e) {
			return type;
		}
	}

	public static AV_Time getTimeByString(String strDateTime, String strFormat) {
		SimpleDateFormat format = new SimpleDateFormat(strFormat);
		Date date = null;
		try {
			date = format.parse(strDateTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return new AV_Time(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), 0);
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static boolean DeleteFolder(String path) {
		return delete(new File(path));
	}

	private static boolean delete(File file) {
		if (!file.exists()) {
			return false;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	/**
	 * Writes the bitmap as a JPEG, making the folders on the way.
	 */
	public static boolean saveBitmapToSDCard(Bitmap bitmap, String path) {
		if (bitmap == null) {
			return false;
		}
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * Makes the folder path and, when fileName is not null, an empty file of that name in it.
	 */
	public static boolean createFilePath(String fileName, String path) {
		File dir = new File(path);
		if (!dir.exists() && !dir.mkdirs()) {
			return false;
		}
		if (fileName == null) {
			return true;
		}
		try {
			return new File(dir, fileName).createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies src to dst and returns the number of bytes copied.
	 */
	public static long forTransfer(File src, File dst) throws IOException {
		FileChannel in = null;
		FileChannel out = null;
		try {
			in = new FileInputStream(src).getChannel();
			out = new FileOutputStream(dst).getChannel();
			return in.transferTo(0, in.size(), out);
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
