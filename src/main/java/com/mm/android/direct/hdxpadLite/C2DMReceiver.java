/*
 * Handles incoming push messages that name a device by uid, a channel number, an alarm type and a
 * time, joined by ::. The receiver resolves the local channel id and device name from
 * devicechannel.db, then for each matching row in the pushs table appends a record to the
 * pushMessage preferences and posts a status-bar notification that opens PushRecivierActivity.
 * Stored records form a numbered queue between the first and last counters, and the oldest record
 * is evicted, together with its image folder, once the preferences reach the size limit. The
 * database is opened per message and closed when handling ends.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.direct.c2dm.C2DMBaseReceiver;

import java.io.IOException;
import java.util.Map;

public class C2DMReceiver extends C2DMBaseReceiver{

	public static final String SENDER_ID = "YOUR_SENDER_ID";

	private static final String TAG = "C2DM";
	private static final String MESSAGE_KEY_ONE = "msg"; // key of the message in the push payload
	private static final String PREFERENCE = "pushMessage"; // preferrence name

	private static final int MESSAGECOUNT = 50; //max message count can store
	private SQLiteDatabase mDataBase; //database use to query message relative information
	private static final String DATABASENAME = "devicechannel.db"; 
	
	public C2DMReceiver() {
		super(SENDER_ID);
	}

	public C2DMReceiver(String senderId) {
		super(senderId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Extract the payload from the message
		Bundle extras = intent.getExtras();
		if (extras != null) {
			try {
				// A missing msg extra or a payload with fewer than five fields throws, is caught
				// below, and nothing is stored or shown.
				String msg = (String) extras.get(MESSAGE_KEY_ONE);
				Log.v(TAG, "C2DMReceiver message : " + msg);
				//push message from gcm format : device name::device uid::channel number::alarm type::alarm date time
				
				String pushMessage[] = msg.split("::");
				String devName = pushMessage[0];
				String devID = pushMessage[1]; //device uid
				String chnNum = pushMessage[2];
				String type = pushMessage[3];
				String time = pushMessage[4]; //alarm date time
				// Reopened for each message because the finally block closes and clears it.
				if(mDataBase == null){
					mDataBase = openOrCreateDatabase(DATABASENAME, Context.MODE_PRIVATE, null);
				}
				
				// Stays 0 when the uid or channel number has no row; with several rows the last
				// one wins.
				int chnID = 0;
				String chnSql = "select id from channels where did = (select id from devices where uid = ?) and num = ?";
				Cursor cur = mDataBase.rawQuery(chnSql, new String[]{devID,chnNum});
				while(cur.moveToNext()){
					chnID = cur.getInt(0);
					Log.v(TAG, "channelId : "+chnID);
				}
				cur.close();
				
				String devNameSql = "select devicename from devices where uid = ?";
				Cursor nameC = mDataBase.rawQuery(devNameSql, new String[]{devID});
				while(nameC.moveToNext()){
					// The name from the payload is used only when the uid is not in the devices
					// table.
					devName = nameC.getString(0);
				}
				nameC.close();
				String sql = "select id ,deviceId,pushtype from pushs where uid = ? and type = ? and channelId = ?";
				Cursor cursor=mDataBase.rawQuery(sql, new String[]{devID,type,String.valueOf(chnID)});
				// Each matching push row yields one stored record and one notification.
				while(cursor.moveToNext()){
					
					int push = cursor.getInt(2); //push choose detail or overview
					SharedPreferences smsData = context.getSharedPreferences(
							PREFERENCE, context.MODE_PRIVATE);
					int firstMsg = smsData.getInt("first", 0); //the first push message store in shared preference
					int lastMsg = smsData.getInt("last", 0); //the last push message store in shared preference
					SharedPreferences.Editor edit = smsData.edit(); //store this push message into shared prefernece
					Map<String, ?> resultMap = smsData.getAll();
					
					// The size counts every preference entry, including the first and last
					// counters once they have been written.
					if (resultMap.size() >= MESSAGECOUNT) {
						Log.d(TAG, "over count");
						// Skips numbers whose records were already removed, giving up once past
						// last.
						while (!resultMap.containsKey(String.valueOf(firstMsg))) {
							firstMsg++;
							if (firstMsg > lastMsg)
								break;
						}
						String delelemsg1 = (String) resultMap.get(String.valueOf(firstMsg));
						if (delelemsg1 != null) {
							String msgArray[] = delelemsg1.split("::");
							// Fields 4 and 5 of a stored record are the alarm time and the push
							// row id written by this method.
							String alarmtime = msgArray[4];
							String picpath = msgArray[5];
							String appName = context.getPackageName();
							// Keeps the last package segment with its leading dot, so a package
							// named a.b.app gives .app.
							appName = appName.substring(appName.lastIndexOf("."));
							SharedPreferences dataDevice = context
									.getSharedPreferences("demoDevice", context.MODE_PRIVATE);
							String pushId = dataDevice.getString(
									"pushId", null);
							AV_Time avtime = UIUtility.getTimeByString(alarmtime, "yyyy-MM-dd HH:mm:ss");
							String deletePath = "sdcard/" + appName + "/pushImage/" + pushId + "/"
									+ picpath + "/" + avtime.toString() + "/";
							UIUtility.DeleteFolder(deletePath);
							edit.remove(String.valueOf(firstMsg));
							firstMsg++;
							edit.putInt("first", firstMsg);
						} else {
							Log.d(TAG, "delete push msg error");
						}

					}
					// Record layout: name, deviceId from the push row, channel number, type, time,
					// push row id, push type, this record's sequence number and a trailing 0.
					String msg1 = devName + "::" + String.valueOf(cursor.getInt(1))
							+ "::" + chnNum + "::" + type + "::" + time + "::"
							+ String.valueOf(cursor.getInt(0))+"::"+push+"::"+lastMsg+"::"+0;
					Log.v(TAG, "deal message : "+msg1);
					// Keyed by the current last counter, which is then advanced and committed in
					// the same edit as any eviction.
					edit.putString(String.valueOf(lastMsg), msg1);
					lastMsg++;
					edit.putInt("last", lastMsg);
					edit.commit();

					String typeStr = UIUtility.getAlarmStringByType(this, type);
					typeStr = typeStr + "    " + devName;
					NotificationManager mNotification = (NotificationManager) getSystemService("notification"); 
					Notification notifycation = new Notification(R.drawable.icon, typeStr, System.currentTimeMillis());
					long[] vibrate = {100, 250, 100, 500};
					notifycation.vibrate = vibrate;
					notifycation.defaults = Notification.DEFAULT_SOUND ;

					Intent intentPush = new Intent();
					//open the push activity to message when click the push message in status bar
					intentPush.putExtra("type", true);
					intentPush.putExtra("msg", msg1);
					intentPush.putExtra("pushType", push);
					intentPush.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intentPush.setClass(this, PushRecivierActivity.class);
					// Request code 0 with FLAG_UPDATE_CURRENT makes the existing pending intent
					// carry this latest message's extras.
					PendingIntent contentIntent = PendingIntent
							.getActivity(this, 0, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
					notifycation.setLatestEventInfo(this, time, typeStr, contentIntent);
					// Uses a fixed notification id, so each alarm replaces the notification shown
					// before it.
					mNotification.notify(R.string.app_name, notifycation);
				}
				cursor.close();

			} catch (Exception e) {
				Log.d(TAG, "deal push message error");
				e.printStackTrace();
			} finally{
				// Runs even after an exception, so the database never stays open between messages.
				if(mDataBase != null && mDataBase.isOpen()){
					mDataBase.close();
					mDataBase = null;
				}
			}

		}

	}

	@Override
	public void onError(Context context, String errorId) {
		Log.v(TAG, "C2DMReceiver error");
	}

	@Override
	public void onRegistered(Context context, String registrationId)
			throws IOException {
		super.onRegistered(context, registrationId);
		Log.v(TAG, "C2DMReceiver Register");
	}

	@Override
	public void onUnregistered(Context context) {
		super.onUnregistered(context);
		Log.v(TAG, "C2DMReceiver UnRegister");
	}
	
	@Override
	public void onDestroy(){
        if(mDataBase != null && mDataBase.isOpen()){
            mDataBase.close();
            mDataBase = null;
        }
        super.onDestroy();
    }

}
