package testing;


import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;
import com.ralronia.rnbridge.VdoPlayerUIView;
import com.ralronia.rnbridge.VdoReactPackage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Decoders;
import stubs.ReactJs;
import stubs.StandIns;

/**
 * The React Native host's part, as RN does it: an AppCompatActivity (ReactActivity is one) with a
 * root view, the package's native modules and view managers by name, views made and updated
 * through their managers (the @ReactProp setters run through the property updater), module
 * methods called on a native-modules thread, and the JS side (ReactJs) that receives events and
 * callbacks.
 */
public final class RnHost {
    public final AppCompatActivity activity;
    public final ReactJs js;
    /**
     * Keyed by getName() in the package's order; if two share a name, only the later one is kept.
     */
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public final Map<String, ViewManager> managers = new LinkedHashMap<>();
    private final FrameLayout root;
    /**
     * A single daemon thread, so module calls run one at a time in submission order and the pool
     * never keeps the JVM from exiting.
     */
    private final ExecutorService nativeModulesThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "mqt_native_modules");
        thread.setDaemon(true);
        return thread;
    });

    public RnHost() throws Exception {
        StandIns.start();
        Decoders.install();
        // an app's manifest starts WorkManager (no manifest merger here)
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // Set before setup(), since AppCompatActivity needs an AppCompat theme by the time it
        // creates its decor during setup.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        activity = controller.setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        js = new ReactJs(activity);
        VdoReactPackage reactPackage = new VdoReactPackage();
        for (NativeModule module : reactPackage.createNativeModules(js.app)) {
            modules.put(module.getName(), module);
        }
        for (ViewManager manager : reactPackage.createViewManagers(js.app)) {
            managers.put(manager.getName(), manager);
        }
    }

    /** As the UIManager creates a view: its tag, then the initial props (key, value, ...). */
    public View createView(String managerName, int tag, Object... props) {
        return managers.get(managerName).createView(tag, js.context, props(props), null, null);
    }

    /** As the UIManager applies changed props to a view. */
    public void update(View view, Object... props) {
        // Picks the manager by the view's class: a VdoPlayerUIView goes to RCTVdoPlayerUIView, and
        // any other view goes to RCTVdoPlayerView.
        String name = view instanceof VdoPlayerUIView ? "RCTVdoPlayerUIView" : "RCTVdoPlayerView";
        managers.get(name).updateProperties(view, props(props));
    }

    private static ReactStylesDiffMap props(Object... props) {
        // Props are alternating string keys and values, so ("a", 1, "b", true) gives {a: 1, b:
        // true}; an odd count or a non-string key fails in JavaOnlyMap.of.
        return new ReactStylesDiffMap(JavaOnlyMap.of(props));
    }

    /** Adds the view to the activity's root, laid out at the given size. */
    public void attach(View view, int width, int height) {
        root.addView(view, new FrameLayout.LayoutParams(width, height));
    }

    /**
     * As the bridge calls a module's @ReactMethod: on the native-modules thread, with a JS
     * callback (recorded by js under the method's name).
     */
    public void call(String moduleName, String method) throws Exception {
        NativeModule module = modules.get(moduleName);
        Callback callback = js.callback(method);
        // Everything thrown in here comes back from get() wrapped in an ExecutionException,
        // including NoSuchMethodException when there is no public method of that name taking
        // exactly one Callback; get() blocks until the method has returned.
        nativeModulesThread.submit(() -> module.getClass().getMethod(method, Callback.class)
                .invoke(module, callback)).get();
    }

    /** Runs the main looper in 10 ms steps until the condition holds; fails after 10 s. */
    public void until(BooleanSupplier condition) throws InterruptedException {
        PlayerRig.loopUntil(condition, () -> "JS got " + js.events + " " + js.answers);
    }

    /** True once JS has received a direct event of that name. */
    public boolean got(String eventName) {
        // The name must be followed by a space, so "onLoad" does not match a recorded "onLoaded
        // ..." event, and an entry that is only the bare name never matches.
        return js.events.stream().anyMatch(e -> e.startsWith(eventName + " "));
    }
}
