/*
 * Launches the app under Robolectric with native graphics for a manual run. It walks the chain of
 * started activities: each built activity's next started intent becomes the next screen, up to
 * three. Each screen's visible text is printed to stdout and its decor view is rendered into a
 * PNG.
 */
package com.dalraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the stub server with the account of -Dstub.args, points the
 * ASSIGN_AUTH_URL setting at it and launches the manifest's launcher activity under Robolectric,
 * following the screens it opens; prints what each shows and saves target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends StubTestSupport {

    @Test
    public void launch() throws Exception {
        // Arguments are split on single spaces, so no argument value can contain a space.
        String args = System.getProperty("stub.args", "--customer 1234 --user alice --password secret");
        startServer(args.split(" "));
        System.out.println("stub server " + server.baseUrl() + " " + args);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Ends when a screen starts no further activity or after the third screen.
        for (int screen = 1; intent != null && screen <= 3; screen++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            await(() -> true);
            View root = activity.getWindow().getDecorView();
            System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName());
            print(root);
            // Creates the bitmap at the laid-out size of the root view.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist, otherwise FileOutputStream throws
            // FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream(new File("target", "screen-" + screen + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Returns null when the activity started nothing, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void print(View view) {
        // GONE and INVISIBLE views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so they are printed. Empty texts are left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
