/*
 * Shows one image per page for a list of file names, scaled to the screen, and closes the activity
 * when an image is tapped. The constructor works out a target decode size from the screen metrics
 * and stores it in static fields, so the adapter built last sets it for all instances.
 * instantiateItem looks for the file under the private directory plus the image path. It decodes
 * the file at that size when present; otherwise Glide loads the base URL plus the file name into
 * the view.
 */
package com.caltelin.tabgame.viewadapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.caltelin.tabgame.BaseActivity;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.system.BitmapUtil;
import com.caltelin.tabgame.system.StorageUtil;
import com.caltelin.tabgame.system.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * Pager adapter showing full-screen images.
 *
 * Images are read from the private storage directory; if a file is missing there,
 * it is loaded from the base URL with Glide, which caches it on disk.
 */
public class FullScreenImageAdapter extends PagerAdapter {
    private static final String LOG_TAG = FullScreenImageAdapter.class.getCanonicalName();
    private Activity activity;
    private ArrayList<String> imageFileNames;
    private LayoutInflater inflater;
    private int layout;
    private String baseUrl = "";
    /**
     * Subdirectory under the private storage directory; replaced by the constructor argument.
     */
    private String imagePath = "/caltelin/picture/raetsel/";

    /**
     * Reference sizes for the decode width: an image 120 wide on a screen 320 wide, scaled by the
     * real screen width.
     */
    public static float minImageWidth = 120;
    public static float minScreenWidth = 320;

    /**
     * Decode size used by instantiateItem, overwritten by each constructor.
     */
    public static float newImageHeight = 800;
    public static float newImageWidth = 1200;

    // constructor
    public FullScreenImageAdapter(Activity activity,
                                  ArrayList<String> imagePaths, String baseUrl, String imagePath) {
        this.activity = activity;
        this.imageFileNames = imagePaths;
        // A trailing slash is dropped and file names are appended directly, so the separator has
        // to come with the file name.
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        this.baseUrl = baseUrl;
        this.imagePath = imagePath;

        inflater = LayoutInflater.from(activity);

        layout = R.layout.listitem_quest_image_full;

        // A null list becomes empty, so getCount returns 0.
        if (imageFileNames == null) {
            imageFileNames = new ArrayList<>();
        }

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // A 1080 x 1920 screen gives a width of 120 * 1080 / 320 = 405 and a height of 405 * 1920
        // / 1080 = 720; dividing by a float keeps the fraction.
        newImageWidth = minImageWidth * (screenWidth / minScreenWidth);

        float ratio = (float) screenHeight / (float) screenWidth;

        newImageHeight = newImageWidth * ratio;
    }

    @Override
    public int getCount() {
        if (imageFileNames == null)
            return 0;
        else
            return imageFileNames.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View viewLayout = inflater.inflate(layout, container, false);

        ImageView imgViewQuest = (ImageView) viewLayout.findViewById(R.id.quest_item_image);

        if (imageFileNames != null && imageFileNames.size() > 0) {
            String fileFullName = imageFileNames.get(position);
            String mediaStorageDir = StorageUtil.getPrivateDir(false, activity);
            File imgFile = new File(mediaStorageDir + imagePath + fileFullName);

            if(!imgFile.exists()){
                Log.e(LOG_TAG, "Image: " + imgFile.getAbsolutePath() + " does not exist!");
                Log.d(LOG_TAG, "BildUrl: " + baseUrl + fileFullName);
                Glide.with(activity)
                        .load(baseUrl + fileFullName)
                        .apply(new RequestOptions().placeholder(R.drawable.placeholder_v3).diskCacheStrategy(DiskCacheStrategy.ALL)) // get from cache if it exists there.
                        .into(imgViewQuest);
            } else {
                // The file is decoded at the size computed in the constructor rather than at full
                // resolution.
                imgViewQuest.setImageDrawable(BitmapUtil.decodeSampledBitmapDrawableFromFile(StorageUtil.getPrivateDir(false, activity)  + imagePath + fileFullName, (int) newImageWidth, (int) newImageHeight, activity));
            }

            // Tapping the image vibrates once and closes the activity.
            imgViewQuest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(activity != null) {
                        Util.singleButtonVibration(activity);
                        activity.finish();
                    }
                }
            });
        }

        // The page is inserted at index 0 of the container.
        container.addView(viewLayout, 0);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Drawables are unbound through BaseActivity before the page is detached.
        BaseActivity.unbindDrawables((View) object);
        container.removeView((View) object);
    }
}
