package com.ixrera.eber.adapter;

import com.ixrera.eber.interfaces.ValueListener;

/**
 * No-op implementation of {@link ValueListener}. Subclass this when you only want
 * to respond to a subset of the callbacks.
 */
public class NoOpValueListener implements ValueListener {
    /**
     * All four bodies are empty, so overrides need not call super, and unhandled callbacks have no
     * effect in any order.
     */
    @Override
    public void onReset() {
    }

    @Override
    public void onValueChanged(float value) {
    }

    @Override
    public void onEnabledChanged(boolean enabled) {

    }

    @Override
    public void onScaleChanged(float scale) {

    }
}
