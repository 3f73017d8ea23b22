/*
 * Slides a banner up from the bottom while an event-based discount is active, shows a live
 * countdown, and opens the purchase screen when tapped. onDiscountStateChanged is the single
 * decision point. It runs at view creation, on discount start and end bus events, and when the
 * countdown finishes, and it calls either onDiscountStarted or hide. A non-null mCountDownTimer
 * marks the banner as shown, so repeated starts are ignored until hide clears it. The optional
 * listener hears about the slide-in when it starts and about hiding after the banner is gone.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.helpers.StringUtils;
import com.garsavex.network.ServerConfig;
import com.garsavex.notification.EventBasedDiscountEndedEvent;
import com.garsavex.notification.EventBasedDiscountHandler;
import com.garsavex.notification.EventBasedDiscountStartedEvent;

import de.greenrobot.event.EventBus;

/**
 * AbstractFragment that slides in a banner while there's an active event-based discount.
 */
public class EventBasedDiscountBannerFragment extends AbstractFragment
{
    private EventBasedDiscountHandler mEventBasedDiscountHandler;
    private PurchasableItem mPurchasableItem;

    private TextView mTimerText;
    /**
     * Non-null exactly while the banner is showing a discount; hide sets it back to null.
     */
    private DiscountCountdownTimer mCountDownTimer;

    private EventBasedDiscountBannerListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mEventBasedDiscountHandler = new EventBasedDiscountHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        mTimerText = (TextView) findViewById(R.id.event_based_discount_banner_fragment_timer);

        // Need to set onClickListener on this view in order for the selector to work!
        findViewById(R.id.event_based_discount_banner_fragment_selector).setOnClickListener(this);

        // The initial state is evaluated before registering for bus events, so the banner reflects
        // a discount that is already running.
        onDiscountStateChanged();

        EventBus.getDefault().register(this);

