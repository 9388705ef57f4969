package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IViewListener;
import java.util.List;
import java.util.Map;

public class PlayBackActivity extends Activity implements IViewListener,
		IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener {
	/**
	 * Rows come from mPushDeviceList, not the list given to the adapter, so it must change
	 * together with the data behind each row.
	 */
	private myAdapter mPushAdapter;
	private List<Map<String, String>> mPushDeviceList;
    /**
     * When true, each row shows its delete icon.
     */
    private boolean mEditMode = false;
	private class myAdapter extends ArrayAdapter<Object> {

		private LayoutInflater mInflater;
		private int mResouce;

		@Override
		public int getCount() {
			// The row count follows mPushDeviceList, not the list passed to the superclass.
			return mPushDeviceList.size();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// Recycled rows keep their ViewHolder in the tag, so the findViewById lookups only run
			// when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(mResouce, null);
				holder.AlarmMsg = (TextView) convertView
						.findViewById(R.id.push_id);
				holder.AlarmName = (TextView) convertView
						.findViewById(R.id.push_device);
				holder.AlarmTime = (TextView) convertView
						.findViewById(R.id.push_time);
				holder.AlarmImg = (ImageView) convertView
						.findViewById(R.id.push_img);
				holder.AlarmType = (TextView) convertView
						.findViewById(R.id.push_type_name);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each map must hold all five keys with non-null values; a missing one throws here.
			String AlarmName = ((String) mPushDeviceList.get(position).get("alarmDevice")).toString();
			String AlarmTime = ((String) mPushDeviceList.get(position).get("alarmTime")).toString();
			String AlarmType = ((String) mPushDeviceList.get(position).get("alarmType")).toString();
			String AlarmMsg = ((String) mPushDeviceList.get(position).get( "alarmMsg")).toString();
			final String AlarmKey = ((String) mPushDeviceList.get(position).get("alarmKey")).toString();

			holder.AlarmMsg.setHint(AlarmMsg);
			holder.AlarmName.setText(AlarmName);
			holder.AlarmTime.setText(AlarmTime);
			holder.AlarmType.setText(AlarmType);
			// Recycled rows keep their last visibility, so the icon is hidden first and shown
			// again only in edit mode.
			holder.AlarmImg.setVisibility(View.GONE);
			if(mEditMode){
				holder.AlarmImg.setVisibility(View.VISIBLE);
			}
			// The listener is set on every bind so a recycled row deletes its current key, not the
			// key it was first built for.
			holder.AlarmImg.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					new AlertDialog.Builder(PlayBackActivity.this)
					.setTitle(R.string.dahua)
					.setMessage(R.string.clear_push_one)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int id) {
							SharedPreferences sp = getSharedPreferences("pushMessage", 0);
							SharedPreferences.Editor editor = sp.edit();
							editor.remove(AlarmKey);
							// commit() writes before returning, so the removal is stored before
							// InitPushData runs and the list is redrawn.
							editor.commit();
							InitPushData();
							mPushAdapter
									.notifyDataSetChanged();
						}
					})
					.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int which) {
							dialog.cancel();
						}
					}).show();
					
				}
			});
			

			return convertView;
		}

		/**
		 * The resource id is inflated as the whole row layout, not just a single text view.
		 */
		public myAdapter(Context context, int textViewResourceId,
				List objects) {
			super(context, textViewResourceId, objects);

			mInflater = LayoutInflater.from(context);
			mResouce = textViewResourceId;
		}

		class ViewHolder {
			TextView AlarmMsg;
			TextView AlarmName;
			TextView AlarmTime;
			TextView AlarmType;
			ImageView AlarmImg;
		}
	}
}
