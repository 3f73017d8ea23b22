/*
 * Shows the signed-out account screen: a swipeable set of intro slides above sign-in and register
 * buttons. onCreateView reads the page order and current page, builds one AccountIntroPage per
 * slide, inflates one view per page and attaches them to a ViewPager with a parallax transformer
 * and a circle indicator. onPageSelected is the single place that restyles the screen for the
 * shown slide: it sets the swipe hint, the primary color and the sign-in button color. The current
 * page index is written in onSaveInstanceState and read back by parseArguments, so a re-created
 * fragment reopens on the same slide.
 */
package com.garsavex.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.SlidePagerAdapter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.view.ParallaxPageTransformer;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SignedOutAccountFragment extends AbstractFragment implements ViewPager.OnPageChangeListener {

    /**
     * Argument key for an int array of slide numbers, shown in that order; it is visible to other
     * classes in this package so they can build the arguments.
     */
    static final String KEY_ACCOUNT_INTRO_PAGE_ORDER = "ACCOUNT_INTRO_PAGE_ORDER";
    /**
     * Argument key for a string that replaces the message text of the first slide only.
     */
    static final String KEY_FIRST_SLIDE_MESSAGE_OVERRIDE = "FIRST_SLIDE_MESSAGE_OVERRIDE";

    /**
     * Saved-state key, used only by onSaveInstanceState and parseArguments.
     */
    private static final String KEY_CURRENT_PAGE = "CURRENT_PAGE";


    /**
     * Index into mPages of the shown slide. It is restored in parseArguments and updated in
     * onPageSelected.
     */
    private int mCurrentPage;

    /**
     * Slide numbers passed to AccountIntroPage.newInstance; null or empty means slides 1 through
     * the configured slide count.
     */
    private int[] mPageOrder;

    private String mFirstSlideMessageOverride;

    private View mSwipeHint;

    private Button mSignInButton;

    /**
     * Darker grey that ColorManager.mix blends with each page color, for slide backgrounds and the
     * primary color.
     */
    private int mPastelMixColor;

    private List<AccountIntroPage> mPages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // On first creation savedInstanceState is null, so parseArguments falls back to the
        // fragment arguments.
        parseArguments(savedInstanceState);

        // Must follow parseArguments, which sets mPageOrder.
        mPages = createPageDefinitions(mPageOrder);

        // Set before newSlideViews and onPageSelected, which both mix page colors with it.
        mPastelMixColor = ContextCompat.getColor(getActivity(), R.color.darker_grey);

        mSwipeHint = findViewById(R.id.signed_out_account_fragment_page_swipe_hint);
        mSignInButton = (Button) findViewById(R.id.signed_out_account_fragment_button_sign_in);
        Button registerAccountButton = (Button) findViewById(R.id.signed_out_account_fragment_button_register_account);
        ViewPager account_fragment_view_pager = (ViewPager) findViewById(R.id.signed_out_account_fragment_view_pager);
        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.signed_out_account_fragment_page_indicator);
        SlidePagerAdapter slidePagerAdapter = new SlidePagerAdapter();


        // Both buttons route to onClick, which tells them apart by view id.
        mSignInButton.setOnClickListener(this);
        registerAccountButton.setOnClickListener(this);

        // All slide views are built up front, one per page, in mPages order, so adapter positions
        // match mPages indices.
        slidePagerAdapter.setSlideViews(newSlideViews(account_fragment_view_pager, mPages));

        ParallaxPageTransformer parallaxPageTransformer = new ParallaxPageTransformer();

        // The parallax factors are registered per child view id inside every slide; title, icon
        // and message share one factor pair, so they move together, while the background uses its
        // own.
        parallaxPageTransformer.addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(
                R.id.account_intro_slide_page_background,
                2f,
                2f
        ));
        parallaxPageTransformer.addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(
                R.id.account_intro_slide_page_title,
                -101.1986f,
                -101.1986f
        ));
        parallaxPageTransformer.addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(
                R.id.account_intro_slide_page_icon,
                -101.1986f,
                -101.1986f
        ));
        parallaxPageTransformer.addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(
                R.id.account_intro_slide_page_message,
                -101.1986f,
                -101.1986f
        ));

        account_fragment_view_pager.setAdapter(slidePagerAdapter);
        // The true argument asks ViewPager to draw pages in reverse order while the transformer
        // runs.
        account_fragment_view_pager.setPageTransformer(true, parallaxPageTransformer);
        account_fragment_view_pager.addOnPageChangeListener(this);
        // The fragment and the indicator both listen, so the colors and the indicator dots follow
        // the same page changes.
        account_fragment_view_pager.addOnPageChangeListener(pageIndicator);
        account_fragment_view_pager.setCurrentItem(mCurrentPage);
        pageIndicator.setViewPager(account_fragment_view_pager);

        // With a single slide there is nothing to page through, so the indicator is hidden;
        // onPageSelected hides the swipe hint in that case too.
        if (mPages.size() == 1) {
            pageIndicator.setVisibility(View.GONE);
        }

        // Applies the styling directly, so the hint and colors are set on creation whether or not
        // the pager reported a selection.
        onPageSelected(mCurrentPage);

        return mContentView;
    }

    /**
     * Throws if the integer resource for the slide count is zero, even when an explicit order is
     * given. Otherwise the order decides the slides: with a count of 3 and no order the pages are
     * 1, 2, 3; with the order {3, 1} they are 3 then 1, and the count is not used.
     */
    private List<AccountIntroPage> createPageDefinitions(final int[] pageOrder) {
        int accountIntroSlideCount = getResources().getInteger(R.integer.account_intro_slide_count);
        if (accountIntroSlideCount == 0) {
            throw new IllegalStateException("Signed out account screen opened, but no account intro slides configured!");
        }

        List<AccountIntroPage> pages = new ArrayList<>();
        if (pageOrder == null || pageOrder.length == 0) {
            for (int page = 1; page <= accountIntroSlideCount; page++) {
                pages.add(AccountIntroPage.newInstance(page, getActivity()));
            }
        }
        else {
            for (int page : pageOrder) {
                pages.add(AccountIntroPage.newInstance(page, getActivity()));
            }
        }

        return pages;
    }

    @Override
    public void onDestroyView() {
        // Drops references to views of the destroyed layout; onCreateView looks them up again.
        mSignInButton = null;
        mSwipeHint = null;

        super.onDestroyView();
    }

    /**
     * args is the saved state when there is one, but only the current page comes from it. Page
     * order and message override are always read from getArguments(), which must be non-null.
     */
    private void parseArguments(Bundle args) {
        if (args == null) {
            args = getArguments();
        }

        // Defaults to the first slide when the key is absent.
        mCurrentPage               = args.getInt(KEY_CURRENT_PAGE, 0);
        mPageOrder                 = getArguments().getIntArray(KEY_ACCOUNT_INTRO_PAGE_ORDER);
        mFirstSlideMessageOverride = getArguments().getString(KEY_FIRST_SLIDE_MESSAGE_OVERRIDE);
    }

    /**
     * Inflates each slide without attaching it to the pager, which adds it itself. The slide gets
     * the page color mixed with grey as its background, plus its title, icon and message.
     */
    private List<View> newSlideViews(final ViewGroup parent, final List<AccountIntroPage> pages) {
        List<View> slideViews = new ArrayList<>();
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        int count = pages.size();
        for (int i = 0; i < count; i++) {
            AccountIntroPage page = pages.get(i);

            View view = layoutInflater.inflate(R.layout.account_intro_slide_page, parent, false);

            view.setBackgroundColor(ColorManager.mix(
                    ContextCompat.getColor(getActivity(), page.getColorResId()),
                    mPastelMixColor
            ));
            ((TextView) view.findViewById(R.id.account_intro_slide_page_title)).setText(page.getTitleResId());
            ((ImageView) view.findViewById(R.id.account_intro_slide_page_icon)).setImageResource(page.getIconResId());
            // The override replaces only the message at index 0; for example, with order {2, 1} it
            // replaces slide 2's message.
            if(mFirstSlideMessageOverride != null && i == 0) {
                ((TextView) view.findViewById(R.id.account_intro_slide_page_message)).setText(mFirstSlideMessageOverride);
            } else {
                ((TextView) view.findViewById(R.id.account_intro_slide_page_message)).setText(page.getMessageResId());
            }

            slideViews.add(view);
        }

        return slideViews;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_account_signed_out;
    }

    /**
     * Sign-in opens through SignInActivity.newIntent, register opens SignUpActivity directly, and
     * any other id is ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.signed_out_account_fragment_button_sign_in:
                startActivity(SignInActivity.newIntent(getActivity()));
                break;
            case R.id.signed_out_account_fragment_button_register_account:
                startActivity(new Intent(getActivity(), SignUpActivity.class));
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // noop
    }

    /**
     * position must index mPages, and the views looked up in onCreateView must still be set. The
     * hint shows only on the first of two or more slides. The screen primary color uses the mixed
     * page color, while the sign-in button gets the unmixed page color.
     */
    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        mSwipeHint.setVisibility((mCurrentPage == 0 && mPages.size() > 1) ? View.VISIBLE : View.GONE);
        int currentPageColor = ContextCompat.getColor(getActivity(), mPages.get(mCurrentPage).getColorResId());
        setPrimaryColor(ColorManager.mix(currentPageColor, mPastelMixColor));
        ViewHelper.setSelectorBackgroundColor(mSignInButton, currentPageColor);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // noop
    }

    /**
     * Stores the page index that parseArguments reads back from the saved bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_CURRENT_PAGE, mCurrentPage);
    }
}
