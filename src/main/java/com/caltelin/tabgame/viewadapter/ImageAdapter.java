/*
 * Pages through a list of image file names in a ViewPager that seems endless: getCount reports
 * MAX_COUNT pages and getPosition folds each page index back onto the list. Each page inflates an
 * ImageView, and setBackgroundImage fills it in one of two ways. If a copy exists in the app's
 * private picture folder, a background task decodes it. Otherwise Glide fetches baseUrl plus the
 * name. Tapping an image fires the optional callback, vibrates, and opens ImageScreen with the
 * folded position, waypoint id, file list and base URL. The constructor also sets the static
 * decode size that the background task reads.
 */
package com.caltelin.tabgame.viewadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.caltelin.tabgame.ImageScreen;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.system.BitmapUtil;
import com.caltelin.tabgame.system.StorageUtil;
import com.caltelin.tabgame.system.Util;

import java.io.File;
import java.util.ArrayList;

public class ImageAdapter extends PagerAdapter {


    private static final String LOG_TAG = ImageAdapter.class.getName();


    /**
     * Page count reported to the pager; with 3 images, 2400 pages give 800 passes through the
     * list.
     */
    public static int MAX_COUNT = 2400;

    private Context context;

    private String baseUrl = "";

    private LayoutInflater inflater;

    private ArrayList<String> imageFileNames;

    private Integer waypointId;

    private int layout;

    private MyEvent callback;

    /**
     * Scaling reference: an image 120 px wide on a 320 px wide screen; the constructor scales
     * newImageWidth by the real screen width against this ratio.
     */
    public static float minImageWidth = 120;
    public static float minScreenWidth = 320;

    /**
     * Target size for local decoding, shared by every instance; each construction from an Activity
     * overwrites it.
     */
    public static float newImageHeight = 120;
    public static float newImageWidth = 120;


    public ImageAdapter(Context context, Integer waypointId, ArrayList<String> imageFileNames, String baseUrl, MyEvent callback){

        this.context = context;

        this.waypointId = waypointId;

        this.imageFileNames = imageFileNames;

        // baseUrl must be non-null; only one trailing slash is removed, so "a//" becomes "a/".
        if (baseUrl.endsWith("/")){
            this.baseUrl = baseUrl.substring(0, baseUrl.length()-1);
        }else{
            this.baseUrl = baseUrl;
        }

        // May be null; onClick checks before calling it.
        this.callback =  callback;

        inflater = LayoutInflater.from(context);
        layout = R.layout.listitem_quest_image;


        // Initialize if not already
        if (this.imageFileNames == null){
            // A null list becomes an empty one, so getPosition can call size() without a null
            // check.
            this.imageFileNames = new ArrayList<>();
        }

        // imagesize
        if (context instanceof Activity){
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int screenWidth     = displayMetrics.widthPixels;
            int screenHeight    = displayMetrics.heightPixels;

            // Example: a 1080x1920 screen gives width 120 * 1080 / 320 = 405 and height 405 * 1920
            // / 1080 = 720, so the decode box keeps the screen's aspect ratio. A context that is
            // not an Activity leaves the previous static values in place.
            newImageWidth = (minImageWidth * ((float)screenWidth/minScreenWidth));
            newImageHeight = newImageWidth * ((float)screenHeight/(float)screenWidth);
        }
    }

