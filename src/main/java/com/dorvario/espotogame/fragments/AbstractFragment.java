/*
 * Fragment base that inflates the layout named by getFragmentLayoutId and keeps an interaction
 * listener supplied by the subclass from onAttach until onDetach. It also hides the soft keyboard
 * each time the fragment pauses. The listener type IL is bounded by the empty
 * AbstractInteractionListener marker interface, which the host activity's contract extends.
 */
package com.dorvario.espotogame.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public abstract class AbstractFragment<IL extends AbstractFragment.AbstractInteractionListener> extends AbstractBaseFragment {

    private static final String LOG_TAG = AbstractFragment.class.getName();

    protected View layout;
    protected IL mListener;

    public interface AbstractInteractionListener {
        //SET UP THE INTERFACE WITH YOUR MAIN-ACTIVITY
    }

    /**
     * Returns layout id the fragment should be included into.
     *
     * @return layout ID
     */
    protected abstract int getFragmentLayoutId();

    protected abstract IL getInteractionListener(Context activity);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called only for the base class's log line; its return value is discarded in favour of
        // the inflated layout.
        super.onCreateView(inflater, container, savedInstanceState);

        try {
            // Inflated with attachToRoot false, so the container only supplies layout parameters
            // and the framework adds the view itself.
            layout = inflater.inflate(getFragmentLayoutId(), container, false);
        } catch (Resources.NotFoundException e) {
            // If the id is not a valid layout, layout keeps its previous value, which is null on
            // first creation, and the fragment ends up with no view.
            Log.e(LOG_TAG, "Did you forget to override abstract method getFragmentLayoutId?", e);
        }
        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // getActivity() is null once the fragment is detached; the resulting
            // NullPointerException is caught below and logged at debug level.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getView() != null && imm != null) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0); // Always Hide soft keyboard
            }
        } catch (NullPointerException e) {
            Log.d(LOG_TAG, "", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = getInteractionListener(context);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AbstractInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment stops referring to a host it is no longer attached to.
        mListener = null;
    }
}
