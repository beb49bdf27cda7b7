// Stand-in for the uni-app SDK: a JavaScript callback; invoke answers once, invokeAndKeepAlive may
// be followed by more answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
