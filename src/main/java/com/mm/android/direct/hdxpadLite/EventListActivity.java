/*
 * onCreate loads the stored messages into mPushList through InitPushData and binds that list to
 * myAdapter. Tapping a row goes to openPush, which rewrites the message as read and reloads the
 * list. The edit toggle shows a delete icon per row, and both delete paths go through
 * confirmDelete. When a notification starts the activity, the password check by DialogActivity
 * comes first and onActivityResult completes the opening. The menu buttons leave for another
 * screen and finish this one.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The alarm messages C2DMReceiver stored in the "pushMessage" preferences, newest first. Opening
 * one marks it read and shows it on the push screen its push type names: 0 live view, 1 playback,
 * 2 pictures.
 */
public class EventListActivity extends Activity {
	/**
	 * Each message is a String value under its own key, field 7 of the message.
	 */
	private static final String PREFERENCE = "pushMessage";
	/**
	 * Request code of the DialogActivity password check, matched in onActivityResult.
	 */
	private static final int CHECKPASSWORD = 117;
	private int[] nowIds;
	private String[] nowNames;
	private List<String> mPushList = new ArrayList<String>();
	private myAdapter mPushAdapter;
	/**
	 * When true, each row shows a delete icon.
	 */
	private boolean mEditMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_list);
		// Kept only to be passed on unchanged as "preId" and "preName".
		nowIds = getIntent().getIntArrayExtra("preId");
		nowNames = getIntent().getStringArrayExtra("preName");

		InitPushData();
		mPushAdapter = new myAdapter(this, R.layout.push_message_item, mPushList);
		ListView pushList = (ListView) findViewById(R.id.push_message_list);
		pushList.setAdapter(mPushAdapter);
		pushList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String msg = mPushList.get(position);
				// Field 6 of a message is its push type.
				openPush(msg, Integer.parseInt(msg.split("::")[6]));
			}
		});
		findViewById(R.id.alter_push).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// notifyDataSetChanged redraws the rows, so the delete icons show or hide.
				mEditMode = !mEditMode;
				mPushAdapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.delete_push).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null key asks confirmDelete to clear all messages.
				confirmDelete(R.string.clear_push, null);
			}
		});
		InitMenu();

		// The message of a tapped notification (PushRecivierActivity, boolean "type") opens once,
		// after the app password when one is set and not yet entered, as PlayBackActivity does.
		if (savedInstanceState == null && getIntent().getBooleanExtra("type", false)) {
			SharedPreferences passwordSet = getSharedPreferences("dss_password", Context.MODE_PRIVATE);
			// "isOpen" 1 means a password is set; "IsLogin" turns true once it has been entered.
			if (passwordSet.getInt("isOpen", 0) == 1 && !passwordSet.getBoolean("IsLogin", false)) {
				Intent i = new Intent();
				// DialogActivity gets mode 1 and the stored password; RESULT_OK means it was
				// entered right.
				i.putExtra("type", 1);
				i.putExtra("password", passwordSet.getString("password", null));
				i.setClass(getApplicationContext(), DialogActivity.class);
				startActivityForResult(i, CHECKPASSWORD);
			} else {
				openPush(getIntent().getStringExtra("msg"), getIntent().getIntExtra("pushType", 0));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result leaves the message unopened.
		if (requestCode == CHECKPASSWORD && resultCode == RESULT_OK) {
			getSharedPreferences("dss_password", Context.MODE_PRIVATE).edit().putBoolean("IsLogin", true).commit();
			openPush(getIntent().getStringExtra("msg"), getIntent().getIntExtra("pushType", 0));
		}
	}

	private void InitMenu() {
		// funcs and screens pair up by index: the n-th button opens the n-th screen.
		int[] funcs = { R.id.menu_height_function_livepreview, R.id.menu_height_function_playback,
				R.id.menu_height_function_emap, R.id.menu_height_function_setting };
		final Class<?>[] screens = { LivePreviewActivity.class, PlayBackActivity.class,
				EMapGridtActivity.class, ConfigActivity.class };
		for (int i = 0; i < funcs.length; i++) {
			// A final copy per pass gives each listener its own screen.
			final Class<?> screen = screens[i];
			View func = findViewById(funcs[i]);
			func.setOnTouchListener(UIUtility.TouchLight);
			func.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goScreen(screen);
				}
			});
		}
	}

	/**
	 * ConfigActivity and EMapGridtActivity also get "type" 2, the screen to come back to.
	 */
	private void goScreen(Class<?> screen) {
		Intent i = new Intent();
		i.setClass(this, screen);
		i.putExtra("preId", nowIds);
		i.putExtra("preName", nowNames);
		if (screen == ConfigActivity.class || screen == EMapGridtActivity.class) {
			i.putExtra("type", 2);
		}
		startActivity(i);
		// Finished so this list is not left under the new screen.
		finish();
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	/**
	 * The stored messages, the String values; the int bookkeeping values "first" and "last" beside
	 * them are skipped. Keys count up as messages arrive, so the highest key comes first.
	 */
	private void InitPushData() {
		// The list is cleared and refilled, not replaced, because myAdapter holds this same list.
		mPushList.clear();
		Map<String, ?> pushMap = getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getAll();
		// getAll also returns the int bookkeeping values, which the instanceof check drops.
		for (Object value : pushMap.values()) {
			if (value instanceof String) {
				mPushList.add((String) value);
			}
		}
		Collections.sort(mPushList, new Comparator<String>() {
			public int compare(String a, String b) {
				// Descending by field 7: for keys 5 and 12, compare gives 12 - 5 = 7, so the
				// message with key 12 comes first.
				return Integer.parseInt(b.split("::")[7]) - Integer.parseInt(a.split("::")[7]);
			}
		});
	}

	/**
	 * Marks the message read (its last field becomes 1) and starts the push screen for its type.
	 */
	private void openPush(String msg, int pushType) {
		SharedPreferences.Editor edit = getSharedPreferences(PREFERENCE, MODE_PRIVATE).edit();
		// Everything up to the last "::" is kept and "::1" added, so "...::12::0" is stored as
		// "...::12::1" under key "12".
		edit.putString(msg.split("::")[7], msg.substring(0, msg.lastIndexOf("::")) + "::1");
		edit.commit();
		// Reloaded so the row loses its bold unread look.
		InitPushData();
		mPushAdapter.notifyDataSetChanged();
		Intent i = new Intent();
		// The message is passed as it was before being marked read.
		i.putExtra("msg", msg);
		// Push type 0 and any unknown type open the live view.
		if (pushType == 1) {
			i.setClass(this, PushPlayBackActivity.class);
		} else if (pushType == 2) {
			i.setClass(this, PushImageActivity.class);
		} else {
			// Its switch button leads on to the playback (type 0).
			i.putExtra("type", 0);
			i.setClass(this, PushRealPlayActivity.class);
		}
		startActivity(i);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	/**
	 * Deletes the message under key, or every message when key is null, once confirmed.
	 */
	private void confirmDelete(int resId, final String key) {
		// The dialog cannot be cancelled by back; only confirm writes, and cancel closes it with
		// no change.
		new AlertDialog.Builder(this).setTitle(R.string.dahua).setMessage(resId).setCancelable(false)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor editor = getSharedPreferences(PREFERENCE, MODE_PRIVATE).edit();
						if (key == null) {
							editor.clear();
						} else {
							editor.remove(key);
						}
						editor.commit();
						InitPushData();
						mPushAdapter.notifyDataSetChanged();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private class myAdapter extends ArrayAdapter<String> {
		private LayoutInflater mInflater;
		private int mResouce;

		public myAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
			mResouce = textViewResourceId;
		}

		class ViewHolder {
			TextView AlarmName;
			TextView AlarmTime;
			TextView AlarmType;
			ImageView AlarmImg;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The ViewHolder stored as the tag saves the findViewById calls when a row is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(mResouce, null);
				holder.AlarmName = (TextView) convertView.findViewById(R.id.push_device);
				holder.AlarmTime = (TextView) convertView.findViewById(R.id.push_time);
				holder.AlarmType = (TextView) convertView.findViewById(R.id.push_type_name);
				holder.AlarmImg = (ImageView) convertView.findViewById(R.id.push_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// name::deviceId::channel::alarm type::time::push row id::push type::key::read
			final String[] pushMsg = mPushList.get(position).split("::");
			// Field 2 is the 0-based channel, shown 1-based: "2" shows as 3.
			holder.AlarmName.setText(pushMsg[0] + " - " + getString(R.string.channel_id) + " "
					+ (Integer.parseInt(pushMsg[2]) + 1));
			// An unread message shows in bold.
			holder.AlarmName.setTypeface(null, "0".equals(pushMsg[8]) ? Typeface.BOLD : Typeface.NORMAL);
			holder.AlarmTime.setText(pushMsg[4]);
			// Field 3, the alarm type code, becomes its text.
			holder.AlarmType.setText(UIUtility.getAlarmStringByType(getApplicationContext(), pushMsg[3]));
			holder.AlarmImg.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
			holder.AlarmImg.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Field 7 is the message's key, so only this message is removed once
					// confirmed.
					confirmDelete(R.string.clear_push_one, pushMsg[7]);
				}
			});
			return convertView;
		}
	}
}
