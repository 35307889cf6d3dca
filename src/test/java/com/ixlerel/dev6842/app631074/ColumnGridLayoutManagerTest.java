/*
 * Checks ColumnGridLayoutManager, created with 3 spans, against an 1800-pixel-wide RecyclerView on
 * a 1200dp mdpi screen. The first attach must give 5 columns, and attaching to the same view a
 * second time must leave that count unchanged instead of computing it again.
 */
package com.ixlerel.dev6842.app631074;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The column count on a wide screen, 1200 pixels wide. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h1600dp-mdpi")
public class ColumnGridLayoutManagerTest {

    @Test
    public void attachingAgainKeepsTheColumnCount() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView recycler = new RecyclerView(context);
        recycler.layout(0, 0, 1800, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 3);
        manager.onAttachedToWindow(recycler);
        assertEquals(5, manager.getSpanCount());
        manager.onAttachedToWindow(recycler);
        assertEquals(5, manager.getSpanCount());
    }
}
