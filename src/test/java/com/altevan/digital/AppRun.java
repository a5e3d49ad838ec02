package com.altevan.digital;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import stubs.StubServer;

/** What the tests share: the stand-in server the app is pointed at, waiting on the app, and looking at its screens. */
public final class AppRun {
    private AppRun() {}

    private static final Map<String, Service> services = new HashMap<>();

    /** Starts the stand-in server on a free port, points the app's server_url at it and hosts the app's services. */
    public static StubServer startServer() throws Exception {
        StubServer server = StubServer.start(0);
        services.clear();
        Service list = service(com.altevan.digital.service.BookListService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), list.getClass()), list.onBind(new Intent()));
        pointAt("http://127.0.0.1:" + server.port() + "/");
        return server;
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

    /** Plays the system's part for the services the app started: each intent goes to its service's onStartCommand. */
    public static void runStartedServices() {
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            try {
                service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(started, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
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
