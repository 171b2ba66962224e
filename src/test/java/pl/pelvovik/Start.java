/*
 * Runs as a single JUnit test under Robolectric, in a fixed order. It starts the shared API
 * server, then builds MainActivity through its whole lifecycle. It then renders the activity's
 * decor view into an ARGB bitmap, saves that as a PNG, and finally walks the view tree depth-first
 * to print the visible text. The NATIVE graphics mode is what lets draw() paint real pixels into
 * the bitmap.
 */
package pl.pelvovik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.pelvovik.activity.MainActivity;

/**
 * The start (README): the API replacement server and the launcher activity under Robolectric, the
 * app's host here. It writes the screen to target/screens/ and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The server is started before the activity is built, so api.address is already set when
        // the app's code runs.
        System.out.println("API server: " + TestApi.server().getBaseAddress());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        // The width and height come from the layout that setup() performed; a zero size would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/main_activity.png");
        // The result of mkdirs is ignored, so if the folder cannot be made, the FileOutputStream
        // below fails instead.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
        printTexts(screen);
    }

    /**
     * Every child of a ViewGroup is visited in order, even hidden ones, but isShown() filters out
     * any TextView that is itself hidden or sits under a hidden ancestor. Buttons and EditTexts
     * are TextViews too, so their texts are printed as well.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
