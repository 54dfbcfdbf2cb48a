/*
 * Checks the adaptive-columns preference: the grid's span count in portrait and landscape, after
 * recreation and after detaching and reattaching the grid, and the settings screen that toggles
 * the preference. Native graphics mode makes real text layout available, which the title
 * line-count check relies on. columns() waits through Services until the grid shows its three
 * tracks before reading the span count.
 */
package com.Quatatix.DJAlokSongFF577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * The adaptive-columns setting: the grid's columns and the settings screen that sets it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Services services;
    private ActivityController<AudioPlayer> controller;

    @Before
    public void setUp() {
        services = new Services();
        // Clears the static playlist so each test starts from the three resource tracks.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        services.stop();
    }

    @Test
    public void adaptiveColumnsGiveLandscapeMoreColumns() throws Exception {
        setAdaptive(true);
        controller = Robolectric.buildActivity(AudioPlayer.class).setup();
        // In portrait, even with the setting on, the grid has COLUMNS columns.
        assertEquals(AudioPlayer.COLUMNS, columns());
        // The landscape qualifier takes effect only when the activity is recreated.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        int landscape = columns();
        assertTrue(landscape > AudioPlayer.COLUMNS);
        // The grid taken off the screen and put back keeps its count.
        ViewGroup parent = (ViewGroup) controller.get().grid.getParent();
        // Two turns of removing and re-adding the grid check that its span count survives
        // detaching and attaching.
        for (int turn = 0; turn < 2; turn++) {
            parent.removeView(controller.get().grid);
            parent.addView(controller.get().grid);
            assertEquals(landscape, columns());
        }

        setAdaptive(false);
        controller.recreate();
        assertEquals(AudioPlayer.COLUMNS, columns());
    }

    @Test
    public void theSettingsScreenSetsTheSettingThatTheGridFollows() throws Exception {
        // The setting is off here, so even in landscape the grid starts with COLUMNS columns.
        RuntimeEnvironment.setQualifiers("+land");
        controller = Robolectric.buildActivity(AudioPlayer.class).setup();
        assertEquals(AudioPlayer.COLUMNS, columns());

        AudioPlayer player = controller.get();
        RoboMenu menu = new RoboMenu(player);
        // The first menu item must start the settings screen, and its intent is used to build
        // SettingsActivity.
        player.onCreateOptionsMenu(menu);
        player.onOptionsItemSelected(menu.getItem(0));
        Intent open = shadowOf(player).getNextStartedActivity();
        // Pausing and stopping the player mimics it being covered by the settings screen.
        controller.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        // The first row of the preference list is expected to be the adaptive-columns switch.
        View row = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView().getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);
        assertEquals(app.getString(R.string.adaptive_columns), title.getText().toString());
        // The title must wrap to more than one line in landscape.
        assertTrue(title.getLineCount() > 1);

        row.performClick();
        assertTrue(ScreenUtils.useAdaptiveColumns(app));
        // Coming back to the player must apply the newly set preference without recreating it.
        controller.restart().start().resume();
        assertTrue(columns() > AudioPlayer.COLUMNS);
    }

    private void setAdaptive(boolean adaptive) {
        // commit() writes synchronously, so the value is stored before the next activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_adaptive_columns), adaptive).commit();
    }

    private int columns() throws Exception {
        // The span count is read only after the grid holds all three tracks, so the loading work
        // has finished.
        services.await(() -> controller.get().grid.getChildCount() == 3);
        return ((GridLayoutManager) controller.get().grid.getLayoutManager()).getSpanCount();
    }
}
