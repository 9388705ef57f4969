/*
 * Shows the images in /sdcard/snapshot/ as a grid of 100x100 thumbnails, where the user can open
 * one for editing or select several to email or delete. onCreateView sets up the activity's
 * title-bar buttons, loads the folder listing into mFilePath, and builds the adapter and the
 * bottom popup menu; it reads mWidth before initPopupWindow, which uses it. Outside check mode a
 * tap opens EditPhotoFragment; in check mode it toggles the item's path in mChooseFileList.
 * showPop enters check mode and shows the menu, and dismissPop leaves it, clears the selection and
 * redraws. getView and the click handler share an "on"/"off" tag on each check image to track
 * whether an item is selected.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class PhotoManagerFragment extends Fragment {

    /**
     * Folder scanned once per onCreateView; every entry listed in it becomes a grid item.
     */
    private static final String IMAGEPATH = "/sdcard/snapshot/";
    private Button cancel;
    private GridView mPhotoGrid;
    private ImageAdapter mAdapter;
    private BitmapFactory.Options mOptions;
    private ArrayList<String> mFilePath;

    /**
     * Holds only the most recently decoded thumbnail, because getView overwrites it for each row.
     */
    private Bitmap mBitmap;
    /**
     * True while the selection menu is shown; it switches a tap from opening the editor to
     * toggling selection and makes getView show check marks.
     */
    private boolean mIsCheckMode = false;

    /**
     * Full paths of the selected files, matched against mFilePath entries with equals.
     */
    private ArrayList<String> mChooseFileList;

    private PopupWindow mPopupWindow;

    /**
     * Width of the activity's right panel, used as the popup menu width.
     */
    private int mWidth;

    /**
     * Last editor opened from the grid, kept so onDetach can clear it.
     */
    private EditPhotoFragment fragment;
    @Override
    public void onDetach() {
        // Recycles just the last decoded thumbnail and clears the editor opened from this grid
        // before detaching.
        if(mBitmap != null){
            mBitmap.recycle();
        }

        if(fragment != null){
            fragment.clear();
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_grid, container, false);
        TextView rightTitle = (TextView) getActivity().findViewById(
                R.id.right_title);
        rightTitle.setText(R.string.photo);
        RelativeLayout r = (RelativeLayout) getActivity().findViewById(
                R.id.right);
        mWidth = r.getWidth();

        Button rightButton = (Button) getActivity().findViewById(
                R.id.right_button);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.edit);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPop();
            }
        });

        // The activity's left title button acts as Cancel during check mode; it starts hidden and
        // showPop/dismissPop switch its visibility.
        cancel = (Button) getActivity().findViewById(R.id.left_button);
        cancel.setText(R.string.cancel);
        cancel.setTextColor(Color.WHITE);
        cancel.setVisibility(View.INVISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                dismissPop();
            }
        });

        mFilePath = getFilePath(IMAGEPATH);
        mChooseFileList = new ArrayList<String>();
        mOptions = new android.graphics.BitmapFactory.Options();
        // Images are decoded subsampled to cut memory before getView stretches them to 100x100.
        mOptions.inSampleSize = 3;
        mPhotoGrid = (GridView) view.findViewById(R.id.photo_grid);
        mAdapter = new ImageAdapter(getActivity());
        mPhotoGrid.setAdapter(mAdapter);
        mPhotoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
                // Child 0 is the photo and child 1 the check image, as getView fills them from
                // photo_item; the check image's tag holds the selected state.
                if (mIsCheckMode) {
                    RelativeLayout rl = (RelativeLayout) v;
                    View view = rl.getChildAt(0);
                    View viewcheck = rl.getChildAt(1);
                    int res;
                    if (viewcheck.getTag().equals("off")) {
                        viewcheck.setTag("on");
                        view.setBackgroundColor(0xFF00FF00);
                        res = R.drawable.grid_check_on;
                        // Selection is keyed by path, so position indexes mFilePath; remove drops
                        // the first equal path.
                        mChooseFileList.add(mFilePath.get(position));
                    } else {
                        viewcheck.setTag("off");
                        res = R.drawable.grid_check_off;
                        view.setBackgroundColor(0xFFFFFFFF);
                        mChooseFileList.remove(mFilePath.get(position));
                    }
                    viewcheck.setBackgroundResource(res);
                }else {
                		// The editor replaces the device_list_frage container and is added to the
                		// back stack, so Back returns to this grid.
                		fragment = EditPhotoFragment.newInstance(position);
                		FragmentManager fm = getFragmentManager();
                		FragmentTransaction ft = fm.beginTransaction();
                		ft.replace(R.id.device_list_frage, fragment);
                		ft.addToBackStack(null);
                		ft.commit();
                }
            }
        });
        mPhotoGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v,
                    int position, long id) {
                // A long press enters check mode just like the Edit button; returning false leaves
                // the event unconsumed.
                showPop();
                return false;
            }
        });
        initPopupWindow();

        return view;
    }

    /**
     * Leaves check mode; clearing the selection and notifying the adapter makes getView hide every
     * check mark and reset backgrounds to white.
     */
    private void dismissPop() {
        mIsCheckMode = false;
        mChooseFileList.clear();
        mAdapter.notifyDataSetChanged();
        mPopupWindow.dismiss();
        cancel.setVisibility(View.GONE);
    }

    private void showPop() {
        // Does nothing if already in check mode or if the folder was missing or empty, so the menu
        // never opens with nothing to select.
        if (!mIsCheckMode && mFilePath != null && !mFilePath.isEmpty()) {
            mIsCheckMode = true;
            mAdapter.notifyDataSetChanged();
            cancel.setVisibility(View.VISIBLE);
            mPopupWindow.showAtLocation(mPhotoGrid, Gravity.BOTTOM
                    | Gravity.RIGHT, 0, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns the full path of each entry listFiles reports, or null when path is null or
     * listFiles returns null; callers treat null as an empty grid.
     */
    private ArrayList<String> getFilePath(String path) {
        if(path != null){
        		File file =new File(path);
            File[] files = file.listFiles();
            if(files != null){
            		int count = files.length;
            		ArrayList<String> dataList = new ArrayList<String>();
            		for (int i = 0; i < count; i++) {
            			dataList.add(files[i].getPath());
            		}
            		return dataList;
            }
        }
        return null;
    }

    private class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ImageAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // A null list from getFilePath counts as zero items.
            return mFilePath != null ? mFilePath.size() : 0;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused through ViewHolder; since a recycled row keeps the previous item's
            // look, both branches below reset the check image's tag, drawable and the photo
            // background each time.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.photo_item, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) convertView
                        .findViewById(R.id.photo_image);

                holder.checkImg = (ImageView) convertView
                        .findViewById(R.id.photo_check);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The selected state is recomputed from mChooseFileList, so scrolling rebuilds correct
            // check marks and the tag that onItemClick reads.
            if (mIsCheckMode && mChooseFileList != null) {
                holder.checkImg.setVisibility(View.VISIBLE);
                if (mChooseFileList.contains(mFilePath.get(position))) {
                    holder.checkImg.setTag("on");
                    holder.checkImg.setBackgroundResource(R.drawable.grid_check_on);
                    holder.photo.setBackgroundColor(0xFF00FF00);
                } else {
                    holder.checkImg.setTag("off");
                    holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
                    holder.photo.setBackgroundColor(0xFFFFFFFF);
                }
            } else {
                holder.checkImg.setVisibility(View.GONE);
                holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
                holder.checkImg.setTag("off");
                holder.photo.setBackgroundColor(0xFFFFFFFF);
            }
            // A file that cannot be decoded gives null and the ImageView keeps its current image;
            // a decoded one is stretched to 100x100 regardless of aspect ratio.
            mBitmap = BitmapFactory.decodeFile(mFilePath.get(position),
                    mOptions);
            if (mBitmap != null) {
                mBitmap = Bitmap.createScaledBitmap(mBitmap, 100, 100, false);
                holder.photo.setImageBitmap(mBitmap);
            }
            if (mIsCheckMode) {
                holder.checkImg.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        class ViewHolder {

            ImageView photo;
            ImageView checkImg;

        }
    }

    private void initPopupWindow() {
        View popView = getActivity().getLayoutInflater().inflate(
                R.layout.photo_menu, null);
        // The popup spans the right panel's width and wraps its content's height.
        mPopupWindow = new PopupWindow(popView, mWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);
        LinearLayout email = (LinearLayout) popView
                .findViewById(R.id.photo_menu_email);
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<Uri> imageUris = new ArrayList<Uri>();
                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                Uri u;

                for (int i = 0; i < mChooseFileList.size(); i++) {
                    u = Uri.parse("file://" + mChooseFileList.get(i));
                    imageUris.add(u);
                }
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        imageUris);
                // Generic binary MIME type, so the chooser offers apps accepting multiple streams
                // of any kind.
                emailIntent.setType("application/octet-stream");

                startActivity(Intent.createChooser(emailIntent, "Email:"));
                // Check mode ends as soon as the chooser is launched, whatever the user then
                // picks.
                dismissPop();
            }
        });

        LinearLayout delete = (LinearLayout) popView
                .findViewById(R.id.photo_menu_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog appears only when at least one file is selected.
                if(mChooseFileList.size() > 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dahua)
                            .setMessage(R.string.photo_delete_choose)
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                                int which) {
                                            // For each selected path whose file still exists, the
                                            // first equal entry is removed from mFilePath and then
                                            // the file is deleted; a path whose file is already
                                            // gone stays in the list.
                                            for (int i = 0; i < mChooseFileList.size(); i++) {
                                                File file = new File(
                                                        mChooseFileList.get(i));
                                                if (file.exists()) {
                                                    Iterator<String> it = mFilePath.iterator();
                                                    while (it.hasNext()) {
                                                        String str = it.next();
                                                        if (str.equals(mChooseFileList.get(i))) {
                                                            it.remove();
                                                            break;
                                                        }
                                                    }
                                                    file.delete();
                                                }
                                            }
                                            // dismissPop notifies the adapter, so the grid redraws
                                            // from the shortened mFilePath.
                                            dismissPop();
                                            mChooseFileList.clear();
                                            dialog.dismiss();
                                            mPhotoGrid.invalidate();
                                            mPhotoGrid.postInvalidate();
                                        }
                                    }).setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Dismissed here so the menu does not stay on screen after the grid's view is destroyed.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        super.onDestroyView();
    }
}
