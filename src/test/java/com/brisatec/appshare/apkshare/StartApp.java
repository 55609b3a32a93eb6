/*
 * Sets up a phone with three installed apps, starts MainActivity through Robolectric's full
 * create/start/resume path, prints one line per list row and renders the window to a PNG. The apps
 * are installed before the activity is built, so they are in place whenever the activity reads the
 * package list. The main looper is drained after setup, so work the activity queued during startup
 * is done before the list is read.
 */
package com.brisatec.appshare.apkshare;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: the phone with three installed apps, MainActivity started as Android starts it, its
 * rows printed and its window saved as target/start.png. Run by the README's start command; left
 * out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone.start();
        // The last argument sets the length of the app's file, as the legacy provider test checks.
        // Here it is 3 * 1024 * 1024 = 3,145,728 bytes, and Maps gets 12,582,912 + 307,200 =
        // 12,890,112 bytes.
        Phone.installApp("com.example.notes", "Notes", "2.4.1", "com.example.notes-1/base.apk", 3 * 1024 * 1024);
        Phone.installApp("com.example.camera", "Camera", "1.0", "camera.apk", 512 * 1024);
        Phone.installApp("com.example.maps", "Maps", "10.3", "maps.apk", 12 * 1024 * 1024 + 300 * 1024);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) activity.findViewById(R.id.apk_list_view);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the convert view makes the adapter build a new row for every
            // position. This does not depend on which rows the ListView has laid out.
            View row = adapter.getView(i, null, list);
            System.out.println(text(row, R.id.app_label) + " | " + text(row, R.id.package_name) + " | "
                    + text(row, R.id.version_text) + " | " + text(row, R.id.size_text) + " | "
                    + (((CheckedTextView) row.findViewById(R.id.checkedTextView1)).isChecked() ? "checked" : "unchecked"));
        }

        View window = activity.getWindow().getDecorView();
        // The size comes from the layout pass that setup ran; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode on the class is what makes this draw real pixels into the bitmap.
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, or this throws FileNotFoundException.
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Window saved as target/start.png");
    }

    /**
     * Throws NullPointerException if the row has no view with that id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
