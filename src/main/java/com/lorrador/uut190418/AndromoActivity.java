/*
 * Template for the app's activities. onCreate asks the subclass for its layout. If the subclass
 * enables the toolbar, onCreate then installs R.id.toolbar as the support action bar and turns on
 * Up when isParentReachable answers true. A press on Home finishes the activity. ParentChecker
 * serves isParentReachable by resolving the class names that a subclass returns from
 * getParentClassNamesArray.
 */
package com.lorrador.uut190418;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's activities: sets the content view, makes the layout's toolbar the action bar
 * and offers Up when the activity's parent can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout must be set after super.onCreate and before the toolbar lookup,
        // because findViewById finds nothing until the layout is inflated.
        setContentView();
        if (isToolbarEnabled()) {
            // Installing the toolbar here is what makes getSupportActionBar non-null on the next
            // line.
            setSupportActionBar(findViewById(R.id.toolbar));
            // isParentReachable is asked only for toolbar activities, so activities without a
            // toolbar never show Up.
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives the Up arrow.
        if (item.getItemId() == android.R.id.home) {
            // The parent started this activity, so finishing goes back to it.
            finish();
            return true;
        }
        // All other items go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar gives null where no action bar was installed, and the title is then
        // skipped without error.
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Tells whether an activity has a parent to go Up to: a class named in its parent class
     * array that exists and is not the activity itself.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // Names are tried in array order, and the first one that loads as a class other than
            // the activity's own gives true. An empty array, or one naming only missing classes or
            // the activity itself, gives false. For example, the index screen, whose only parent
            // is itself, gets no Up.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    if (Class.forName(className) != activity.getClass()) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // Not a class of this app
                }
            }
            return false;
        }
    }
}
