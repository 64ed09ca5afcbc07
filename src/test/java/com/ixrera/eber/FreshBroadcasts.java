/*
 * Robolectric calls this plugin while it sets up each test's application, so both resets happen
 * before any screen of the new test starts.
 */
package com.ixrera.eber;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Before each test, stops the screens an earlier test left open, so that their polls don't reach
 * this test's backend with that test's session, and forgets the LocalBroadcastManager of the test
 * before, so that their receivers don't hear this test's trip events.
 */
public class FreshBroadcasts implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        AppRun.stopAll();
        try {
            // The support library keeps its singleton in the private static field mInstance; the
            // static field takes null as its target, and clearing it makes the next lookup build a
            // new manager.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If the field can't be reached, setup fails at once rather than letting old receivers
            // carry over.
            throw new IllegalStateException(e);
        }
    }
}
