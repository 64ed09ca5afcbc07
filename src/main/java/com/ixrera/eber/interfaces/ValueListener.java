/*
 * Four separate notifications: a reset, and changes of value, enabled state and scale.
 */
package com.ixrera.eber.interfaces;

/** Callbacks of a control that holds a value, an enabled state and a scale. */
public interface ValueListener {
    void onReset();

    void onValueChanged(float value);

    void onEnabledChanged(boolean enabled);

    void onScaleChanged(float scale);
}
