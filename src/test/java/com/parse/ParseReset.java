package com.parse;

import java.util.concurrent.ThreadPoolExecutor;

import bolts.Task;

/**
 * Robolectric makes a new Application for every test in one JVM, while Parse allows one
 * initialisation per process: tests undo it after each test, as a process end would.
 */
public final class ParseReset {
    private ParseReset() {
    }

    public static void reset() {
        awaitQuiet((ThreadPoolExecutor) ParseRequest.NETWORK_EXECUTOR, (ThreadPoolExecutor) Task.BACKGROUND_EXECUTOR);
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // the command cache never met a network listener here; the plugins still go
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }

    /**
     * Lets Parse's background work end first, so that each callback it posts lands on the paused
     * main looper before the test's end clears it: posted later, it would run in the next test's
     * set-up, before that test's Parse exists.
     */
    private static void awaitQuiet(ThreadPoolExecutor... pools) {
        long end = System.currentTimeMillis() + 20000;
        int quietRounds = 0;
        while (quietRounds < 5 && System.currentTimeMillis() < end) {
            boolean quiet = true;
            for (ThreadPoolExecutor pool : pools) {
                quiet &= pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            }
            quietRounds = quiet ? quietRounds + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
