/*
 * Launches the list activity under Robolectric with the same host setup as the list tests, waits
 * for rows, prints each row's title and status, and saves a PNG of the drawn window; it asserts
 * nothing, so it passes whenever startup and drawing do not throw.
 */
package com.caltanex.muzammilhasballah;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app the way a launcher does, on Robolectric as its Android: `mvn test -Dtest=RunApp`.
 * Prints each row of the episode list and writes a picture of the screen to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws IOException {
        AndroidHost host = new AndroidHost().media(60000, 200)
                .bindable(AudioCacheService.class, AudioService.class);
        Activity activity = Robolectric.buildActivity(Podcast20719.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Settles at most 50 times; if no rows arrive it goes on and prints nothing.
        for (int i = 0; i < 50 && list.getCount() == 0; i++) {
            host.settle();
        }
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            // getView builds a fresh row for every adapter position, so rows outside the visible
            // area are printed too.
            View row = adapter.getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.item_title)).getText() + "  ["
                    + ((TextView) row.findViewById(R.id.item_status)).getText() + "]");
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view already has its laid-out size after setup; createBitmap throws if either
        // dimension is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so target/ must exist there.
        try (FileOutputStream out = new FileOutputStream("target/list-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/list-screen.png");
    }
}
