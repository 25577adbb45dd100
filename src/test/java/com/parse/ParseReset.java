package com.parse;

/**
 * Robolectric makes a new Application for every test in one JVM, while Parse allows one
 * initialisation per process: tests undo it after each test, as a process end would.
 */
public final class ParseReset {
    private ParseReset() {
    }

    public static void reset() {
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // the command cache never met a network listener here; the plugins still go
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
