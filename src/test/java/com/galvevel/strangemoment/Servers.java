package com.galvevel.strangemoment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvevel.strangemoment.d.ApiClient;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubserver.StubServer;

/** Starts the replacement server once for the JVM, at the address the app's settings name. */
public final class Servers {
    private static StubServer server;

    public static synchronized StubServer start() throws Exception {
        if (server == null) {
            server = StubServer.start(java.net.URI.create(System.getProperty("strangemoment.serverUrl")).getPort());
        }
        return server;
    }

    /** Runs the main looper until the condition holds, as the app's async callbacks arrive. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Makes an ApiClient call and gives the message its onError got. */
    public static String errorOf(Consumer<ApiClient.ApiCallback> call) throws InterruptedException {
        String[] error = new String[1];
        call.accept(new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult result) {
            }

            @Override
            public void onError(String message) {
                error[0] = message;
            }
        });
        waitFor(() -> error[0] != null);
        return error[0];
    }
}
