package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IViewListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Playback screen: a device and channel tree in popups, 16 surface windows, and a time range
 * picked with the start and end buttons.
 */
public class PlayBackActivity extends Activity implements IViewListener,
        IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener {

    /**
     * Screen geometry of one surface window. The drag-and-drop hit test uses only start and end,
     * as the top-left and bottom-right corners.
     */
    class WindowParam {

        Point start;
        Point center;
        Point end;
        int width;
        int height;

        public WindowParam(int width, int height, Point start, Point center,
                Point end) {
            this.width = width;
            this.height = height;
            this.start = start;
            this.center = center;
            this.end = end;
        }
    }

    private TreeViewAdapter mAdapter;
    /**
     * Fixed at 16 slots. The open-channel checks below loop over all 16 and treat index 15 as the
     * last one.
     */
    private SurfaceWindow[] mSurfaceWindows = new SurfaceWindow[16];
    private int mCurrentChooseId = 0;
    private boolean mIsPortrait = true;
    private int mScreenHeight;
    private boolean mLongTouch = false;
    private RelativeLayout mRootView;
    private PopupWindow mPopupWindow;
    private Button eTime;
    /**
     * eTime and sTime keep their time as epoch millis in the view tag, and setDate casts that tag
     * back to Long. InitDeviceList must set both tags before a date can be picked.
     */
    private Button sTime;
    private boolean mIsPicChannel = false;
    private LinearLayout mPictureView;
    private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();
    private ListView mDeviceListView;
    private ListElement mCurrentElement;
    private boolean mEditMode = false;
    /**
     * Rows currently shown in the tree, with collapsed subtrees removed. mAllList keeps every
     * element.
     */
    private ArrayList<ListElement> mParentList = new ArrayList<ListElement>();
    private ArrayList<ListElement> mAllList = new ArrayList<ListElement>();
    private myAdapter mPushAdapter;
    private List<Map<String, String>> mPushDeviceList;
    private Activity mActivity;

    /**
     * The push data must be loaded before the view is built, because the view reads the loaded
     * list.
     */
    private void openPushList(View v) {
        InitPushData();
        initPushView(v);
    }

    /**
     * Rebuilds the list from scratch from every entry in the "pushMessage" preferences. The cast
     * assumes every stored value is a String.
     */
    private void InitPushData() {
        mPushDeviceList = null;
        mPushDeviceList = new ArrayList<Map<String, String>>();
        SharedPreferences pushMessage = getSharedPreferences("pushMessage",
                Context.MODE_PRIVATE);
        Map<String, ?> pushMap = pushMessage.getAll();
        Iterator<?> it = pushMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String> entry = (Entry<String, String>) it.next();
            String msg = entry.getValue();
            // Value fields split on "::": 0 is the device name, 2 is the zero-based channel, 3 is
            // the alarm type and 4 is the time. Field 1 is not read. Fewer than five fields
            // throws.
            String pushMsg[] = msg.split("::");
            String strDevName = pushMsg[0];
            // Shown one-based, so a stored "0" displays as channel 1.
            String strChnNum = String.valueOf(Integer.parseInt(pushMsg[2]) + 1);
            String strAlarmType = UIUtility.getAlarmStringByType(
                    getApplicationContext(), pushMsg[3]);
            String strDateTime = pushMsg[4];
            Map<String, String> showMap = new HashMap<String, String>();
            showMap.put("alarmKey", entry.getKey());
            showMap.put("alarmType", strAlarmType);
            showMap.put("alarmDevice",
                    strDevName + " - " + getString(R.string.channel_id) + " "
                            + strChnNum);
            showMap.put("alarmTime", strDateTime);
            showMap.put("alarmMsg", msg);
            mPushDeviceList.add(showMap);
        }
        // Keys must parse as int, or the sort throws.
        sort(mPushDeviceList);
    }

    private void initPushView(View v) {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pushView = inflater.inflate(R.layout.push_message_list, null);

        ImageView deleteView = (ImageView) pushView
                .findViewById(R.id.delete_push);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        PlayBackActivity.this);
                builder.setTitle(R.string.dahua)
                        .setMessage(R.string.clear_push).setCancelable(false)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        SharedPreferences pushMessage = getSharedPreferences(
                                                "pushMessage",
                                                Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = pushMessage
                                                .edit();
                                        // commit() writes synchronously, so the reload on the next
                                        // line sees the emptied preferences.
                                        editor.clear();
                                        editor.commit();
                                        InitPushData();
                                        mPushAdapter.notifyDataSetChanged();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).show();
            }
        });
        ImageView alterView = (ImageView) pushView.findViewById(R.id.alter_push);
        alterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEditMode == false) {
                    mEditMode = true;
                } else {
                    mEditMode = false;
                }
                mPushAdapter.notifyDataSetChanged();
            }
        });
        ListView pushList = (ListView) pushView
                .findViewById(R.id.push_message_list);
        mPushAdapter = new myAdapter(PlayBackActivity.this,
                R.layout.push_message_item, mDeviceList);
        pushList.setAdapter(mPushAdapter);
        pushList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // The row must be a RelativeLayout whose first child is a TextView. Its hint
                // carries the message passed to openPushChannel.
                RelativeLayout r = (RelativeLayout) arg1;
                TextView idText = (TextView) r.getChildAt(0);
                String msg = idText.getHint().toString();
                openPushChannel(msg);
                hidePopWindow();
            }
        });

        int height;
        hidePopWindow();
        if (mIsPortrait) {
            height = 500;
        } else {
            height = 2 * mScreenHeight / 3;
        }

        mPopupWindow = new PopupWindow(pushView, 400, height);

        Drawable d = mActivity.getResources().getDrawable(
                R.drawable.dh_background);
        mPopupWindow.setBackgroundDrawable(d);
        mPopupWindow.setFocusable(true);
        mPopupWindow.update();
        mPopupWindow.showAsDropDown(v, 0, 0);
    }

    /**
     * Bubble sort, descending by numeric key, so keys 3, 10, 7 end up as 10, 7, 3, not in string
     * order. Empty and single-item lists are left unchanged.
     */
    private void sort(List<Map<String, String>> list) {
        for (int i = 0; i < list.size(); i++) {
            for (int j = 0; j < list.size() - i - 1; j++) {
                int key1 = Integer.parseInt(list.get(j).get("alarmKey"));
                int key2 = Integer.parseInt(list.get(j + 1).get("alarmKey"));
                if (key1 < key2) {
                    Map<String, String> tempMap = list.get(j);
                    list.set(j, list.get(j + 1));
                    list.set(j + 1, tempMap);
                }
            }
        }
    }

    private void showDeviceListPopWindow(View v) {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View deviceView = inflater.inflate(R.layout.playback_list, null);
        deviceView.setBackgroundResource(R.drawable.popwindow_bg);

        InitDeviceData(deviceView);

        int height;
        hidePopWindow();
        if (mIsPortrait) {
            height = 500;
        } else {
            height = mScreenHeight / 2;
        }
        mPopupWindow = new PopupWindow(deviceView, 300, height);
        Drawable d = mActivity.getResources().getDrawable(
                R.drawable.dh_background);
        mPopupWindow.setBackgroundDrawable(d);
        mPopupWindow.setFocusable(true);
        mPopupWindow.update();
        mPopupWindow.showAsDropDown(v, 0, 0);

    }

    private void showDatePopWindow(final View v) {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dateView = inflater.inflate(R.layout.playback_date, null);
        final DatePicker date = (DatePicker) dateView
                .findViewById(R.id.playback_date);
        final TimePicker time = (TimePicker) dateView
                .findViewById(R.id.playback_time);
        time.setIs24HourView(true);
        Time t = new Time();
        t.setToNow();
        // Only the hour is preset. The minute keeps the picker's own default.
        time.setCurrentHour(t.hour);

        if (!mIsPortrait) {
            hidePopWindow();
            mPopupWindow = new PopupWindow(dateView, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // An empty background drawable, so the focusable popup closes on an outside touch.
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setFocusable(true);
            mPopupWindow.update();
            mPopupWindow.showAsDropDown(v, 0, 0);
            // In landscape the picked value is applied on every dismissal, including a touch
            // outside. There is no cancel path.
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setDate(date, time, v);
                }
            });
        } else {
            int i1;
            if (v == sTime)
                i1 = R.string.playBack_startTime;
            else
                i1 = R.string.playBack_endTime;
            // The dialog supplies its own frame, so the layout background is removed.
            dateView.setBackgroundResource(0);
            new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(i1).setView(dateView).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Clearing focus makes the pickers commit any value still being typed before
                    // it is read.
                    date.clearFocus();
                    time.clearFocus();

                    date.invalidate();
                    time.invalidate();
                    setDate(date, time, v);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
        }
    }

    /**
     * Applies the picked time to the start or end button and keeps start <= end. A start later
     * than the end moves the end to the same time. An end earlier than the start moves the start
     * to it.
     */
    private void setDate(DatePicker date, TimePicker time, View v) {
        int year = date.getYear();
        int month = date.getMonth() + 1;
        int day = date.getDayOfMonth();

        int hour = time.getCurrentHour();
        int minute = time.getCurrentMinute();
        String text = null;
        Time t = new Time();
        // Time months are zero-based, so the picker's month is used again here after the +1 for
        // display.
        t.set(0, minute, hour, day, month - 1, year);
        if (v == sTime) {
            text = String.format("%d-%02d-%02d  %02d:%02d", year, month, day,
                    hour, minute);
            Time endTime = new Time();
            endTime.set((Long) eTime.getTag());
            if (t.after(endTime)) {
                String endText = String.format("%d-%02d-%02d  %02d:%02d", year,
                        month, day, hour, minute);
                eTime.setText(endText);
                eTime.setTag(t.toMillis(true));
            }
        } else if (v == eTime) {
            text = String.format("%d-%02d-%02d  %02d:%02d", year, month, day,
                    hour, minute);
            Time startTime = new Time();
            startTime.set((Long) sTime.getTag());
            if (t.before(startTime)) {
                String startText = String.format("%d-%02d-%02d  %02d:%02d",
                        year, month, day, hour, minute);
                sTime.setText(startText);
                sTime.setTag(t.toMillis(true));
            }
        }

        // v must be sTime or eTime. For any other view, text stays null.
        Button btn = (Button) v;
        btn.setText(text);
        btn.setTag(t.toMillis(true));

    }

    /**
     * Dismisses but keeps the reference. Callers replace mPopupWindow right afterwards.
     */
    private void hidePopWindow() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }

    }

    /**
     * Sets up the time buttons and the device tree. The end time starts at now and the start time
     * at one hour earlier.
     */
    private void InitDeviceList(View deviceLayout) {
        sTime = (Button) deviceLayout.findViewById(R.id.playback_stime);
        Time t = new Time();
        t.setToNow();
        int year = t.year;
        int month = t.month + 1;
        int day = t.monthDay;

        int hour = t.hour;
        int minute = t.minute;
        long millis = t.toMillis(true);
        eTime = (Button) deviceLayout.findViewById(R.id.playback_etime);
        eTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePopWindow(v);
            }
        });

        String eText = String.format("%d-%02d-%02d  %02d:%02d", year, month,
                day, hour, minute);
        eTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dh_endtime, 0,
                0, 0);
        eTime.setText(eText);
        eTime.setTag(t.toMillis(true));

        // Computed from millis so the hour and day roll back correctly. For example, 00:20 becomes
        // 23:20 on the previous day.
        t.set(millis - 1 * 3600000);
        year = t.year;
        month = t.month + 1;
        day = t.monthDay;
        hour = t.hour;
        minute = t.minute;

        String sText = String.format("%d-%02d-%02d  %02d:%02d", year, month,
                day, hour, minute);
        sTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePopWindow(v);
            }
        });

        sTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dh_starttime,
                0, 0, 0);
        sTime.setText(sText);
        sTime.setTag(t.toMillis(true));

        mDeviceListView = (ListView) deviceLayout
                .findViewById(R.id.playback_list);

        mPictureView = (LinearLayout) deviceLayout
                .findViewById(R.id.play_back_pic_list);
        ImageButton picChannelBack = (ImageButton) mPictureView
                .findViewById(R.id.picture_channel_back);
        picChannelBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPictureView.setVisibility(View.GONE);
                mDeviceListView.setVisibility(View.VISIBLE);
            }
        });

        mAdapter = new TreeViewAdapter(PlayBackActivity.this);
        mDeviceListView.setAdapter(mAdapter);
        // Drag-and-drop of a channel onto a surface window. This is only active in landscape after
        // a long click sets mLongTouch. It always returns false, so the list still scrolls and
        // clicks normally.
        mDeviceListView.setOnTouchListener(new View.OnTouchListener() {
            // Held by the listener across events and reset to -1 after a channel is opened.
            int index = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mLongTouch && !mIsPortrait) { // After a long click, the
                    // pop window follows the
                    // moving finger
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            int rawX = (int) event.getRawX();
                            int rawY = (int) event.getRawY();
                            // The drag image follows the finger. The -1 values keep the popup's
                            // current width and height.
                            mPopupWindow.update(rawX - 150, rawY - 18, -1, -1);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Drop operation judgment
                            mLongTouch = false;
                            mPopupWindow.dismiss();
                            mAdapter.notifyDataSetChanged();
                            // Raw X is shifted left by 300, the width given to the device list
                            // popup, before it is compared with window coordinates.
                            int clickX = (int) event.getRawX() - 300;
                            int clickY = (int) event.getRawY();
                            int showWindowCount = getShowWindowCount();
                            // Only the windows currently shown are hit-tested. Bounds are
                            // exclusive, so a drop exactly on an edge misses.
                            for (int i = 0; i < showWindowCount; i++) {
                                WindowParam tempParam = mSurfaceWindows[i].WindowParam;
                                if (tempParam == null) {
                                    continue;
                                }
                                if ((tempParam.start.x < clickX)
                                        && (clickX < tempParam.end.x)
                                        && (tempParam.start.y < clickY)
                                        && (clickY < tempParam.end.y)) {
                                    index = i;
                                    break;
                                }
                            }

                            // Drop window id.
                            if (index != -1) {
                                // The channel opens only after all 16 windows are checked. A
                                // window with no playback counts as id -1.
                                for (int i = 0; i < 16; i++) {
                                    int openId = -1;
                                    if (mSurfaceWindows[i].playback != null) {
                                        openId = mSurfaceWindows[i].localChannelId;
                                    }

                                    if (openId == mCurrentElement.getId()) {
                                        String text = getString(R.string.channel_is_open);
                                        showToastCenter(text);
                                        break;
                                    }

                                    if (i == 15) {
                                        openChanneById(mCurrentElement.getId(),
                                                mCurrentElement.getNum(),
                                                mCurrentElement.getParentName(),
                                                mCurrentElement.getName(),
                                                index);
                                        index = -1;
                                    }

                                }

                            }
                            break;
                    }
                }
                return false;
            }
        });

        mDeviceListView
                .setOnItemLongClickListener(new OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0,
                            View arg1, int arg2, long arg3) {
                        // Only landscape leaf rows start a drag. The original row is hidden while
                        // the drag image is shown, and the redraw on drop shows it again.
                        mCurrentElement = mParentList.get(arg2);
                        if (!mIsPortrait // If portrait, you can't drag and drop
                                && !mCurrentElement.isMhasChild()) {
                            ImageView mFlingView = new ImageView(
                                    PlayBackActivity.this);
                            mFlingView.setAdjustViewBounds(true);
                            mFlingView.setScaleType(ScaleType.CENTER);
                            mFlingView.setImageResource(R.drawable.select_cell);
                            if (null != mPopupWindow) {
                                mPopupWindow.dismiss();
                                mPopupWindow = null;
                            }
                            mPopupWindow = new PopupWindow(mFlingView,
                                    LayoutParams.WRAP_CONTENT,
                                    LayoutParams.WRAP_CONTENT);
                            Rect rect = new Rect();
                            arg1.getGlobalVisibleRect(rect);
                            mPopupWindow.showAtLocation(mRootView,
                                    Gravity.LEFT | Gravity.TOP, rect.left,
                                    rect.top);
                            mLongTouch = true; // After a long click, the pop
                            // window follows the moving
                            // finger.
                            arg1.setVisibility(View.INVISIBLE);
                        }
                        // Not consumed, so the long click is still reported onward.
                        return false;
                    }
                });

        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // A leaf opens in the currently chosen window unless some window already plays it.
                // A group toggles open or closed, except in picture-channel landscape mode, where
                // it opens the picture view instead.
                mCurrentElement = mParentList.get(arg2);

                if (!mCurrentElement.isMhasChild()) {

                    for (int i = 0; i < 16; i++) {
                        int openId = -1;
                        if (mSurfaceWindows[i].playback != null) {
                            openId = mSurfaceWindows[i].localChannelId;
                        }

                        if (openId == mCurrentElement.getId()) {
                            String text = getString(R.string.channel_is_open);
                            showToastCenter(text);
                            return;
                        }
                    }
                    hidePopWindow();
                    openChanneById(mCurrentElement.getId(), mCurrentElement.getNum(), mCurrentElement.getParentName(), mCurrentElement.getName(), mCurrentChooseId);
                } else {
                    if (mCurrentElement.isExpanded()) {
                        if (mIsPicChannel && !mIsPortrait) {
                            openPictureChannel(mCurrentElement);
                        } else {
                            mCurrentElement.setExpanded(false);

                            ArrayList<ListElement> temp = new ArrayList<ListElement>();
                            // Removes the run of deeper-level rows that follows the group,
                            // stopping at the first row at the same or a shallower level.
                            for (int i = arg2 + 1; i < mParentList.size(); i++) {
                                if (mCurrentElement.getLevel() < mParentList
                                        .get(i).getLevel()) {
                                    temp.add(mParentList.get(i));
                                } else {
                                    break;
                                }
                            }
                            mParentList.removeAll(temp);
                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        if (mIsPicChannel && !mIsPortrait) {
                            openPictureChannel(mCurrentElement);
                        } else {
                            mCurrentElement.setExpanded(true);
                            int level = mCurrentElement.getLevel();
                            int i, j;
                            int nextLevel = level + 1;
                            if (!mCurrentElement.isMhasParent()) {
                                // Walks mAllList backwards down to index 1. j is reset on every
                                // pass, so each match is inserted directly after the group, and
                                // the children keep mAllList order.
                                for (i = mAllList.size() - 1; i > 0; i--) {
                                    j = 1;
                                    if (mCurrentElement.getId() == mAllList
                                            .get(i).getParent()) {
                                        mAllList.get(i).setLevel(nextLevel);
                                        mAllList.get(i).setExpanded(false);
                                        mParentList.add(arg2 + j, mAllList
                                                .get(i));
                                        j++;
                                    }
                                }
                            } else {
                                // Children of a nested group are matched by group id, and id -4
                                // also matches elements whose parent is -4.
                                for (i = mAllList.size() - 1; i > 0; i--) {
                                    j = 1;
                                    if ((mCurrentElement.getId() == mAllList
                                            .get(i).getGroupId())
                                            || (mCurrentElement.getId() == -4 && mAllList
                                            .get(i).getParent() == -4)) {
                                        mAllList.get(i).setLevel(nextLevel);
                                        mAllList.get(i).setExpanded(false);
                                        mParentList.add(arg2 + j, mAllList
                                                .get(i));
                                        j++;
                                    }
                                }
                            }
                            mAdapter.notifyDataSetChanged();

                        }
                    }
                }
            }
        });
    }
}
