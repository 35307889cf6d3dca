/*
 * Gives the audio-player screens one start-up order. The abstract setContentView() supplies the
 * layout, and the action bar is then shown with or without Up, or hidden. onDelayedAdLoad runs
 * once after the first layout pass, and onPostCreate passes -1 for both colours to
 * onToolbarSwatchReady. The remaining methods return fixed defaults that screens override to
 * change the toolbar, the Up targets and the analytics names. Up itself is handled in
 * onOptionsItemSelected by starting the first loadable class from getParentClassNamesArray.
 */
package com.ixlerel.dev6842.app631074;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Base of the audio-player screens. It sets the screen's layout through the setContentView() hook, the action
 * bar's title and Up navigation, and calls the screen's toolbar-colour and delayed-ad hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar, so a bar set up by the screen's layout is the one
        // configured; when there is no bar (null), the configuration is skipped.
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled())
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                bar.hide();
        }
        final View root = getWindow().getDecorView();
        // The listener is attached to the decor view, so it fires only after the whole window has
        // been laid out.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed before the hook runs, so later layout passes never call
                // onDelayedAdLoad again.
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from any image, so the screen keeps its theme's colours.
        onToolbarSwatchReady(-1, -1);
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * With this default empty array, the Up handling below finds no class and falls through to
     * super.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Colours of the toolbar, -1 for none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    /** Called once, after the first layout pass. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Home (Up) item is handled here, and only when isParentReachable() is true;
        // every other item goes to super.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up opens the first parent class that exists.
            for (String name : getParentClassNamesArray()) {
                try {
                    // CLEAR_TOP brings an existing instance of the parent forward and drops the
                    // screens above it, and finish() removes this screen so Back can't return to
                    // it. For example, with names {"a.B", "a.C"} where a.B can't be loaded, a.B
                    // throws ClassNotFoundException and a.C is started.
                    startActivity(new Intent(this, Class.forName(name)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                }
                catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
        }
        // Reached when no named class could be loaded, so the press is left to AppCompat's default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    public static class ThemeHelper {

        /** "material" is the family of the AppCompat and Material themes, the ones that define colorPrimary. */
        public boolean isTheme(Context c, String themeName) {
            // Both conditions must hold: the name must be exactly "material", and the current
            // theme must resolve colorPrimary, following references because of the true argument.
            return "material".equals(themeName) && c.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }
}
