// Stand-in for ARCore (com.google.ar.core), which drives the phone's camera and motion tracking:
// only the members that the plug-in calls. The stand-in camera has a fixed focus.
package com.google.ar.core;

public class Config {
    public enum FocusMode { FIXED, AUTO }

    public Config(Session session) {
    }

    public Config setFocusMode(FocusMode focusMode) {
        return this;
    }
}
