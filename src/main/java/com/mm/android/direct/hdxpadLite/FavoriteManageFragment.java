/*
 * Shows favourite channels from the local SQLite database as a two-level expandable list: one
 * header for individually favourited channels and one header per saved group, with channel rows
 * under each. initData fills mAllList with every header and child but puts only the headers in
 * mParentList, so the list starts collapsed. Clicking a header expands it by copying its children
 * from mAllList into mParentList right after it, or collapses it by removing the deeper rows that
 * follow. TreeViewAdapter draws mParentList and, for the selected row, shows a delete icon whose
 * dialogs update the database and remove entries from both lists. The database is opened in
 * onCreateView before initData queries it and closed in onDestroyView.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 收藏
 */
public class FavoriteManageFragment extends Fragment {

	/** 数据库 */
	private SQLiteDatabase mDB;
	/** ListView展示内容 */
	private ArrayList<ListElement> mParentList = new ArrayList<ListElement>();
	/** 总数据 */
	private ArrayList<ListElement> mAllList = new ArrayList<ListElement>();
	/** 适配器 */
	private TreeViewAdapter mAdapter = null;
	/**
	 * Delete icon currently shown, paired with preEle; the next click hides it and clears preEle's
	 * show flag before selecting another row.
	 */
	private View preView;
	private ListElement preEle;

	/**
	 * Header last drawn with isOnline 1; clicking another header resets it to 0, so getView
	 * attaches a delete listener only to the newly chosen header.
	 */
	private ListElement tempEle;

	/**
	 * Used both as the id of the simple-favourites header and as the parent of its children;
	 * clicks and the adapter compare against it to tell simple favourites from group members.
	 */
	private static final int SIMPLEID = -2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Opened read/write because the delete dialogs run UPDATE and DELETE through this handle.
		mDB = this.getActivity().openOrCreateDatabase("devicechannel.db", SQLiteDatabase.OPEN_READWRITE, null);

		View view = inflater.inflate(R.layout.list, container, false);

		// 初始化数据
		initData();

