// Stand-in for ARCore (com.google.ar.core), which drives the phone's camera and motion tracking:
// only the members that the plug-in calls.
package com.google.ar.core;

public class Config {
    public enum FocusMode { FIXED, AUTO }

    private FocusMode focusMode = FocusMode.FIXED;

    public Config(Session session) {
    }

    public Config setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
        return this;
    }
}