    /**
     * Setup View for a Item
     *
     * @param container
     * @param position
     * @return
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // Folded index into imageFileNames; with 3 names, page 1204 maps to 1204 % 3 = 1.
        final int finalPosition = getPosition(position);
        View msgLayout;
        msgLayout = inflater.inflate(layout, container, false);

        ImageView imageView = (ImageView) msgLayout.findViewById(R.id.quest_item_image);

        // An empty list leaves the page blank (INVISIBLE keeps its space) instead of indexing into
        // an empty list.
        if(null != imageFileNames && imageFileNames.size() > 0){
            imageView.setVisibility(View.VISIBLE);

            setBackgroundImage(imageView, imageFileNames.get(finalPosition));

            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (callback != null) {
                        callback.call();
                    }

                    Util.singleButtonVibration(context);

                    Intent intent = new Intent(context, ImageScreen.class);
                    Bundle bundle = new Bundle();
                    // finalPosition is already folded, so applying getPosition again yields the
                    // same index.
                    bundle.putInt("PARAM_POSITION", getPosition(finalPosition));
                    bundle.putInt("PARAM_WAYPOINT_ID", ImageAdapter.this.waypointId);
                    intent.putStringArrayListExtra("PARAM_FILEPATHS", imageFileNames);
                    bundle.putString("PARAM_BASE_URL", baseUrl);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        }else{
            imageView.setVisibility(View.INVISIBLE);
        }

        // The returned view is the page key, which isViewFromObject compares and destroyItem
        // removes.
        container.addView(msgLayout, 0);

        return msgLayout;
    }


    @Override
    public int getCount() {
        return MAX_COUNT;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Return right Position
     *
     * @param position
     * @return
     */
    public int getPosition(int position){

        int RealPosition;
        if (imageFileNames.size() > 0){
            // A non-negative position takes the plain remainder; a negative remainder adds the
            // size instead, so -1 with 3 names gives 2. An empty list yields 0, which avoids a
            // modulo by zero.
            RealPosition = position % imageFileNames.size() >= 0 ? position % imageFileNames.size() : position + imageFileNames.size();
        }else{
            RealPosition = 0;
        }

        return RealPosition;
    }

    /**
     * Reset content
     */
    public void clearContent(){

        // Swaps in a fresh empty list, so the list passed to the constructor is not modified.
        // getCount still reports MAX_COUNT, so rebuilt pages show a hidden image.
        imageFileNames = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Load Image
     *
     * @param aImageView
     * @param aImageName
     */
    private void setBackgroundImage(ImageView aImageView, String aImageName) {

        // Looks for a local copy under the private storage directory first; LoadImagesAsyncTask
        // rebuilds the same path.
        File image = new File(StorageUtil.getPrivateDir(false, context) + "/caltelin/picture/raetsel/" + aImageName);

        if (!image.exists()) {

            Log.e(LOG_TAG, "Image: " + image.getAbsolutePath() + " does not exist!");

            //  complete Url
            Log.d(LOG_TAG, "BildUrl: " + baseUrl + addThumbsuffix(aImageName));

            // Missing file: Glide loads baseUrl + name and shows the placeholder until the image
            // arrives. It caches both source and transformed data on disk and first draws a
            // half-size thumbnail of the same request.
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.placeholder_v3)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            // Load Image
            Glide
                    .with(context)
                    .load(baseUrl + aImageName)
                    .apply(requestOptions)
                    .thumbnail(0.5f)
                    .into(aImageView);

        } else {

            // Local file: decoding runs off the main thread and the drawable is set in
            // onPostExecute.
            new LoadImagesAsyncTask(aImageView, aImageName).execute();
        }

    }

    /**
     * Inserts "_thumb" before the extension taken after the last dot: "map.png" becomes
     * "map_thumb.png"; null returns null. Used only for the log line above.
     */
    private String addThumbsuffix(String aImageServerName) {

        if (aImageServerName != null) {
            String tmp = aImageServerName.substring(aImageServerName.lastIndexOf(".") + 1, aImageServerName.length());
            return aImageServerName.replace("." + tmp, "_thumb." + tmp);

        }

        return null;
    }

    /**
     * Task Load a Image
     *
     */
    private class LoadImagesAsyncTask extends AsyncTask<Void, Void, Boolean> {

        String imageName;
        Drawable drawable;
        ImageView imageView;

        public LoadImagesAsyncTask(ImageView aView, String aImageName) {

            imageName = aImageName;
            imageView = aView;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Decodes toward the static newImageWidth x newImageHeight as they stand when the task
            // runs, not when it was created.
            drawable = BitmapUtil.decodeSampledBitmapDrawableFromFile(StorageUtil.getPrivateDir(false, ImageAdapter.this.context) + "/caltelin/picture/raetsel/" + imageName, (int)newImageWidth, (int)newImageHeight, context);

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread, so updating the view is allowed here.
            imageView.setImageDrawable(drawable);
        }
    }

}
