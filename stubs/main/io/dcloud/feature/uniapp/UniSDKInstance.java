// Stand-in for the uni-app SDK (the host that loads the plug-in): one page instance of the app.
// The host hands events fired by components to fireEvent.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** Receives what a component fires; the host overrides it to pass the event to JavaScript. */
    public void fireEvent(String type, Map<String, Object> params) {
    }
}
