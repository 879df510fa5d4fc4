/*
 * Sets up the tutorial screen: it inflates the layout, installs its toolbar as the support action
 * bar, switches that bar to list navigation backed by a PlatformAdapter spinner, and inflates the
 * options menu. No navigation listener is registered, so a choice in the spinner is not reported
 * back to the activity.
 */
package ru.pelraro.uikit.tutorial;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SpinnerAdapter;

import unnamed.CalendarResources;
import unnamed.PlatformAdapter;

public class TutorialActivity extends ActionBarActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CalendarResources.Layout2.activity_tutorial);

        Toolbar toolbar = (Toolbar) findViewById(CalendarResources.Id.toolbar);
        // The toolbar must be installed before getSupportActionBar is called, so that the bar set
        // up below is this toolbar.
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        // The title is hidden and the list navigation spinner is shown in its place.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        SpinnerAdapter mSpinnerAdapter = new PlatformAdapter(getApplicationContext());
        // With a null listener, picking an entry in the spinner delivers no callback here.
        ActionBar.OnNavigationListener mOnNavigationListener = null;
        actionBar.setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener);
        // The first adapter entry is shown as selected when the screen opens.
        actionBar.setSelectedNavigationItem(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(CalendarResources.Menus.menu_tutorial, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == CalendarResources.Id.action_settings) {
            // Returning true marks the settings item as handled, and nothing else is done for it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
