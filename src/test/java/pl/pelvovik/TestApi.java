/*
 * Test helpers that drive the app against one lazily started, process-wide API server, whose
 * address is published through a system property. The sign-in helper fills the real login form and
 * clicks OK, then relies on waitFor. waitFor drains the main looper and sleeps in turns, so work
 * on other threads and results posted back to the main thread can both complete. The holdTasks
 * call must come before the code that starts the tasks; runHeld then clears the hold before
 * running what was caught.
 */
package pl.pelvovik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cityapi.ApiServer;
import pl.pelvovik.activity.LoginActivity;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.view.R;

/** One API replacement server for the test run; the app finds it through "api.address". */
public final class TestApi {
    /**
     * Static so every test in the same JVM shares one server; it is never stopped here.
     */
    private static ApiServer sServer;

    private TestApi() {
    }

    /** Started once per run; tests call reset() on it to begin from the seed data. */
    public static synchronized ApiServer server() throws java.io.IOException {
        // synchronized together with the null check means only one server is ever started, even
        // with concurrent callers.
        if (sServer == null) {
            // Port 0 lets the system choose a free port, so runs never clash over a fixed one.
            sServer = ApiServer.start(0);
            System.setProperty("api.address", sServer.getBaseAddress());
        }
        return sServer;
    }

    /** Signs a user in on the login screen, as a user would; the login screen goes on once the points are stored. */
    public static LoginActivity logIn(String name, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.name_login)).setText(name);
        ((EditText) login.findViewById(R.id.password_login)).setText(password);
        // The click goes through the app's own handler, so the request is built exactly as the app
        // builds it.
        login.findViewById(R.id.ok_login).performClick();
        // This waits until the activity calls finish(); if that never happens, waitFor throws an
        // AssertionError after about 10 seconds.
        waitFor(login::isFinishing);
        return login;
    }

    /** A new session on the app's database, opened as the screens open it. */
    public static DaoSession db() {
        // The database name and helper must match the ones the screens use, or this session would
        // open a separate database file. Each call opens a new helper and a new session.
        return new DaoMaster(new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "ogarnij-miasto-db", null)
                .getWritableDatabase()).newSession();
    }

    /** From now on the app's AsyncTasks wait in the returned list instead of starting. */
    public static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask started from now on has its work added to this list instead of running;
        // the override stays in effect until runHeld.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Lets AsyncTasks start again, and runs the held ones here, in order; their results wait on the main looper. */
    public static void runHeld(List<Runnable> held) {
        // The override is cleared before the loop, so tasks started by the held ones run normally
        // instead of being added to the list while it is being iterated.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held) {
            // The background part runs synchronously on the test thread.
            task.run();
        }
    }

    /** Runs the main looper until the condition holds, as the app's AsyncTasks finish. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 400 rounds of 25 ms each, about 10 seconds in all, before giving up.
        for (int i = 0; i < 400; i++) {
            // Runs everything already queued on the paused main looper, including results that
            // background threads have posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The pause gives threads outside the looper, such as the server's and the AsyncTask
            // workers, time to post more work.
            Thread.sleep(25);
        }
        // An exception thrown by the condition itself propagates straight out instead of ending
        // here.
        throw new AssertionError("condition not reached");
    }
}
