/*
 * Draws MainActivity with native graphics on a fixed 360 by 760 dp xhdpi screen, so the PNG shows
 * the real layout and drawing. It then prints the resource entry name and text of each main text
 * view. It asserts nothing, so it passes unless launch, drawing or the file write throws.
 */
package com.lanredex.container;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches MainActivity as the launcher would on a phone-size screen, writes the screen
 * to target/screen.png and prints what the main text views show. Not one of the tests; run it with
 * mvn test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartScreen {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Idling runs the work posted during launch, such as dialogs and layout, before the decor
        // view is sized for the bitmap.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // At xhdpi (2x), the 360 by 760 dp screen should give a bitmap of about 720 by 1520
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        for (TextView text : new TextView[]{activity.views.targetAppName,
                activity.views.targetAppAdditionalInfo, activity.views.sdCardPermissionsCheckbox,
                activity.views.sdPermissionsStatus, activity.views.remainingCapacityCheckbox,
                activity.views.remainingCapacity, activity.views.installAppText}) {
            // getResourceEntryName turns each view id back into its name in the layout, so the
            // output lines up with the layout file.
            System.out.println(activity.getResources().getResourceEntryName(text.getId()) + ": " + text.getText());
        }
        System.out.println("screen written to target/screen.png");
    }
}
