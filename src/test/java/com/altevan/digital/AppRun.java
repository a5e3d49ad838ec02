package com.altevan.digital;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import app.net.NetworkMonitor;
import com.altevan.digital.activity.BaseActivity;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.service.BookDownloadService;
import com.altevan.digital.service.BookListService;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubs.StubServer;

/** What the tests share: the stand-in server the app is pointed at, waiting on the app, and looking at its screens. */
public final class AppRun {
    private AppRun() {}

    private static final Map<String, Service> services = new HashMap<>();
    /** The actions of the service intents handed to the app's services since the server started. */
    private static final List<String> started = new ArrayList<>();
    /** For each activity, how many of the broadcasts sent so far were before it was made or already handed to it. */
    private static final Map<Activity, Integer> delivered = new HashMap<>();
    /** The stand-in's port, one for the whole run: the app's NetworkService reads its server address once per process. */
    private static int port;

    /**
     * Starts the stand-in server (on the run's one port) for a fresh start of the app: the app's process-wide objects
     * made anew, its server_url pointed at the server, its services hosted, and Wi-Fi reported up.
     */
    public static StubServer startServer() throws Exception {
        freshProcess();
        StubServer server = StubServer.start(port);
        port = server.port();
        services.clear();
        started.clear();
        delivered.clear();
        app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle state) { delivered.put(a, shadowOf(app()).getBroadcastIntents().size()); }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
        Service list = service(BookListService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), list.getClass()), list.onBind(new Intent()));
        pointAt(server.baseUrl());
        // NetworkService reads server_url at its first use, once per process: made now, it keeps the run's one address.
        Class.forName("app.net.NetworkService", true, AppRun.class.getClassLoader());
        network(true);
        return server;
    }

    /**
     * Every test runs in one JVM, where the app's process-wide objects outlive the test that made them: AuthManager
     * keeps that test's preferences, BookListService and BaseActivity the syncs it left marked running,
     * BookDownloadService its pass and listeners. Made anew here, as a new process has them.
     */
    private static void freshProcess() throws Exception {
        setStatic(AuthManager.class, "authManager", null);
        ((Collection<?>) getStatic(BookListService.class, "activeSyncs")).clear();
        setStatic(BaseActivity.class, "syncing", false);
        setStatic(BookDownloadService.class, "isRunning", false);
        ((Map<?, ?>) getStatic(BookDownloadService.class, "listeners")).clear();
    }

    /**
     * Lets the syncs the app started end inside the test that started them (one still running would post its end
     * into the next test, onto a context that is gone), then stops the server. For each test's @After.
     */
    public static void stop(StubServer server) throws Exception {
        waitForEnd("the app's syncs to end", (CoroutineScope) field(service(BookListService.class), BookListService.class, "scope"));
        shadowOf(Looper.getMainLooper()).idle();
        if (server != null) server.stop();
    }

    /** Waits until every coroutine launched in the scope has ended. */
    public static void waitForEnd(String what, CoroutineScope scope) {
        Job job = (Job) scope.getCoroutineContext().get(Job.Key);
        waitFor(what, () -> {
            for (Iterator<Job> i = job.getChildren().iterator(); i.hasNext(); ) if (i.next().isActive()) return false;
            return true;
        });
    }

    public static void pointAt(String base) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("server_url", base).commit();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The one running instance of a service, created as the system would on its first start or bind. */
    public static Service service(Class<? extends Service> type) {
        return services.computeIfAbsent(type.getName(), n -> Robolectric.buildService(type).create().get());
    }

    /**
     * Plays the system's part for the services the app started: each intent goes to its service's onStartCommand.
     * Robolectric records a bindService intent as started too: BaseActivity's binding (BookListService, no action)
     * is no start and is passed over.
     */
    public static void runStartedServices() {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            if (next.filterEquals(new Intent(app(), BookListService.class))) continue;
            started.add(next.getAction());
            try {
                service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(next, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The actions of the service intents the app started since the server started, in order. */
    public static List<String> startedActions() {
        return started;
    }

    /** How many broadcasts of the action the app has sent since the test began. */
    public static long sent(String action) {
        return new ArrayList<>(shadowOf(app()).getBroadcastIntents()).stream().filter(i -> action.equals(i.getAction())).count();
    }

    /** Runs the main looper and the started services (and lets background work finish) until the condition holds, or fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The next activity the app started, waiting for it. */
    public static Intent nextStarted() {
        Intent[] found = new Intent[1];
        waitFor("an activity to start", () -> (found[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return found[0];
    }

    // ------------------------------------------------------------------------------------------ the system's part

    /**
     * The system reporting the default network: Wi-Fi (unmetered) or cellular (metered), with internet, 2400 kbps
     * down. It sets the ConnectivityManager's state and tells the network callbacks registered with it, and the app's
     * NetworkMonitor's: that one registers once per process, while Robolectric forgets registrations between tests.
     */
    public static void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (wifi) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(caps).setLinkDownstreamBandwidthKbps(2400);
        Network net = cm.getActiveNetwork();
        if (net == null) net = ShadowNetwork.newInstance(type);
        shadowOf(cm).setNetworkCapabilities(net, caps);
        for (ConnectivityManager.NetworkCallback cb : networkCallbacks(cm)) cb.onCapabilitiesChanged(net, caps);
    }

    /** The system reporting the default network lost, to the same callbacks as {@link #network}. */
    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : networkCallbacks(cm)) cb.onLost(cm.getActiveNetwork());
    }

    /** The network coming back as the system reports it: the network (see {@link #network}) and the connectivity broadcast. */
    public static void networkBack(boolean wifi) {
        network(wifi);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo());
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, cm.getActiveNetworkInfo().getType());
        app().sendBroadcast(change);
    }

    private static Set<ConnectivityManager.NetworkCallback> networkCallbacks(ConnectivityManager cm) {
        Set<ConnectivityManager.NetworkCallback> callbacks = new LinkedHashSet<>(shadowOf(cm).getNetworkCallbacks());
        callbacks.add((ConnectivityManager.NetworkCallback) field(NetworkMonitor.INSTANCE, NetworkMonitor.class, "callback"));
        return callbacks;
    }

    /**
     * The system's part for broadcasts to the receivers an activity registered: Android hands them the activity as
     * their context, where Robolectric hands them another (and the app's receivers, which take it for the activity,
     * drop them). Hands each broadcast the app sent since the activity was made (and not yet handed to it), of these
     * actions (any if none are given), to the receivers the activity has registered, with the activity as context.
     * Returns how many broadcasts it handed on.
     */
    public static int deliver(Activity activity, String... actions) {
        List<Intent> sent = new ArrayList<>(shadowOf(app()).getBroadcastIntents());
        int handed = 0;
        for (int i = delivered.getOrDefault(activity, 0); i < sent.size(); i++) {
            Intent intent = sent.get(i);
            if (actions.length > 0 && !Arrays.asList(actions).contains(intent.getAction())) continue;
            handed++;
            for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app()).getRegisteredReceivers())) {
                if (w.getContext() == activity.getBaseContext() && w.getIntentFilter().matchAction(intent.getAction())) {
                    w.getBroadcastReceiver().onReceive(activity, intent);
                }
            }
        }
        delivered.put(activity, sent.size());
        return handed;
    }

    private static Object field(Object owner, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object getStatic(Class<?> type, String name) {
        return field(null, type, name);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    // ------------------------------------------------------------------------------------------ looking

    /** Writes the activity's window (and any dialog over it) to target/screens/NAME.png and returns its visible text. */
    public static String shoot(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        View root = activity.getWindow().getDecorView();
        save(root, name);
        collect(root, text);
        if (activity instanceof androidx.appcompat.app.AppCompatActivity) {
            androidx.appcompat.app.ActionBar bar = ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) {
                for (int i = 0; i < bar.getTabCount(); i++) text.append("[tab] ").append(bar.getTabAt(i).getText()).append('\n');
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            save(d, name + "-dialog");
            text.append("[dialog]\n");
            collect(d, text);
        }
        System.out.println("== " + name + " ==\n" + text);
        return text.toString();
    }

    private static void save(View v, String name) throws Exception {
        if (v.getWidth() == 0 || v.getHeight() == 0) return;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
