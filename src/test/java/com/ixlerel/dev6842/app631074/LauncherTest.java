/*
 * Starts MainActivity and compares the ListView it puts first in its content view against the
 * activities the package manifest declares, expecting exactly one fewer row than declared
 * activities. A second test checks that Glide's ManifestParser returns GlideConfiguration as the
 * first module listed in the manifest.
 */
package com.ixlerel.dev6842.app631074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.widget.ListView;
import com.bumptech.glide.module.ManifestParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsEveryDeclaredScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int declared = main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.GET_ACTIVITIES).activities.length;
        ListView shown = findList(main);
        assertEquals(declared - 1, shown.getAdapter().getCount());
    }

    @Test
    public void glideFindsTheModuleInTheManifest() {
        assertTrue(new ManifestParser(org.robolectric.RuntimeEnvironment.getApplication()).parse().get(0) instanceof GlideConfiguration);
    }

    private static ListView findList(MainActivity main) {
        // The list is taken as the first child of android.R.id.content, so a change to the
        // screen's root layout breaks this lookup.
        return (ListView) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }
}
