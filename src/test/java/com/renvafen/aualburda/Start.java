/*
 * Launches the activity with native graphics and waits until the track list has rows. It prints
 * the toolbar title, the first text of each row, and the now-playing title with its two times,
 * then draws the window's decor view into a bitmap saved as PNG. It asserts nothing; its output is
 * what the screen shows. The PNG goes to a relative path, so it lands under target in the
 * directory the run starts from.
 */
package com.renvafen.aualburda;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app on its host: Robolectric starts Audio453437 as Android does (create, start,
 * resume, visible), prints what the screen shows and writes it to target/screen.png.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The host's part: the media that MediaPlayer is given lasts 3 minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        AndroidHost host = new AndroidHost();
        Audio453437 activity = Robolectric.buildActivity(Audio453437.class).setup().get();
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler);
        // The rows are filled asynchronously, so until polls the host until the first one is
        // attached.
        host.until(() -> list.getChildCount() > 0);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Prints the first text found in each row, searching depth first.
            System.out.println("Track " + (i + 1) + ": " + texts(list.getChildAt(i)).get(0));
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout. A width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /**
     * Collects TextView texts depth first in child order. A view that is neither a TextView nor a
     * ViewGroup adds nothing.
     */
    private static List<CharSequence> texts(View view) {
        List<CharSequence> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
