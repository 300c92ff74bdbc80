package com.caltelin.tabgame.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.caltelin.tabgame.ImageScreen;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.preferences.QuestListPreference;
import com.caltelin.tabgame.system.BitmapUtil;
import com.caltelin.tabgame.system.StorageUtil;
import com.caltelin.tabgame.system.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a waypoint's images as a looping strip: with two or more files it reports MAX_COUNT rows
 * and maps each row to a file by modulo.
 */
public class ImageGalleryAdapter extends RecyclerView.Adapter<ImageGalleryAdapter.ViewHolder> {
    private final static String LOG_TAG = ImageGalleryAdapter.class.getCanonicalName();

    /**
     * That gives 2400 virtual rows, so with 5 images each one appears 480 times.
     */
    private final static int MAX_COUNT = 60 * 40;
    private Context context;

    private ArrayList<String> imageFileNames;
    private static float minImageWidth = 120;
    private static float minScreenWidth = 320;
    /**
     * These sizes are static, so the most recently constructed adapter sets them for every
     * instance and for tasks that have not yet started decoding.
     */
    private static float newImageWidth = minImageWidth;
    private static float newImageHeight = minImageWidth;
    private String baseUrl = "";
    private Integer waypointId;
    private MyEvent callback;

    /**
     * BACKGROUND TASK FOR SHOWING FILES FROM A directory
     */
    private class LoadImagesAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private ImageView imageView;
        private Drawable drawable;
        private String imageName;