		// 找到控件并添加其监听事件
		getViewElement(view);
		return view;

	}

	/**
	 * Clearing first keeps a repeated call from duplicating rows. Headers get level 0, parent -3
	 * and groupId -1; children get level 1.
	 */
	private void initData() {

		mParentList.clear();
		mAllList.clear();

		String simpleFavSQL = "SELECT c.id,c.num,c.name,d.devicename FROM channels c,devices d WHERE c.isfavorite = 1  AND d.id = c.did";
		Cursor cursor = mDB.rawQuery(simpleFavSQL, null);
		// The simple header is added only if at least one channel is favourited, so an empty
		// result shows no header; its children carry parent SIMPLEID, which expanding that header
		// matches on.
		if (cursor.getCount() > 0) {
			ListElement simpleParent = new ListElement(SIMPLEID, -1, getString(R.string.favorite_simple), false, true, -3, null, 0, false, 0, 0, -1);
			mParentList.add(simpleParent);
			mAllList.add(simpleParent);
		}
		while (cursor.moveToNext()) {
			ListElement simpleChild = new ListElement(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), true, false, SIMPLEID, cursor.getString(3), 1, false, 0, 1, -1);
			mAllList.add(simpleChild);
		}
		cursor.close();

		String groupSQL = "SELECT id,name,channelMap FROM groups";
		Cursor cursor2 = mDB.rawQuery(groupSQL, null);
		while (cursor2.moveToNext()) {
			int id = cursor2.getInt(0);
			String groupName = cursor2.getString(1);
			ListElement groupParent = new ListElement(id, -1, groupName, false, true, -3, null, 0, false, 0, 0, -1);
			mParentList.add(groupParent);
			mAllList.add(groupParent);
			// Each comma-separated entry is cut at the first '&', and the part before it is used
			// as a channel id.
			String[] channels = cursor2.getString(2).split(",");
			for (int i = 0; i < channels.length; i++) {
				String channelId = channels[i].split("&")[0];
				String grouupChannelSQL = "SELECT c.id,c.name,d.devicename,c.num FROM channels c,devices d WHERE d.id = c.did AND c.id = ?";
				// The id is passed as a bound argument; an id with no matching channel row adds no
				// child. Group children get parent -3 and groupId = id, so only the groupId test
				// finds them on expand.
				Cursor cursor3 = mDB.rawQuery(grouupChannelSQL, new String[] { channelId });
				while (cursor3.moveToNext()) {
					ListElement groupChild = new ListElement(cursor3.getInt(0), -1, cursor3.getString(1), true, false, -3, cursor3.getString(2), 1, false, 0, 0, id);
					mAllList.add(groupChild);
				}
				cursor3.close();
			}
		}
		cursor2.close();

	}

	/**
	 * With flag 0 the dialog offers confirm and cancel, and confirm clears the channel's favourite
	 * flag and drops it from both lists; any other flag gives a message with a single button that
	 * only closes it.
	 */
	private void CreateDialog(int flag, int msg, final ListElement current) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dahua).setMessage(msg);

		if (flag == 0) {
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String sql = "UPDATE channels SET isfavorite = 0 WHERE id = " + current.getId();
					mDB.execSQL(sql);

					// Removing from mParentList hides the row at once; removing from mAllList
					// keeps it from coming back on the next expand.
					mParentList.remove(current);
					mAllList.remove(current);

					mAdapter.notifyDataSetChanged();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		} else {
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		}

		builder.show();
	}

	/**
	 * The title and the left and right buttons belong to the activity, not the inflated view, so
	 * they are looked up there. The edit button swaps in EditFavoriteFragment and adds it to the
	 * back stack so Back returns here.
	 */
	private void getViewElement(View view) {
		ListView listView = (ListView) view.findViewById(R.id.item_list);
		((TextView) this.getActivity().findViewById(R.id.right_title)).setText(R.string.favorite);
		Button left = (Button) this.getActivity().findViewById(R.id.left_button);
		left.setVisibility(View.INVISIBLE);
		Button right = (Button) this.getActivity().findViewById(R.id.right_button);
		right.setText(R.string.edit);
		right.setTextColor(Color.WHITE);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment editFavoriteFragment = new EditFavoriteFragment();
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.device_list_frage, editFavoriteFragment);
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		// The adapter reads mParentList directly, so every change to that list is followed by
		// notifyDataSetChanged.
		mAdapter = new TreeViewAdapter(getActivity());
		listView.setAdapter(mAdapter);
		((View) (listView.getParent())).setBackgroundColor(0x00000000);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long rowId) {

				// Positions index mParentList because that is what the adapter shows.
				final ListElement current = mParentList.get(position);
				RelativeLayout r = (RelativeLayout) itemView;

				// Header click: hide the previous delete icon, clear isOnline on the previously
				// drawn header, then mark this header isOnline 1 and shown so getView gives its
				// icon a delete listener.
				if (current.isMhasChild()) {
					if (preView != null) {
						preEle.setShow(false);
						preView.setVisibility(View.GONE);
					}
					if (tempEle != null) {
						tempEle.setIsOnline(0);
					}
					current.setIsOnline(1);
					preEle = current;
					preEle.setShow(true);
					// Collapse removes the unbroken run of rows after the header with a higher
					// level, stopping at the next header. E.g. header at 0 (level 0), children at
					// 1 and 2 (level 1), header at 3: rows 1 and 2 go.
					if (current.isExpanded()) {
						current.setExpanded(false);
						ArrayList<ListElement> temp = new ArrayList<ListElement>();
						for (int i = position + 1; i < mParentList.size(); i++) {
							if (current.getLevel() < mParentList.get(i).getLevel()) {
								temp.add(mParentList.get(i));
							} else {
								break;
							}
						}

						// Collected first and removed afterwards, because removing while looping
						// by index would shift the remaining rows.
						mParentList.removeAll(temp);

						mAdapter.notifyDataSetChanged();
					} else {
						current.setExpanded(true);
						// children are walked from the end, so inserting each right below the parent keeps their order
						int j = 1;
						int level = current.getLevel();
						for (int i = mAllList.size() - 1; i > 0; i--) {
							// Simple children match through parent, group children through
							// groupId. Setting level + 1 is what lets collapse find them again.
							if ((current.getId() == mAllList.get(i).getParent()) || (current.getId() == mAllList.get(i).getGroupId())) {
								mAllList.get(i).setLevel(level + 1);
								mAllList.get(i).setExpanded(false);
								mParentList.add(position + j, mAllList.get(i));
							}

						}
						mAdapter.notifyDataSetChanged();
					}
				} else {
					// Only simple-favourite channels get a selectable delete icon here; a click on
					// a group child changes nothing.
					if (current.getParent() == SIMPLEID) {
						if (preView != null) {
							preEle.setShow(false);
							preView.setVisibility(View.GONE);
						}
						// The icon is taken from the clicked row, so the listener below belongs to
						// that row's view.
						preView = (r).findViewById(R.id.change_item_icon);
						preView.setVisibility(View.VISIBLE);
						preEle = current;
						preEle.setShow(true);

						preView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (current.getParent() == SIMPLEID) {
									CreateDialog(0, R.string.cancel_channel_favorite, current);
								} else {
									CreateDialog(1, R.string.group_child_nodelete, current);
								}

							}
						});

						mAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	// ListView的适配器
	private class TreeViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int mIconCollapse = R.drawable.list_header_fold;
		private int mIconExpand = R.drawable.list_header_unfold;

		public TreeViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mParentList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are reused through ViewHolder, so every property set for one row type is reset
			// below for the other.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.changel_item, null);
				holder = new ViewHolder();
				holder.Expandicon = (ImageView) convertView.findViewById(R.id.changel_id);
				holder.deviceIcon = (ImageView) convertView.findViewById(R.id.changel_icon);
				holder.deviceName = (TextView) convertView.findViewById(R.id.changel_item_dname);
				holder.channelName = (TextView) convertView.findViewById(R.id.changel_item_cname);
				holder.channelIcon = (ImageView) convertView.findViewById(R.id.change_item_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			convertView.setBackgroundResource(R.drawable.item_background);
			int level = mParentList.get(position).getLevel();
			// Indents by 35 px per level, e.g. level 1 gives a left padding of 35.
			holder.Expandicon.setPadding(35 * level, holder.Expandicon.getPaddingTop(), 0, holder.Expandicon.getPaddingBottom());

			final ListElement l = mParentList.get(position);
			holder.channelIcon.setImageResource(R.drawable.list_delete);
			holder.channelName.setTextSize(13);
			holder.channelName.setTypeface(null, Typeface.NORMAL);
			if (l.isShow()) {
				holder.channelIcon.setVisibility(View.VISIBLE);
			} else {
				holder.channelIcon.setVisibility(View.GONE);
			}

			// Elements without a parent are headers; everything else is drawn as a channel row.
			if (!l.isMhasParent()) {
				convertView.setBackgroundResource(R.drawable.item_background);
				holder.deviceIcon.setVisibility(View.GONE);
				holder.channelName.setVisibility(View.VISIBLE);
				holder.channelName.setText(l.getName());
				holder.channelName.setTextSize(18);
				holder.channelName.setTypeface(null, Typeface.BOLD);
				holder.deviceName.setVisibility(View.GONE);
				holder.Expandicon.setVisibility(View.VISIBLE);
				if (l.isExpanded()) {
					holder.Expandicon.setImageResource(mIconExpand);
				} else {
					holder.Expandicon.setImageResource(mIconCollapse);
				}
				// On confirm, the simple header clears every favourite flag in the database, then
				// removes itself and all SIMPLEID children from both lists, collecting them first
				// so the lists are not changed while being iterated.
				if (l.getId() == SIMPLEID) {

					if (l.getIsOnline() == 1) {
						tempEle = l;
						preView = holder.channelIcon;
						holder.channelIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								new AlertDialog.Builder(getActivity()).setTitle(R.string.dahua).setMessage(R.string.cancel_channel_favorite_all).setCancelable(false)
										.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												String sql = "UPDATE channels SET isfavorite = 0 WHERE isfavorite = 1";
												mDB.execSQL(sql);
												mParentList.remove(l);
												mAllList.remove(l);
												ArrayList<ListElement> temp = new ArrayList<ListElement>();
												for (ListElement le : mParentList) {
													if (le.getParent() == SIMPLEID) {
														temp.add(le);
													}
												}
												mParentList.removeAll(temp);
												temp.clear();
												for (ListElement le : mAllList) {
													if (le.getParent() == SIMPLEID) {
														temp.add(le);
													}
												}
												mAllList.removeAll(temp);

												mAdapter.notifyDataSetChanged();
											}
										}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										}).show();
							}
						});
					}

				} else if (l.getIsOnline() == 1) {
					tempEle = l;
					preView = holder.channelIcon;
					holder.channelIcon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(getActivity()).setTitle(R.string.dahua).setMessage(R.string.cancel_group_favorite).setCancelable(false)
									.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {

											int gId = l.getId();
											mDB.delete("groups", "id=?", new String[] { String.valueOf(gId) });
											mParentList.remove(l);
											mAllList.remove(l);
											ArrayList<ListElement> temp = new ArrayList<ListElement>();
											for (ListElement le : mParentList) {
												if (le.getGroupId() == gId) {
													temp.add(le);
												}
											}
											mParentList.removeAll(temp);
											temp.clear();
											for (ListElement le : mAllList) {
												if (le.getGroupId() == gId) {
													temp.add(le);
												}
											}
											mAllList.removeAll(temp);
											mAdapter.notifyDataSetChanged();
										}
									}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).show();
						}
					});
				}
			} else {
				// Channel rows show the channel name in deviceName and the device name in
				// channelName.
				convertView.setBackgroundResource(R.drawable.favorite_list_backgroud);
				holder.Expandicon.setVisibility(View.INVISIBLE);
				holder.deviceIcon.setVisibility(View.VISIBLE);
				holder.deviceIcon.setImageResource(R.drawable.channel);
				holder.deviceName.setVisibility(View.VISIBLE);
				holder.deviceName.setText(l.getName());
				holder.channelName.setVisibility(View.VISIBLE);
				holder.channelName.setText(l.getParentName());
				// A listener is attached only while the row is selected, matching the icon's
				// visibility above.
				if (l.isShow()) {
					holder.channelIcon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (l.getParent() == SIMPLEID) {
								CreateDialog(0, R.string.cancel_channel_favorite, l);
							} else {
								CreateDialog(1, R.string.group_child_nodelete, l);
							}

						}
					});
				}
			}
			return convertView;
		}

		class ViewHolder {
			ImageView Expandicon;
			ImageView channelIcon;
			ImageView deviceIcon;
			TextView deviceName;
			TextView channelName;
		}

	}

	@Override
	public void onDestroyView() {

		// Setting mDB to null after closing lets a second call skip the close.
		if (mDB != null && mDB.isOpen()) {
			mDB.close();
			mDB = null;
		}
		super.onDestroyView();
	}
}
