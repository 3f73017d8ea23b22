/*
 * Shows a guide start screen: a toolbar inside an app bar sized to a share of the content area,
 * with GuideStartFragment placed below it and given the launch extras as arguments. When the
 * Intent carries KEY_SUB_GUIDE, the app bar is collapsed, dragging is disabled, the cover views
 * are hidden and the sub-guide RecyclerView loses nested scrolling. setTitle writes into the
 * toolbar's own title view. The newIntent overloads build on each other, adding first-open,
 * sub-guide and path extras.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.garsavex.R;
import com.garsavex.activities.fragments.GuideStartFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

/**
 *
 * Guide start which is the entry to the Guide Download or SubGuide {@link GuideStartFragment}.
 */
public class GuideStartActivity extends AbstractFragmentActivity {

    private Toolbar mAppBar;
    private TextView mAppBarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_start);

        mAppBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        // Kept so that setTitle can write titles into this view. If no such child is found it
        // stays null, and setTitle then only calls the superclass.
        mAppBarTitle = (TextView) mAppBar.findViewById(android.R.id.title);
        setSupportActionBar(mAppBar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Let the toolbar occupy a part of the available content area
        int appBarLayoutHeight = (int) (ViewHelper.getContentAreaHeight(getResources()) * ActivityHelper.getFloatResource(R.dimen.full_screen_parallax_content_area_multiplier, getActivity()));
        // The height is the content area height times a dimen multiplier, truncated by the int
        // cast. For example, 1000 px with a multiplier of 0.6 gives 600 px.
        if (appBarLayout != null) {
            appBarLayout.getLayoutParams().height = appBarLayoutHeight;
        }

        Bundle extras = getIntent().getExtras();

        // Sub-guide screens that have an app bar keep only the toolbar. Both layouts shrink to
        // wrap content, which drops the extra height set above.
        if (appBarLayout != null && extras != null && extras.containsKey("KEY_SUB_GUIDE")) {
            // Set the toolbar as collapsed (only visible when scrolling)
            if (collapsingToolbarLayout != null) {
                ((AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams()).height = AppBarLayout.LayoutParams.WRAP_CONTENT;
                collapsingToolbarLayout.setBackgroundColor(getPrimaryColor());
            }

            CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            appBarLayoutParams.height = AppBarLayout.LayoutParams.WRAP_CONTENT;
            CoordinatorLayout.Behavior behavior = appBarLayoutParams.getBehavior();
            // Only a standard AppBarLayout behavior takes a drag callback. With any other
            // behavior, dragging is left as it is.
            if (behavior instanceof AppBarLayout.Behavior) {
                // Completely disable scrolling the extra (unused) area
                ((AppBarLayout.Behavior) behavior).setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                        return false;
                    }
                });
            }

            // Hide everything in the cover container
            findViewById(R.id.guide_cover).setVisibility(View.GONE);
            findViewById(R.id.scrim_bottom).setVisibility(View.GONE);
            findViewById(R.id.scrim_top).setVisibility(View.GONE);
            findViewById(R.id.copyright_info_container).setVisibility(View.GONE);
            findViewById(R.id.GuideStartFragment_QuickFactsContainer).setVisibility(View.GONE);
            appBarLayout.setExpanded(false);
            appBarLayout.setActivated(false);
        } else if (extras != null && extras.containsKey("KEY_SUB_GUIDE")) {
            // Without an app bar, the whole cover container is hidden instead.
            findViewById(R.id.cover_container).setVisibility(View.GONE);
        }

        if (savedInstanceState == null) { // attach GuideStartFragment if and only if this is the first time the app/activity/fragment is loading
            GuideStartFragment guideStartFragment = new GuideStartFragment();
            guideStartFragment.setArguments(getIntent().getExtras());

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                           .replace(R.id.SingleFragmentActivity_FragmentContainer, guideStartFragment, GuideStartFragment.class.getSimpleName())
                           .commit();

            // Commits at once so the fragment is in place before onCreate returns. On recreation
            // the fragment manager restores the earlier fragment, which is why the null check
            // above skips adding a new one.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        Bundle extras = getIntent().getExtras();

        // Set nestedScrollingEnabled to false for RecyclerView in sub-guides
        RecyclerView rv = (RecyclerView) findViewById(R.id.SscGridFragment_RecyclerView);
        // rv is null while no view with that id is in the layout, so the step is skipped for that
        // attach.
        if (rv != null && extras != null && extras.containsKey("KEY_SUB_GUIDE")) {
            rv.setNestedScrollingEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Clean-up
        mAppBar = null;
        // Nulled so that a later setTitle call falls through the null check below instead of
        // touching the old view.
        mAppBarTitle = null;
        super.onDestroy();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Covers calls made before onCreate assigns the title view. The superclass title is set
        // either way.
        if (mAppBarTitle == null) {
            return;
        }
        // Override the setTitle method
        mAppBarTitle.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the resource and routes through the CharSequence overload so the toolbar title
        // is updated too.
        setTitle(getString(titleId));
    }

    public static Intent newIntent(Guide guide, boolean openedForDownload, Context context) {
        Intent intent = new Intent(context, GuideStartActivity.class);
        intent.putExtra("KEY_GUIDE", guide);
        intent.putExtra("OPENED_FOR_DOWNLOAD", openedForDownload);

        return intent;
    }

    /**
     * Opens Guide start activity from Guide.
     */
    public static Intent newIntent(Guide guide, Context context) {
        // Has a side effect: in a single-guide app, the first call marks the guide as opened in
        // user preferences and adds KEY_FIRST_OPEN. Later calls omit that extra even if the first
        // Intent was never started.
        Intent intent = newIntent(guide, false, context);
        UserSharedPreferences userSharedPrefs = UserSharedPreferences.get();
        if (SingleGuideAppUtils.isSingleGuideApp(context) && !userSharedPrefs.isSingleGuideAppGuideOpened()) {
            intent.putExtra("KEY_FIRST_OPEN", true);
            userSharedPrefs.setSingleGuideAppGuideOpened(true);
        }

        return intent;
    }

    public static Intent newIntent(Guide guide, ServerSideChapter serverSideChapter, String sscPath, Context context) {
        // Goes through the two-argument overload, so the first-open handling applies to sub-guide
        // intents too, and OPENED_FOR_DOWNLOAD is false.
        Intent intent = newIntent(guide, context);
        intent.putExtra("KEY_SSC_PATH", sscPath);
        intent.putExtra("KEY_SUB_GUIDE", serverSideChapter);

        return intent;
    }
}
