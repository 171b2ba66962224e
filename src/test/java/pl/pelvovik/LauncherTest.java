/*
 * Robolectric tests of MainActivity, the launcher. On a first run it shows its sign-in and sign-up
 * buttons and stays open. Coming back from the login screen without signing in starts nothing new.
 * Once the "run" flag in the PREFERENCE shared preferences is false, it starts MenuActivity and
 * finishes itself.
 */
package pl.pelvovik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.pelvovik.activity.LoginActivity;
import pl.pelvovik.activity.MainActivity;
import pl.pelvovik.activity.MenuActivity;
import pl.pelvovik.view.R;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void firstRunShowsTheWelcomeChooser() {
        // setup() takes the activity through create, start and resume, so the buttons are attached
        // and laid out; isShown needs the whole view chain visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((Button) main.findViewById(R.id.login)).isShown());
        assertTrue(((Button) main.findViewById(R.id.register)).isShown());
        assertTrue(((Button) main.findViewById(R.id.facebook_register)).isShown());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backFromTheLoginScreenWithoutSigningInShowsTheChooserAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // Pausing, stopping, restarting, starting and resuming the controller is what the launcher
        // sees when the login screen is closed. The null next intent proves resuming does not
        // start another screen.
        controller.pause().stop().restart().start().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void laterRunOpensTheMenu() {
        // commit writes the flag synchronously, so it is already stored when setup() runs onCreate
        // below.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putBoolean("run", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
