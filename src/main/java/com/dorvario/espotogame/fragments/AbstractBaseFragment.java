/*
 * Fragment base class that writes a debug log line for each lifecycle callback it overrides and
 * then defers to the framework implementation. Every line names the concrete subclass through
 * getClass().getSimpleName(), so one tag traces all fragments. onActivityResult also logs the
 * request code, the result code and the returned intent. Subclasses keep the trace as long as they
 * call super from their overrides.
 */
package com.dorvario.espotogame.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbstractBaseFragment extends Fragment {

    /**
     * Built from this base class, so all subclasses log under the same tag; only the simple name
     * in the message tells them apart.
     */
    private static final String LOG_TAG = AbstractBaseFragment.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The log line is written before super in each callback, so it appears even when the
        // framework call that follows throws.
        Log.d(LOG_TAG, "Fragment " + getClass().getSimpleName() + " onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "Fragment " + getClass().getSimpleName() + " onDestroy");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "Fragment " + getClass().getSimpleName() + " onCreateView");
        // Hands on to the framework, which inflates no view by default. Subclasses that call this only
        // for the log line ignore the result and return their own view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "Fragment " + getClass().getSimpleName() + " onViewCreated");
        // Logged after the view has been created, so the inflated view is already passed in here.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Log.d(LOG_TAG, "Fragment " + getClass().getSimpleName() + " onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "Fragment " + getClass().getSimpleName() + " onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(LOG_TAG, "Fragment " + getClass().getSimpleName() + " onPause");
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        // getClass() works before attachment, so this line is safe to write before super.onAttach
        // sets up the host.
        Log.d(LOG_TAG, "Fragment " + getClass().getSimpleName() + " onAttach");
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Log.d(LOG_TAG, "Fragment " + getClass().getSimpleName() + " onDetach");
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the event is logged, not the bundle's contents; state put in outState by subclasses
        // is not shown.
        Log.d(LOG_TAG, "Fragment " + getClass().getSimpleName() + " onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "Fragment " + getClass().getSimpleName() + " onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "Fragment " + getClass().getSimpleName() + " onActivityResult");
        // The request and result codes are tab separated; the intent is printed through string
        // concatenation, so a missing result intent shows as "null".
        Log.d(LOG_TAG, "Fragment " + getClass().getSimpleName() + " " + "\t" + requestCode + " " + "\t" + resultCode + " " + "\t" + data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