        return mContentView;
    }

    @Override
    public void onDestroyView()
    {
        EventBus.getDefault().unregister(this);

        mListener = null;
        mContentView.removeCallbacks(null);
        // Cancelling stops onTick and onFinish from reaching a destroyed view.
        if (mCountDownTimer != null)
        {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

        mTimerText = null;
        mEventBasedDiscountHandler = null;
        mPurchasableItem = null;

        super.onDestroyView();
    }

    // LOGIC
    // /////////////////////////////////////////////////////////////////////////

    private void onDiscountStateChanged()
    {
        if (isViewDestroyed())
        {
            return;
        }

        ServerConfig serverConfig = AppState.getInstance().getServerConfig();

        // No active discount, hide the banner.
        mPurchasableItem = mEventBasedDiscountHandler.getDiscountedPurchasableItem(serverConfig, DataController.getInstance().getUserSharedPreferences());
        // Three checks run in order (a discounted item, promo text, the current time window), and
        // any failure hides the banner.
        if (mPurchasableItem == null)
        {
            hide();
            return;
        }

        // If no discount promo text, don't show the banner.
        String discountPromoText = mEventBasedDiscountHandler.getDiscountPromoText(serverConfig);
        if (discountPromoText == null)
        {
            hide();
            return;
        }

        // If for some reason the discount is not currently active, don't show the banner.
        long startTime = mEventBasedDiscountHandler.getDiscountStartTime(mPurchasableItem.getInAppProductId());
        long endTime = mEventBasedDiscountHandler.getDiscountEndTime(mPurchasableItem.getInAppProductId());
        long currentTime = System.currentTimeMillis();
        // The window is half-open. Example: start 1000, end 5000, now 1000 shows the banner with
        // 4000 ms left; now 5000 hides it.
        if (startTime <= currentTime && currentTime < endTime)
        {
            onDiscountStarted(endTime - currentTime, discountPromoText);
        }
        else
        {
            hide();
        }
    }

    private void hide()
    {
        // Clearing the timer here is what lets a later onDiscountStarted show the banner again.
        if (mCountDownTimer != null)
        {
            mCountDownTimer.cancel();
        }
        mCountDownTimer = null;

        if (isViewDestroyed())
        {
            return;
        }

        // Posting runs the slide-down after any pending layout, so getHeight is the real height.
        // The view moves down by its own height over 300 ms.
        mContentView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isViewDestroyed())
                {
                    mContentView.animate().translationY(mContentView.getHeight()).setDuration(300)
                            .setInterpolator(new AccelerateDecelerateInterpolator()).start();
                }
            }
        });

        // The 400 ms delay outlasts the 300 ms animation, so GONE and the hidden notification
        // happen after the banner has left the screen.
        mContentView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isViewDestroyed())
                {
                    mContentView.setVisibility(View.GONE);

                    notifyListener(false);
                }
            }
        }, 400);
    }

    private void onDiscountStarted(long discountTimeLeft, String promoText)
    {
        // An existing timer means the banner is already up, so the call does nothing.
        if (mCountDownTimer != null || isViewDestroyed())
        {
            return;
        }

        // The timer counts down the remaining discount time, ticking once per second.
        mCountDownTimer = new DiscountCountdownTimer(discountTimeLeft, 1000);
        mCountDownTimer.start();

        TextView promoTextview = (TextView) findViewById(R.id.event_based_discount_banner_fragment_promo_text);
        promoTextview.setText(promoText);

        mContentView.setVisibility(View.VISIBLE);
        // Zero alpha keeps the banner invisible until the posted runnable has moved it off screen,
        // so it never flashes in its final spot.
        mContentView.setAlpha(0);

        mContentView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isViewDestroyed())
                {
                    return;
                }

                // Hide the banner off screen.
                mContentView.setAlpha(1);
                // Offsetting by the measured height places the banner just below its slot, so the
                // slide starts off screen.
                mContentView.setTranslationY(mContentView.getMeasuredHeight());

                // Animate the banner into place.
                mContentView.animate().translationY(0).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).start();

                notifyListener(true);
            }
        });
    }

    // VIEW INTERACTION
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        if (id == R.id.event_based_discount_banner_fragment_selector)
        {
            // A tap after the discount has been cleared does nothing.
            if (mPurchasableItem == null)
            {
                return;
            }

            // The click is logged with "banner" as its origin before the purchase screen opens
            // with the SALES_PUSH source.
            AnalyticsManager.getInstance().logEventDiscountClicked(mPurchasableItem, "banner");

            startActivity(PurchaseActivity.newPurchaseIntent(mPurchasableItem, PurchaseSource.SALES_PUSH, getActivity()));
        }
    }

    private class DiscountCountdownTimer extends CountDownTimer
    {
        public DiscountCountdownTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // mTimerText is null after onDestroyView, so late ticks are skipped.
            if (EventBasedDiscountBannerFragment.this.mTimerText != null)
            {
                EventBasedDiscountBannerFragment.this.mTimerText.setText(StringUtils.getTimeString(millisUntilFinished));
            }
        }

        @Override
        public void onFinish()
        {
            // Re-runs the full check, which hides the banner once the current time reaches the end
            // time.
            onDiscountStateChanged();
        }
    }


    // EVENT BUS
    // /////////////////////////////////////////////////////////////////////////

    public void onEventMainThread(EventBasedDiscountStartedEvent event)
    {
        onDiscountStateChanged();
    }

    public void onEventMainThread(EventBasedDiscountEndedEvent event)
    {
        onDiscountStateChanged();
    }

    // LISTENERS
    // /////////////////////////////////////////////////////////////////////////

    public interface EventBasedDiscountBannerListener
    {
        /**
         * Called when the banner's slide-in animation is started. A listener can use this method to adjust its
         * layout to accomodate the height of the banner.
         *
         * @param discountBannerView The banner view.
         */
        void onDiscountBannerShown(View discountBannerView);

        /**
         * Called when the banner is hidden after the animation.
         */
        void onDiscountBannerHidden(View discountBannerView);
    }

    /**
     * Notify the banner listener that the banner was shown or hidden.
     */
    private void notifyListener(boolean shown)
    {
        // Both the listener and the content view may be missing when a posted runnable fires, so
        // both are checked.
        if (mListener != null && mContentView != null)
        {
            if (shown)
            {
                mListener.onDiscountBannerShown(mContentView);
            }
            else
            {
                mListener.onDiscountBannerHidden(mContentView);
            }
        }
    }

    // SETTER, GETTER AND HELPERS
    // /////////////////////////////////////////////////////////////////////////

    public void setEventBasedDiscountBannerListener(EventBasedDiscountBannerListener listener)
    {
        // onDestroyView clears the listener, so it must be set again for each new view.
        mListener = listener;
    }

    @Override
    protected int getContentViewResourceId()
    {
        return R.layout.event_based_discount_banner;
    }
}
