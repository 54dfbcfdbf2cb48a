/*
 * Starts the player activity with Robolectric, waits until its track grid has items, then prints
 * the title, every track label and the grid's column count. It taps the first track and waits for
 * either playback or a toast message before printing which one happened. It finally draws the
 * activity's window into a bitmap and writes it as a PNG.
 */
package com.Quatatix.DJAlokSongFF577;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start (see README.md): launches AudioPlayer under Robolectric, which stands for the phone,
 * against the stand-in content server on port 8000, prints what the screen shows, taps the first
 * track and saves a picture of the screen to target/player.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Services services = new Services();
        AudioPlayer player = Robolectric.buildActivity(AudioPlayer.class).setup().get();
        // The grid must have at least one child, because the listing below and the tap on child 0
        // both read from it.
        services.await(() -> player.cache != null && player.grid.getChildCount() > 0);
        System.out.println("Title: " + player.getTitle());
        for (int i = 0; i < player.grid.getChildCount(); i++) {
            System.out.println("Track: " + ((TextView) player.grid.getChildAt(i)).getText());
        }
        System.out.println("Columns: " + ((GridLayoutManager) player.grid.getLayoutManager()).getSpanCount());

        player.grid.getChildAt(0).performClick();
        AudioService audio = services.get(AudioService.class);
        // Because && binds tighter than ||, the wait ends on a playing player or on any toast, so
        // a failed start does not hold the test up.
        services.await(() -> audio.player != null && audio.player.isPlaying() || ShadowToast.getTextOfLatestToast() != null);
        if (audio.player != null && audio.player.isPlaying()) {
            // The keys "android.title" and "android.text" are the standard notification extras for
            // the title and body text.
            Bundle playing = shadowOf(audio).getLastForegroundNotification().extras;
            System.out.println("Playing: " + playing.getString("android.title") + " from " + playing.getString("android.text"));
        } else {
            System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
        }

        View screen = player.getWindow().getDecorView();
        // The size comes from the laid-out decor view, and createBitmap rejects a zero width or
        // height.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist, or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/player.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/player.png");
        services.stop();
    }
}
