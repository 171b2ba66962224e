package pl.pelvovik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import cityapi.ApiServer;

/** One API replacement server for the test run; the app finds it through "api.address". */
public final class TestApi {
    private static ApiServer sServer;

    private TestApi() {
    }

    /** Started once per run; tests call reset() on it to begin from the seed data. */
    public static synchronized ApiServer server() throws java.io.IOException {
        if (sServer == null) {
            sServer = ApiServer.start(0);
            System.setProperty("api.address", sServer.getBaseAddress());
        }
        return sServer;
    }

    /** Runs the main looper until the condition holds, as the app's AsyncTasks finish. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }
}
