package com.garsavex.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.garsavex.R;
import com.garsavex.activities.fragments.navigation.NavigationDrawerFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;

/**
 * Base class for all activities that have global navigation functionality.
 * <p/>
 * Subclasses must implement {@link #getNavigationItem()}.
 * <p/>
 * Subclasses must override {@link #getContainerFragment()} to add their own fragment to this layout.
 */
public abstract class BaseNavigationActivity extends AbstractFragmentActivity {

    protected DrawerLayout mDrawerLayout;

    protected NavigationDrawerFragment mNavigationDrawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_navigation_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        setSupportActionBar(toolbar);

        // Assumes the layout's toolbar is always present; with no action bar this would throw.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        this.setTitle(getActionBarTitle());

        mDrawerLayout = (DrawerLayout) findViewById(R.id.BaseNavigationActivity_DrawerLayout);

        // The drawer fragment is declared in the layout, so it is found by id rather than added in
        // code.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.NavigationDrawer);
        mNavigationDrawerFragment.setOnItemClickListener(new NavigationDrawerFragment.OnNavigationItemClickListener() {
            @Override
            public void onItemClick(NavigationItem item) {
                // Any item click just closes the drawer; navigation itself is left to the drawer
                // fragment.
                mDrawerLayout.closeDrawers();
            }
        });

        Fragment containerFragment = getContainerFragment();
        if (containerFragment != null) {
            // Whatever the subclass returns gets all intent extras as arguments; returning null
            // leaves the container empty.
            containerFragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.BaseNavigationActivity_FragmentContainer, containerFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Up navigates to the parent activity declared for this one in the manifest.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set again on every start so the highlight is right when coming back from another
        // activity.
        mNavigationDrawerFragment.setSelectedItem(getNavigationItem());
    }

    /**
     * Useful for altering actionbar title based on current {@link NavigationItem}.
     */
    protected String getActionBarTitle() {
        return getString(getNavigationItem().getTitleResId());
    }

    /**
     * Must override this method to add their own fragment to this layout.
     * <p/>
     * The fragment will also receive all extras as arguments if necessary.
     *
     * @return the {@link Fragment} for the base navigation layout.
     */
    abstract protected Fragment getContainerFragment();

    /**
     * Implement this to add highlight to the correct navigation item in the drawer
     *
     * @return the {@link NavigationItem} for current activity
     */
    @Override
    abstract protected NavigationItem getNavigationItem();

}
