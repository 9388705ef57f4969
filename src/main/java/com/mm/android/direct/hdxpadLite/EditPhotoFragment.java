/*
 * Shows the files of the snapshot folder as a thumbnail strip with a large preview above it, and
 * lets the user send or delete the file being shown. onCreateView lists the folder into mGallery,
 * sets up the host activity's title-bar buttons and selects the position passed to newInstance.
 * Each selection then runs onItemSelected, which records mTempPosition and decodes a downsampled
 * bitmap into the ImageSwitcher. The inner ImageAdapter reads the same mGallery list for its
 * thumbnails, so removing an entry has to be followed by notifyDataSetChanged. The edit button and
 * a long press open a dialog whose actions work on mTempPosition, and clear releases bitmaps and
 * views when the fragment is destroyed.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;

public class EditPhotoFragment extends DialogFragment implements AdapterView.OnItemSelectedListener,ViewSwitcher.ViewFactory{
    private Gallery mGalleryView;
    private ImageAdapter mImageAdapter;
    /**
     * Full paths of the folder's entries, in the order listFiles returned them. It is null when
     * storage is unmounted or the folder cannot be listed, and it is shared by the preview, the
     * adapter and the dialog.
     */
    private ArrayList<String> mGallery;
    /**
     * Last thumbnail decoded by the adapter; each getView call overwrites it, so clear only
     * reaches the newest one.
     */
    private Bitmap mBitmapG;
    /**
     * Bitmap currently shown in the switcher, replaced on each selection.
     */
    private Bitmap mBitmapS;
    private ImageSwitcher mSwitcher;
    /**
     * Index into mGallery of the shown file. It starts as the newInstance argument, then follows
     * the gallery selection; the send and delete actions read it.
     */
    private int mTempPosition;
    
    private static final String IMAGEPATH = "/sdcard/snapshot/";
    
    /**
     * Stores the start position under "id" in the arguments, which onCreateView reads back.
     */
    public static EditPhotoFragment newInstance(int id) {
    	EditPhotoFragment fragment = new EditPhotoFragment();
 
        Bundle args = new Bundle();
        args.putInt("id", id);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onDestroy() {
        clear();
        super.onDestroy();
    }
    
    /**
     * Releases both bitmaps and drops the list and the switcher views. Because mGallery becomes
     * null, the edit and long-press handlers afterwards see an empty state and do nothing.
     */
    public void clear(){
        if (mBitmapS != null) {
            mBitmapS.recycle();
        }
        if (mBitmapG != null) {
            mBitmapG.recycle();
        }
        if (mGallery != null) {
            mGallery.clear();
            mGallery = null;
        }
        if (mSwitcher != null) {
            mSwitcher.removeAllViews();
            mSwitcher = null;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.photo, container, false);
        // Read before the gallery is set up so that the setSelection call below starts at this
        // position.
        mTempPosition = getArguments().getInt("id");
        // The back, title and edit controls belong to the host activity's layout, so they are
        // reconfigured each time this view is created.
        Button back = (Button)getActivity().findViewById(R.id.left_button);
        back.setVisibility(View.VISIBLE);
        back.setText(R.string.back);
        back.setTextColor(android.graphics.Color.WHITE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                FragmentManager fm = getFragmentManager();
                fm.popBackStack();
            }     
        });
        TextView right = (TextView)getActivity().findViewById(R.id.right_title);
        right.setText(R.string.photo);
        Button edit = (Button)getActivity().findViewById(R.id.right_button);
        edit.setVisibility(View.VISIBLE);
        edit.setText(R.string.edit);     
        edit.setTextColor(android.graphics.Color.WHITE);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Guard so the dialog never opens without a file at mTempPosition to act on.
                if (mGallery != null && !mGallery.isEmpty()) {
                    setDialog();
                }                
            }     
        });      
        
        // Without mounted external storage nothing is listed and the switcher and gallery are left
        // unset, so the view stays empty.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getActivity(), R.string.no_sdcard, 2000).show();            
        } else {
            mGallery = getFilePath(IMAGEPATH);
            mSwitcher = (ImageSwitcher)view.findViewById(R.id.switcher);
            // The factory must be set before any image is shown; the switcher calls makeView to
            // build its child image views.
            mSwitcher.setFactory(this);
            mSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            mSwitcher.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0){
                    if (mGallery != null && !mGallery.isEmpty()) {
                        setDialog();
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            mGalleryView = (Gallery)view.findViewById(R.id.gallery);
            mImageAdapter = new ImageAdapter(this.getActivity());
            mGalleryView.setAdapter(mImageAdapter);
            mGalleryView.setOnItemSelectedListener(this);
            // Selecting the start position fires onItemSelected, which loads the first preview.
            mGalleryView.setSelection(mTempPosition);
        }

        return view;
    }
    
    /**
     * Lists the direct entries of the directory with no filter, so subfolders and non-image files
     * are included too. Returns null for a null path or when listFiles returns null (missing
     * folder, not a directory, I/O error), and an empty list for an empty folder.
     */
    private ArrayList<String> getFilePath(String path){
        if (path == null){
            return null;
        }
        File file = new File(path);
        File[] tempList = file.listFiles();
        if (tempList == null){
            return null;
        }
        int size = tempList.length;
        ArrayList<String> photoPath = new ArrayList<String>();
        for(int i = 0; i < size; i++){
            photoPath.add(tempList[i].getPath());
        }
        return photoPath;
    }

    @Override
    public View makeView(){
        // Builds each image view the switcher asks for: a black background with the whole image
        // fitted inside a full-size view.
        ImageView i = new ImageView(getActivity());
        i.setBackgroundColor(0xFF000000);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new ImageSwitcher.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        return i;
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
        // Recorded first so the dialog acts on the file now shown.
        mTempPosition = position;
        switcherGetView(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent){
    }
    
    /**
     * Decodes the file at position for the switcher. The first pass uses inSampleSize 10, so a
     * 4000x3000 photo arrives as 400x300. If either side is under 300 px, it decodes again with
     * sample size (shorter side)/30. For example, a sampled shorter side of 250 (original 2500)
     * gives size 8, about 312 px. Out-of-memory is swallowed and the previous image stays; any
     * other exception blanks the switcher.
     */
    private void switcherGetView(int position){
        // Errors other than running out of memory land in the outer catch. For example, deleting
        // the only file calls this with position -1, mGallery.get throws
        // IndexOutOfBoundsException, and the preview is blanked.
        try {

            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 10;
                Bitmap b = BitmapFactory.decodeFile(mGallery.get(position), opts);
                if (b != null) {
                        int tempW = b.getWidth();
                        int tempH = b.getHeight();
                            if((tempW < 300) || (tempH < 300)){
                                b.recycle();
                                // If the sampled shorter side is under 30, the integer division
                                // gives 0, which BitmapFactory treats as 1, so the second pass
                                // decodes at full size.
                                opts.inSampleSize = Math.min(tempW, tempH) / 30;
                                mBitmapS = BitmapFactory.decodeFile(mGallery.get(position), opts);//画像サイズ小さく読み込み
                            } else {
                                mBitmapS = b;
                            }
                    // Wrapping the bitmap with the activity's resources gives the drawable the
                    // screen's density.
                    BitmapDrawable temp = new BitmapDrawable(getActivity().getResources(), mBitmapS);
                    mSwitcher.setImageDrawable(temp);
                }
            } catch (OutOfMemoryError oom) {
            }        
            
            } catch (Exception e) {
                mSwitcher.setImageDrawable(null);
                e.printStackTrace();
            }
        
    }
    
    /**
     * Builds the action dialog: item 0 sends the file and item 1 deletes it, following the order
     * of select_dialog_items. Because setCancelable(false) is set, the dialog closes only through
     * an item or the negative button.
     */
    private void setDialog(){
        new AlertDialog.Builder(getActivity())
        .setTitle(R.string.dahua)
        .setCancelable(false)
        .setItems(R.array.select_dialog_items,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){

                switch(which){
                    case 0:
                        final ArrayList<Uri> uris = new ArrayList<Uri>();
                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                        Uri u = Uri.parse("file://" + mGallery.get(mTempPosition));
                        uris.add(u);
                        emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
                        emailIntent.setType("application/octet-stream");
                        startActivity(Intent.createChooser(emailIntent, "Email:"));
                        break;                        
                    case 1:
                        File mFile = new File(mGallery.get(mTempPosition));
                        if(mFile.exists()) {
                            // When the shown file is the last one, the preview moves back one and
                            // the last entry is removed. Otherwise the preview moves forward one
                            // and this entry is removed, so the next entry slides into
                            // mTempPosition. Example: with 3 files, deleting index 1 previews
                            // index 2, removes index 1, and the old index 2 now sits at 1.
                            if(mTempPosition>=mGallery.size()-1) {
                                switcherGetView(mTempPosition - 1);
                                mGallery.remove(mGallery.size()-1);
                            } else {
                                switcherGetView(mTempPosition + 1);
                                mGallery.remove(mTempPosition);
                            }
                            mFile.delete();
                            // The adapter reads mGallery directly, so this refreshes the
                            // thumbnails after the removal.
                            mImageAdapter.notifyDataSetChanged();
                            mGalleryView.setSelection(mTempPosition);
                        }
                        break;
                    default:
                            break;
                }
            }
        })
     .setNegativeButton(R.string.cancel,
       new DialogInterface.OnClickListener(){
                 public void onClick(DialogInterface dialog, int id) {
                      dialog.dismiss();  
                 }
       }).show();
    }
  
  /**
   * Supplies gallery thumbnails from the enclosing fragment's mGallery. As an inner class it reads
   * the list directly, so getCount follows every removal.
   */
  public class ImageAdapter extends BaseAdapter{
      int mGalleryItemBackground;
      private Context mContext;

      public ImageAdapter(Context c){
          mContext = c;
          // The item background is the first attribute of the Gallery1 styleable; it is read once
          // and the array is recycled immediately.
          TypedArray attr = getActivity().obtainStyledAttributes(R.styleable.Gallery1);
          mGalleryItemBackground = attr.getResourceId(0, 0);
          attr.recycle();
      }

      public int getCount(){
          // Zero when storage was unmounted or the folder could not be listed, so the gallery
          // shows nothing.
          return mGallery == null ? 0 : mGallery.size();
      }

      public Object getItem(int position){
          return position;
      }

      public long getItemId(int position){
          return position;
      }

      public View getView(int position, View convertView, ViewGroup parent){
          // Reuses the view the gallery offers when there is one; the cast relies on every
          // returned view having come from this method.
          ImageView i = (ImageView) convertView;
          if (i == null) {
              i = new ImageView(mContext);          
          }
          // If decoding returns null or runs out of memory, the view is returned as is: empty when
          // new, or with its previous image when reused.
          try {
              BitmapFactory.Options opts = new BitmapFactory.Options();
              // Thumbnails are decoded at half size, and any result under 100 px on a side is
              // decoded again below.
              opts.inSampleSize = 2;
              Bitmap b = BitmapFactory.decodeFile(mGallery.get(position), opts);
              if(b != null){
                      int tempW = b.getWidth();
                      int tempH = b.getHeight();
                          if((tempW < 100) || (tempH < 100)){
                              b.recycle();
                              opts.inSampleSize = tempW / 2;
                              // This second decode passes no options, so it loads the file at full
                              // size.
                              mBitmapG = BitmapFactory.decodeFile(mGallery.get(position));
                          } else {
                              mBitmapG = b;
                          }
                  i.setImageBitmap(mBitmapG);
                  i.setScaleType(ImageView.ScaleType.FIT_CENTER);
                  // Fixed 120x120 cells; FIT_CENTER keeps the aspect ratio inside them.
                  i.setLayoutParams(new Gallery.LayoutParams(120, 120));
                  i.setBackgroundResource(mGalleryItemBackground);
              }
          } catch (OutOfMemoryError oom) {
          }        
          return i;
      }
  }
  
}
