package io.dcloud.uniplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uniplugin.CallManagerModule;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Does the uni-app host's part under Robolectric: an Activity as the page, CallManagerModule with
 * the page instance, JS calls by method name with arguments converted as uni-app does, and, as the
 * Android system would, the manifest's permissions granted, a connected network, and the services
 * and activities the plug-in starts really started. Every callback result and global event goes to
 * the output as one JSON line.
 */
public class PluginHost {
    private static final Gson GSON = new Gson();
    public final Activity page;
    public final CallManagerModule module = new CallManagerModule();
    public final List<Activity> activities = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    private final Consumer<String> out;
    private long clock = System.currentTimeMillis();

    public PluginHost(Consumer<String> out) throws Exception {
        this.out = out;
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module.mUniSDKInstance = new AbsSDKInstance(page) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                print("event", eventName, params);
            }
        };
    }

    private synchronized void print(String kind, String name, Object data) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put(kind, name);
        line.put("data", data);
        out.accept(GSON.toJson(line));
    }

    /**
     * Calls a @UniJSMethod by name. JSON objects arrive as Map, numbers as the parameter's type; a
     * trailing UniJSCallback parameter gets a callback. Returns what the method returns.
     */
    public Object call(String name, List<Object> args) throws Exception {
        for (Method method : CallManagerModule.class.getMethods()) {
            if (!method.getName().equals(name) || method.getAnnotation(UniJSMethod.class) == null) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == UniJSCallback.class) {
                    values[i] = (UniJSCallback) data -> print("callback", name, data);
                } else if (i < args.size()) {
                    values[i] = GSON.fromJson(GSON.toJsonTree(args.get(i)), types[i]);
                }
            }
            Object value = method.invoke(module, values);
            if (method.getReturnType() != void.class) {
                print("return", name, value);
            }
            run();
            return value;
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Runs the main looper, its clock keeping up with real time, starts what the plug-in asked
     * Android to start, and takes each finishing screen through pause, stop and destroy.
     */
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        boolean started = true;
        while (started) {
            shadowOf(Looper.getMainLooper()).idle();
            started = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                print("started", intent.getComponent().getClassName(), extras(intent));
                services.add(Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, services.size() + 1).get());
                started = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() == null) {
                    print("started", String.valueOf(intent.getAction()), extras(intent));
                    continue;
                }
                print("started", intent.getComponent().getClassName(), extras(intent));
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
                running.add(controller.setup());
                activities.add(controller.get());
                started = true;
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
                if (controller.get().isFinishing()) {
                    running.remove(controller);
                    controller.pause().stop().destroy();
                    started = true;
                }
            }
        }
    }

    /**
     * Keeps the main looper running until the condition holds or the seconds pass.
     */
    public boolean waitFor(double seconds, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        run();
        return condition.getAsBoolean();
    }

    private static Map<String, Object> extras(Intent intent) {
        Map<String, Object> map = new LinkedHashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                map.put(key, String.valueOf(extras.get(key)));
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
