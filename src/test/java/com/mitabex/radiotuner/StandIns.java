package com.mitabex.radiotuner;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for tests and the start example: runs the stand-in servers of stubs/server as their own
 * processes, points the app's server settings at them, and sets up the manifest's library providers as a device does.
 */
public final class StandIns {

    private static String api;
    private static String geoIp;

    private StandIns() {
    }

    /** Set when MyApplication's crash handler asked to end the process; the exit is refused to keep the test JVM. */
    public static volatile boolean exitRefused;

    @SuppressWarnings("removal")
    public static synchronized void start() throws Exception {
        if (api == null) {
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(java.security.Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                        if (e.getClassName().equals(MyApplication.class.getName())) {
                            exitRefused = true;
                            throw new SecurityException("exit refused in tests");
                        }
                    }
                }
            });
            api = launch("RadioBrowserServer");
            geoIp = launch("GeoIpServer");
        }
        System.setProperty("radiotuner.api_url", api);
        System.setProperty("radiotuner.geoip_url", geoIp);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.mitabex.radiotuner.com.squareup.picasso");
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.mitabex.radiotuner.lifecycle-process");
    }

    private static String launch(String name) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/" + name + ".java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        return "http://" + line.substring("listening on ".length());
    }

    /** Idles the main looper (Volley and the player deliver there) until the condition holds or 20 s pass. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
