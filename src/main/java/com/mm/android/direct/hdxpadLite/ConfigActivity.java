/*
 * Runs the settings screen. A menu list on one side is built from the listitems XML resource and
 * filtered by the ids that UIUtility.getFunctionItems returns. Tapping a menu entry swaps the
 * matching fragment into the device_list_frage container, and DeviceListFragment is shown at
 * start. The back button and the back key both go through goBack. goBack releases the database and
 * the photo fragment. It then uses the "type" extra to choose which activity to start, handing the
 * "preId" and "preName" extras on unchanged, and finishes this one.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConfigActivity extends Activity {
	private ListView functionList;
	private Fragment mCurrentFrament;
	/**
	 * Id of the menu entry whose fragment is shown. It starts at -1, and initDeviceList leaves it
	 * there, so the first tap on entry 1 still builds a fresh DeviceListFragment.
	 */
	private int mCurrentID = -1;
	private SQLiteDatabase mDB;

	/**
	 * setData reads the columns by index, so id must stay first and devicename second.
	 */
	private static final String SQL = "select id,devicename from devices";

	private List<Map<String, Object>> devData;
	private int[] nowIds;
	private String[] nowNames;
	/**
	 * Tells goBack which screen to return to: 0 is live preview, 1 is playback and 2 is event
	 * list. Any other value, including -1 when the extra is missing, makes back do nothing.
	 */
	private int mCallRes = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		nowIds = getIntent().getIntArrayExtra("preId");
		nowNames = getIntent().getStringArrayExtra("preName");

		setContentView(R.layout.config);
		mCallRes = getIntent().getIntExtra("type", -1);
		initUIView();
	}

	/**
	 * Rebuilds devData from the query, one map per row with an Integer "id" and a String "name".
	 * The cursor is closed only after the loop finishes.
	 */
	public void setData() {
		Cursor cursor = mDB.rawQuery(SQL, null);
		devData.clear();
		while (cursor.moveToNext()) {
			Map<String, Object> devMap = new HashMap<String, Object>();
			devMap.put("id", cursor.getInt(0));
			devMap.put("name", cursor.getString(1));
			devData.add(devMap);
		}
		cursor.close();
	}

	private void initUIView() {
		initFunctionList();
		initDeviceList();
	}

	private void initFunctionList() {
		// The adapter binds the "image" resource id and the "title" text that parseDemosXml puts
		// in each map.
		SimpleAdapter adapter = new SimpleAdapter(this, parseDemosXml(), R.layout.item, new String[] { "image", "title" }, new int[] {
				R.id.item_image, R.id.item_desc });

		functionList = (ListView) this.findViewById(R.id.list);
		functionList.setAdapter(adapter);
		functionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The "id" key is filled from the XML as an Integer, so this unboxing cast matches
				// that type.
				int itemId = (Integer) ((Map<String, Object>) functionList.getAdapter().getItem(position)).get("id");

				Locale.getDefault().getLanguage();

				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// A tap on the entry already shown does nothing, which keeps that fragment and its
				// state.
				if (itemId != mCurrentID) {
					if (mCurrentFrament != null) {
						mCurrentFrament = null;
					}
					// Entries 2 and 8 both open ChannelManageFragment, with argument 0 or 1, and
					// entry 7 loads the bundled help page. An unknown id commits an empty
					// transaction but is still recorded in mCurrentID.
					switch (itemId) {
					case 1: {
						mCurrentFrament = new DeviceListFragment();
						ft.replace(R.id.device_list_frage, mCurrentFrament);
					}
						break;
					case 2: {
						mCurrentFrament = ChannelManageFragment.newInstance(0);
						ft.replace(R.id.device_list_frage, mCurrentFrament);
					}
						break;
					case 3: {
						mCurrentFrament = new PushManageFragment();
						ft.replace(R.id.device_list_frage, mCurrentFrament);
					}
						break;
					case 4: {
						mCurrentFrament = new FavoriteManageFragment();
						ft.replace(R.id.device_list_frage, mCurrentFrament);
					}
						break;
					case 5: {
						mCurrentFrament = new PhotoManagerFragment();
						ft.replace(R.id.device_list_frage, mCurrentFrament);
					}
						break;
					case 6: {
						mCurrentFrament = new LocalConfigFragment();
						ft.replace(R.id.device_list_frage, mCurrentFrament);
					}
						break;
					case 7: {
						String path = null;
						path = "file:///android_asset/htmls/help_en.html";
						mCurrentFrament = WebViewFragment.newInstance(path);
						ft.replace(R.id.device_list_frage, mCurrentFrament);
					}
						break;
					case 8:
						mCurrentFrament = ChannelManageFragment.newInstance(1);
						ft.replace(R.id.device_list_frage, mCurrentFrament);
						break;
					default:
						break;
					}
					ft.commit();
					mCurrentID = itemId;
				}

			}
		});

		// Brightens the view's background while it is pressed
		View.OnTouchListener TouchLight = new View.OnTouchListener() {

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

		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goBack();
			}
		});

		back.setOnTouchListener(TouchLight);
	}

	/**
	 * The start-then-finish order is the same in all three go* helpers. overridePendingTransition
	 * comes after startActivity and finish so the zoom animation applies to this switch.
	 */
	private void goPlayBack() {
		Intent i = new Intent();
		i.putExtra("preId", nowIds);
		i.putExtra("preName", nowNames);
		i.setClass(this, PlayBackActivity.class);
		startActivity(i);
		this.finish();
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	private void goLivePreivew() {
		Intent i = new Intent();
		i.putExtra("preId", nowIds);
		i.putExtra("preName", nowNames);
		i.setClass(this, LivePreviewActivity.class);
		startActivity(i);
		ConfigActivity.this.finish();
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	private void goEventList() {
		Intent i = new Intent();
		i.putExtra("preId", nowIds);
		i.putExtra("preName", nowNames);
		i.setClass(this, EventListActivity.class);
		startActivity(i);
		this.finish();
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	/**
	 * Closes and nulls the database so it is not left open after the activity finishes. onDetach
	 * is called directly on a PhotoManagerFragment before its reference is dropped.
	 */
	private void goBack() {
		if (mDB != null && mDB.isOpen()) {
			mDB.close();
			mDB = null;
		}
		if (mCurrentFrament != null && mCurrentFrament instanceof PhotoManagerFragment) {
			mCurrentFrament.onDetach();
			mCurrentFrament = null;
		}
		System.gc();
		// Return to the screen that opened this one
		switch (mCallRes) {
		case 0:
			goLivePreivew();
			break;
		case 1:
			goPlayBack();
			break;
		case 2:
			goEventList();
			break;
		default:
			break;
		}

	}

	/**
	 * Shows the default fragment at startup without touching mCurrentID.
	 */
	private void initDeviceList() {
		mCurrentFrament = new DeviceListFragment();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.device_list_frage, mCurrentFrament);
		ft.commit();
	}

	/**
	 * Builds the menu items with SAX listeners. A single currentItem map is filled by the child
	 * listeners and copied when each item ends, so later items do not overwrite ones already
	 * added. When functionItems is null every item is kept. Otherwise an item is kept only if its
	 * id, as a string, is in that array: {"1","3"} keeps items 1 and 3.
	 */
	private List<Map<String, Object>> parseDemosXml() {
		final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		final Map<String, Object> currentItem = new HashMap<String, Object>();
		final String[] functionItems = UIUtility.getFunctionItems(getApplicationContext());
		RootElement root = new RootElement("items");
		Element item = root.getChild("item");
		item.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				if (functionItems != null) {
					boolean isContain = false;
					for (int i = 0; i < functionItems.length; i++) {
						if (functionItems[i].equals(currentItem.get("id").toString())) {
							isContain = true;
							break;
						}
					}
					if (!isContain) {
						return;
					}
				}
				items.add(new HashMap<String, Object>(currentItem));
			}
		});
		item.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// The element text is a resource name, resolved to an id at runtime. getIdentifier
				// gives 0 when no resource matches.
				int resID = getResources().getIdentifier(body, null, getPackageName());
				currentItem.put("image", resID);
			}
		});
		item.getChild("title").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				int resID = getResources().getIdentifier(body, null, getPackageName());
				// The title text also names a string resource. getString throws
				// Resources.NotFoundException if the name does not resolve.
				String str = getString(resID);
				currentItem.put("title", str);
			}
		});
		item.getChild("id").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				// A non-numeric id throws NumberFormatException. The catch below wraps it like any
				// other parse failure.
				currentItem.put("id", Integer.parseInt(body));
			}
		});

		try {
			Xml.parse(getResources().openRawResource(R.raw.listitems), Xml.Encoding.UTF_8, root.getContentHandler());
			return items;
		} catch (Exception e) {
			// Parse or resource errors become unchecked, so a bad listitems file stops the
			// activity from building its menu.
			throw new RuntimeException(e);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key stops the default finish. The exit then depends entirely on
		// goBack and mCallRes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
