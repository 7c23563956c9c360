/*
 * Records events and callback calls in order, keeping each callback's latest arguments by name.
 */
package stubs;

import android.app.Activity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for React Native's JS side and bridge: a ReactApplicationContext resumed on an activity
 * (as ReactActivity does), a ThemedReactContext for the views whose JS module RCTEventEmitter is this
 * recorder, and module callbacks that record what they are called with ("name args" lines).
 */
public final class ReactJs implements RCTEventEmitter {
    public final ReactApplicationContext app;
    public final ThemedReactContext context;
    /** Direct events as "name {map}", in order. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** Callback calls as "name [args]", in order. */
    public final List<String> answers = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> answered = new ConcurrentHashMap<>();

    public ReactJs(Activity activity) {
        app = new ReactApplicationContext(activity.getApplicationContext());
        app.onHostResume(activity);
        context = new ThemedReactContext(app, activity) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                // React Native returns a proxy for any registered module; here any type but
                // RCTEventEmitter throws ClassCastException.
                return type.cast(ReactJs.this);
            }
        };
    }

    @Override
    public void receiveEvent(int targetTag, String eventName, WritableMap event) {
        events.add(eventName + " " + event);
    }

    @Override
    public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) {
    }

    /** A JS callback that records its arguments under the given name. */
    public Callback callback(String name) {
        return args -> {
            answers.add(name + " " + Arrays.deepToString(args));
            answered.put(name, args);
        };
    }

    /** The arguments of the last call of the callback named name, or null when never called. */
    public Object[] answer(String name) {
        return answered.get(name);
    }
}
