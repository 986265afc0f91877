/*
 * Shows a splash view whose border image turns once over 1300 ms while a background thread sleeps
 * for the same 1300 ms. The thread then posts back to the UI thread, which tells the host through
 * SplashScreenListener that the splash has ended. This happens unless StateManagement reports one
 * of three states: details, main report or general notifications.
 */
package com.callavex.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.callavex.utils.Consts;

public class SplashScreenFragment extends Fragment{
    private SplashScreenListener mSplashScreenListener;
    private ImageView mSplashBorders;

    public interface SplashScreenListener{
        public void onSplashScreenEnded();
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        try{
            mSplashScreenListener = (SplashScreenListener)activity;
        }catch (ClassCastException e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_splash_screen, container, false);

        mSplashBorders = (ImageView)v.findViewById(R.id.splachImBorders);
        // The 360-degree turn lasts exactly as long as the thread's sleep, so the turn finishes
        // when the end check runs.
        mSplashBorders.animate().rotationBy(360).setDuration(1300).start();

        // A separate thread keeps the sleep off the UI thread.
        Thread t = new Thread(showSplashRunnable);
        t.start();

        return v;
    }

    private Runnable showSplashRunnable = new Runnable() {
        public void run() {

            try {
                Thread.sleep(1300);
                // If the fragment is detached during the sleep, getActivity returns null. The
                // resulting exception is caught and logged, and the listener is never called.
                getActivity().runOnUiThread(endSplashRunnable);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable endSplashRunnable = new Runnable() {
        @Override
        public void run() {
            // In any of the three excluded states the splash ends without notifying the host.
            Consts.AppState state = StateManagement.getAppState();
            if ((state != Consts.AppState.STATE_DETAILS) &&
                    (state != Consts.AppState.STATE_SCREEN_MAIN_REPORT) &&
                    (state != Consts.AppState.STATE_SCREEN_GENERAL_NOTIFICATIONS)) {
                mSplashScreenListener.onSplashScreenEnded();
            }
        }
    };
}
