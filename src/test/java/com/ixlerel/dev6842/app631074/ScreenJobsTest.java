package com.ixlerel.dev6842.app631074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The screens' jobs, each run as a user would, for every screen in the list below. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * One row per screen: its activity class. To add a screen, add the line
     *     {Audioplayer_<id>.class},
     * The rest (id, title, track arrays) is found from the class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
        });
    }

    private final Class<? extends Activity> screen;
    private ActivityController<? extends Activity> controller;

    public ScreenJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void opensFromTheLauncherAndShowsItsTracks() {
        Activity a = launch();
        assertEquals(trackTitles().length, list(a).getAdapter().getItemCount());
    }

    // ---- user steps ----

    /** Opens the launcher, taps the screen's title there and opens the screen it starts. */
    private Activity launch() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView titles = (ListView)((android.view.ViewGroup)main.findViewById(android.R.id.content)).getChildAt(0);
        String title = main.getString(res("string", "_activity_title"));
        for (int i = 0; i < titles.getCount(); i++) {
            if (title.equals(String.valueOf(titles.getItemAtPosition(i))))
                titles.performItemClick(null, i, i);
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("the launcher lists " + title, started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(screen, started).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list(Activity a) {
        return (RecyclerView)a.findViewById(R.id.recycler);
    }

    private String[] trackTitles() {
        return controller.get().getResources().getStringArray(res("array", "_track_titles"));
    }

    /** The screen's own resource: its class name followed by suffix. */
    private int res(String type, String suffix) {
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        return c.getResources().getIdentifier(screen.getSimpleName() + suffix, type, c.getPackageName());
    }
}
