package com.ixrera.eber.fragment;

import android.os.Bundle;
import android.support.v4.a.i;
import android.view.View;

import com.ixrera.eber.MainDrawerActivity;
import com.ixrera.eber.interfaces.ApiCallback;
import com.ixrera.eber.utils.Logger;

/**
 * Base for fragments hosted in MainDrawerActivity. The cast below throws if a subclass is placed
 * in any other activity.
 */
public abstract class BaseFragment extends i implements View.OnClickListener,
        ApiCallback {
    public String tag = getClass().getSimpleName();
    protected MainDrawerActivity activity;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        this.activity = (MainDrawerActivity) k();
    }

    @Override
    public void w() {
        // Exceptions from super.w() are logged and not rethrown.
        try {
            super.w();
        } catch (Exception e) {
            Logger.handleException("Base Fragment", e);
        }
    }


}