        public LoadImagesAsyncTask(ImageView imageView, String imageName) {
            this.imageName = imageName;
            this.imageView = imageView;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // get photos from dir
            drawable = BitmapUtil.decodeSampledBitmapDrawableFromFile(
                    StorageUtil.getPrivateDir(false, context) + "/caltelin/picture/raetsel/" + imageName,
                    (int) newImageWidth,
                    (int) newImageHeight, context);
            // The return value is unused, because onPostExecute reads the drawable field.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread, so the view can be updated here.
            if (imageName.equals(imageView.getTag())) {
                imageView.setImageDrawable(drawable);
            }
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public ImageGalleryAdapter(Context context, Integer waypointId, ArrayList<String> imageFileNames, MyEvent myEvent) {

        this.context = context;
        this.waypointId = waypointId;
        this.imageFileNames = imageFileNames;
        this.callback = myEvent;

        // get baseurl
        this.baseUrl = QuestListPreference.getInstance().getBaseUrl(context);

        // remove a trailing slash from the baseurl
        if (this.baseUrl.endsWith("/")) {
            // The trailing slash is stripped because file names get a leading slash before being
            // appended to the base URL.
            this.baseUrl = this.baseUrl.substring(0, this.baseUrl.length() - 1);
        }

        // Null becomes an empty list, and an empty list still reports MAX_COUNT rows, each bound
        // invisible.
        if (this.imageFileNames == null) {
            this.imageFileNames = new ArrayList<>();
        }

        if (context instanceof Activity) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float screenWidth = metrics.widthPixels;
            float screenHeight = metrics.heightPixels;
            // Scales the 120 px base by screen width over 320 and the height by the screen aspect,
            // so a 1080x1920 screen gives 405 x 720.
            newImageWidth = (screenWidth / minScreenWidth) * minImageWidth;
            newImageHeight = (screenHeight / screenWidth) * newImageWidth;
            if (newImageWidth == 0) {
                newImageWidth = 120;
            }
            if (newImageHeight == 0) {
                newImageHeight = 120;
            }
        }
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.quest_item_image);
        }
    }


    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_quest_image, parent, false);

        final ViewHolder viewHolder = new ViewHolder(view);

        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.call();
                }

                // vibrate
                Util.singleButtonVibration(context);

                // show image in fullscreen view
                Intent showImageIntent = new Intent(context, ImageScreen.class);

                // pass position and waypoint id to next activity
                Bundle bundle = new Bundle();
                // The adapter position is mapped back to a file index, since virtual rows
                // outnumber the files.
                bundle.putInt("PARAM_POSITION", getPosition(viewHolder.getAdapterPosition()));
                // waypointId is unboxed here, so it must not be null.
                bundle.putInt("PARAM_WAYPOINT_ID", waypointId);

                // pass short named filepaths to next activity
                showImageIntent.putStringArrayListExtra("PARAM_FILEPATHS", imageFileNames);

                // pass base url
                bundle.putString("PARAM_BASE_URL", baseUrl);

                showImageIntent.putExtras(bundle);

                context.startActivity(showImageIntent);
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The index is computed before the empty check; with no files it is 0 and is never used.
        int index = getPosition(position);
        if (imageFileNames != null && imageFileNames.size() > 0) {
            // set image
            holder.image.setVisibility(View.VISIBLE);
            String fileName = imageFileNames.get(index);

            setBackgroundImage(holder.image, fileName);

        } else {
            // make invisible
            holder.image.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return getMaxCount();
    }

    public int getMaxCount() {
        // A single image is shown once rather than repeated, so it does not loop.
        if (imageFileNames.size() == 1) {
            return 1;

        } else {
            return MAX_COUNT;
        }
    }

    public int getPosition(int position) {
        if (imageFileNames.size() == 1) {
            // single item pos is always 0
            return 0;

        } else if (imageFileNames.size() > 0) {
            // Java's % keeps the sign of the dividend, so a negative position is shifted by the
            // list size: -1 with 3 files gives 2.
            return (position % imageFileNames.size() >= 0) ?
                    position % imageFileNames.size() : position + imageFileNames.size();

        } else {
            return 0;
        }
    }

    /**
     * Sets an image into a imageview
     *
     * @param imageView imageView
     * @param fileName  the file name of the image
     */
    private void setBackgroundImage(final ImageView imageView, String fileName) {

        // add slash, if it does not exist
        if (!fileName.isEmpty() && !fileName.startsWith("/")) {
            // The leading slash lets the same name join both the local path and the base URL, and
            // an empty name stays empty.
            fileName = "/" + fileName;
        }
        final String requestedName = fileName;
        imageView.setTag(requestedName);
        // set default
        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.placeholder_v3));

        // local image file
        File file = new File(StorageUtil.getPrivateDir(false, context) +
                "/caltelin/picture/raetsel/" + fileName);

        // check, whether file  is locally stored
        if (!file.exists()) {
            // local file does not exist, load file from server
            Log.e(LOG_TAG, "Image: " + file.getAbsolutePath() + " does not exist!");
            // Only this logged URL carries the thumb suffix; the request below loads the plain
            // file name.
            Log.d(LOG_TAG, "BildUrl: " + baseUrl + addThumbsuffix(fileName));

            // load with disk cache
            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(
                    DiskCacheStrategy.ALL
            );

            // Loads the full image at the computed size, with a half-size thumbnail shown first,
            // and adds the watermark once it arrives.
            Glide.with(context)
                    .load(baseUrl + fileName)
                    .thumbnail(0.5f)
                    .apply(options)
                    .into(new SimpleTarget<Drawable>((int) newImageWidth, (int) newImageHeight) {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            if (requestedName.equals(imageView.getTag())) {
                                imageView.setImageDrawable(BitmapUtil.insertWaterMark(resource, context));
                            }
                        }
                    });
        } else {
            // A new task on every bind decodes the local file off the main thread at the computed
            // size.
            new LoadImagesAsyncTask(imageView, fileName).execute();
        }
    }


    /**
     * Inserts a thumb suffix to a filename before the extention
     *
     * @param fileName the filename
     * @return return the filename with inserted thumbsuffix
     */
    private String addThumbsuffix(String fileName) {
        // Without a dot the whole name is taken as the extension, so the name comes back
        // unchanged.
        if (fileName == null) {
            return null;
        }
        // get file extention
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        // replace extention with _thumb.extension
        return fileName.replace("." + extension, "_thumb." + extension);
    }
}
