/*
 * Runs the app once under Robolectric with native graphics against a started BackendStub. It
 * follows the app from launch to the last screen reachable without input and prints each screen's
 * class name with its texts.
 */
package com.ixrera.eber;

import backend.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the backend stand-in, then the app from its launcher activity,
 * printing each screen it reaches and saving the last one as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStub backend = BackendStub.start();
        AppRun run = new AppRun().launch();
        // The do-while prints the launched screen before the first next() call, so even a launch
        // that goes nowhere prints one line; the loop ends when next() returns null.
        do {
            System.out.println("[" + run.screen.getClass().getSimpleName() + "] " + run.texts());
        } while (run.next() != null);
        run.savePng("target/screen.png");
        System.out.println("Last screen saved as target/screen.png");
        backend.stop();
    }
}
