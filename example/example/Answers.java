package example;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * A JavaScript callback as the host hands it to a method: keeps each answer in order and, when it
 * has a name, prints it as a JSON line.
 */
public class Answers implements UniJSCallback {
    private final String method;
    private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    public Answers() {
        this(null);
    }

    Answers(String method) {
        this.method = method;
    }

    @Override
    public void invoke(Object data) {
        answer("invoke", data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        answer("invokeAndKeepAlive", data);
    }

    void answer(String kind, Object data) {
        if (method != null) {
            Host.print("method", method, kind, data);
        }
        // Serialised at once, as the bridge does, so later changes to the data do not show.
        answers.add(JSON.parse(JSON.toJSONString(data)));
    }

    /** Whether no answer is waiting once the main looper has run what is posted to it. */
    public boolean none() {
        shadowOf(Looper.getMainLooper()).idle();
        return answers.isEmpty();
    }

    /** The next answer, waiting up to 20 s while the main looper runs what is posted to it. */
    public JSONObject next() throws InterruptedException {
        return (JSONObject) nextValue();
    }

    Object nextValue() throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object answer = answers.poll(10, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
        }
        throw new AssertionError("no answer within 20 s");
    }
}
