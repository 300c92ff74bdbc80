/*
 * Applies event branding to the current screen. For the header logo, the background and two footer
 * views, it loads a PNG from the private branding directory when the event is branded and that
 * file exists, and otherwise uses built-in drawables. doWork first computes the state that the
 * four setters read (root_path, use_default_branding, visibility_of_default_footer), so the
 * setters depend on running after it. Views missing from the layout are skipped, an
 * OutOfMemoryError while loading an image is logged rather than thrown, and the optional callback
 * runs after all four setters.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.activities.BrandableActivity;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.system.StorageUtil;

import java.io.File;

public class UpdateBrandingController 
      extends AbstractUseCaseController {
    private static final String LOG_TAG = UpdateBrandingController.class.getSimpleName();

    /**
     * These three fields are filled at the start of doWork and read by every set method.
     */
    private boolean use_default_branding;
    private int visibility_of_default_footer;
    private String root_path;

    /**
     * May be null; doWork then runs without notifying anyone.
     */
    private MyEvent mCallback;

    /**
     * View ids looked up in the decor view; package-visible, unlike the other fields.
     */
    int background_id = R.id.main_background;
    /**
     * Resource id of the fallback background, given by the caller.
     */
    private int background_drawable_id;
    int header_logo_id = R.id.header_logo;
    int footer_logo = R.id.footer_with_icon;
    int footer_no_logo = R.id.kante;


	/**
	 * doWork casts getActivity() back to BrandableActivity to read the default footer visibility.
	 */
	public UpdateBrandingController(BrandableActivity ctx, int def_background,
                                    MyEvent callback) {
		super(ctx);
        background_drawable_id = def_background;
        mCallback = callback;
	}

	@Override
	protected void doWork() throws UseCaseControllerException {
        // Ends with a separator so file names can be appended directly: if getPrivateDir(false)
        // gave "/d/", the logo would be "/d/caltelin/picture/branding/branding_logo.png".
        root_path = StorageUtil.getPrivateDir(false) + "caltelin" + File.separator + "picture"
                + File.separator + "branding" + File.separator;
        // When the event preference reports no branding, the defaults are used whatever files
        // exist in the branding directory.
        use_default_branding = !EventPreference.getInstance().isEventBranded(getDecorView().getContext());
        // Visibility constant the activity wants for footers when no custom footer image is shown.
        visibility_of_default_footer = ((BrandableActivity)getActivity())
                .getVisibilityOfFooterForDefaultBranding();

        setHeaderLogo();
        setBackground();
        setFooterWithLogo();
        setFooterWithoutLogo();
        if ( mCallback != null) mCallback.call();
	}

    protected void setHeaderLogo() {
        ImageView header_logo_image_view = (ImageView)getDecorView().
                                              findViewById(header_logo_id);
        // Screens without this view are left unchanged.
        if (header_logo_image_view == null) return;
        try {
            // Default branding and a missing branding file lead to the same built-in logo.
            if (use_default_branding){
                // always set the standard image in case no image is present
                header_logo_image_view.setImageDrawable(getActivity()
                    .getResources().getDrawable(R.drawable.logo_tabtour));
            }
            else if (!checkIfFileExists(root_path, "branding_logo.png")) {
                // always set the standard image in case no image is present
                header_logo_image_view.setImageDrawable(getActivity()
                     .getResources().getDrawable(R.drawable.logo_tabtour));
            }
            else {
                header_logo_image_view.setImageDrawable(BitmapDrawable
                            .createFromPath(root_path + "branding_logo.png"));
            }
        }
        catch (OutOfMemoryError e){
            Log.e(LOG_TAG, "",e);
        }
    }

    protected void setFooterWithLogo(){
        ImageView image_view = (ImageView)getDecorView().findViewById(footer_logo);
            if (image_view == null) return;
        try {
            // The default footer logo is an empty background; the view then takes the activity's
            // default footer visibility.
            if (use_default_branding){
                // NOTE: by default we do not set an image
                // only a transparent background
                image_view.setBackgroundDrawable(null);
                image_view.setVisibility(visibility_of_default_footer);
            }
            else if (!checkIfFileExists(root_path, "branding_footer_logo.png")) {
                image_view.setBackgroundDrawable(null);
                image_view.setVisibility(visibility_of_default_footer);
            }
            else {
                image_view.setImageDrawable(BitmapDrawable
                        .createFromPath(root_path + "branding_footer_logo.png"));
                // A custom footer logo is always shown, whatever the default footer visibility is.
                image_view.setVisibility(View.VISIBLE);
            }
        }
        catch (OutOfMemoryError e){
            Log.e(LOG_TAG, "",e);
        }

    }

    protected void setFooterWithoutLogo(){
        ImageView header_logo_image_view = (ImageView)getDecorView().findViewById(footer_no_logo);
        if (header_logo_image_view == null) return; 
        try {
            // In the default case kante_frei is set as the background, while a custom footer goes
            // in as the image drawable.
            if (use_default_branding){
                header_logo_image_view.setBackgroundDrawable(getActivity()
                        .getResources().getDrawable(R.drawable.kante_frei));
                header_logo_image_view.setVisibility(visibility_of_default_footer);
            }
            else if (!checkIfFileExists(root_path, "branding_footer.png")) {
                header_logo_image_view.setBackgroundDrawable(getActivity()
                        .getResources().getDrawable(R.drawable.kante_frei));
                header_logo_image_view.setVisibility(visibility_of_default_footer);
            }
            else {
                header_logo_image_view.setImageDrawable(BitmapDrawable
                        .createFromPath(root_path + "branding_footer.png"));
                // A custom footer image always makes the view visible.
                header_logo_image_view.setVisibility(View.VISIBLE);
            }
        }
        catch (OutOfMemoryError e){
            Log.e(LOG_TAG, "",e);
        }

    }

    protected void setBackground(){
        ImageView background_view = (ImageView)getActivity().getWindow()
                .getDecorView().findViewById(background_id);
        if (background_view == null) return;
        try {
            if (use_default_branding){
                // The fallback here is the caller's drawable id, not a fixed resource.
                background_view.setImageDrawable(getActivity()
                           .getResources().getDrawable(this.background_drawable_id));
            }
            else if (!checkIfFileExists(root_path, "branding_background.png")) {
                background_view.setImageDrawable(getActivity()
                      .getResources().getDrawable(this.background_drawable_id));
            }
            else {
                background_view.setImageDrawable(BitmapDrawable
                         .createFromPath(root_path + "branding_background.png"));
            }
        }
        catch (OutOfMemoryError e){
            Log.e(LOG_TAG,"",e);
        }
    }

    /**
     * Only existence is checked, so a file that cannot be decoded still takes the custom branch.
     */
    private boolean checkIfFileExists(String root_path, String filename){
            File file = new File(root_path + filename);
            return file.exists();
    }

}
