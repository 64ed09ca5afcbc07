/*
 * Base for the drawer screens' fragments: each one is its own click listener and API callback, and
 * it keeps a typed reference to the host MainDrawerActivity. The reference is set in onCreate, so
 * the host must be a MainDrawerActivity and the field is null before then.
 */
package com.ixrera.eber.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ixrera.eber.MainDrawerActivity;
import com.ixrera.eber.interfaces.ApiCallback;
import com.ixrera.eber.utils.Logger;

public abstract class BaseFragment extends Fragment implements View.OnClickListener,
        ApiCallback {
    public String tag = getClass().getSimpleName();
    protected MainDrawerActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the fragment is attached to any other activity.
        this.activity = (MainDrawerActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        // Exceptions from super.onDestroy() are logged and not rethrown.
        try {
            super.onDestroy();
        } catch (Exception e) {
            Logger.handleException("Base Fragment", e);
        }
    }


}
