/*
 * Shows an accommodation booking card in a RecyclerView list: a provider logo, a "from" price
 * teaser, check-in and check-out date fields and a search action. On each bind, onBindViewHolder
 * fills provider-derived values (date format, formatted price, colors, logo) that are cached on
 * the item, then works out the two dates. Dates passed to the constructor are used as given;
 * otherwise they come from user shared preferences and are clamped so check-in is not before today
 * and check-out is at least a day after check-in. Tapping a date field opens a DatePickerDialog,
 * whose listener writes the new date to the label, the view tag, the item field and the
 * preferences, and moves the other date when the pair would overlap. The search action logs
 * analytics and then opens the booking URL in an external app, or shows a network error dialog
 * when offline.
 */
package com.garsavex.sscdisplay;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.analytics.AccommodationEventLabel;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.AccommodationBookingHelper;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.AccommodationBookingProvider;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.NetworkManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * One card item per provider offer; the dates it holds can be read back through getCheckInDate and
 * getCheckOutDate after the user changes them.
 */
public class SscAccommodationBookingFormItem extends SscDisplayItem<SscAccommodationBookingFormItem.SscAccommodationBookingFormItemHolder> {

    /**
     * Shared by the click handler and onDateSet: onClick seeds it from the tapped field's date,
     * and onDateSet then overwrites only year, month and day. The picked date therefore keeps the
     * time of day of the date shown before.
     */
    private final Calendar mCalendar = GregorianCalendar.getInstance();
    private AccommodationBookingProvider mProvider;
    private double mFromPrice;
    private int mLogoResId;
    private int mGuideId;
    private String mCurrencyCode;
    private String mUrl;
    private DateFormat mDateFormat;
    /**
     * View id of the date field whose picker was opened last; onDateSet uses it to decide whether
     * check-in or check-out was picked.
     */
    private int mClickedDateFieldId;
    private String mFromPriceFormatted;
    private int mBackgroundColor;
    private int mAccentColor;
    /**
     * Null until the first bind when not supplied; the bind then fills both from preferences, and
     * the picker listener updates them later.
     */
    private Date checkInDate;
    private Date checkOutDate;

    /**
     * Read when the search action is clicked, so a later setBookingLabel call changes both the
     * analytics label and the booking URL without a rebind.
     */
    private AccommodationEventLabel bookingLabel = AccommodationEventLabel.CHAPTER;

    /**
     * checkInDate and checkOutDate may be null; if either is null, both are worked out from
     * preferences on the first bind.
     */
    public SscAccommodationBookingFormItem(AccommodationBookingProvider provider, double fromPrice,
                                           int guideId, String currencyCode, String bookingUrl,
                                           Date checkInDate, Date checkOutDate) {
        super(null, null, 0);
        this.mProvider = provider;
        this.mFromPrice = fromPrice;
        this.mGuideId = guideId;
        this.mCurrencyCode = currencyCode;
        this.mUrl = bookingUrl;
        this.checkInDate = checkInDate;
        this.checkOutDate = checkOutDate;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new SscAccommodationBookingFormItemHolder(view);
    }

    @Override
    public void onBindViewHolder(SscAccommodationBookingFormItemHolder holder) {
        final Context applicationContext = holder.itemView.getContext().getApplicationContext();
        // The fields below are computed once per item and reused on rebinds. For the colors and
        // logo, 0 means not yet computed, so a lookup that returns 0 is repeated on every bind.
        if (mDateFormat == null) {
            mDateFormat = android.text.format.DateFormat.getMediumDateFormat(applicationContext);
        }
        if (mFromPriceFormatted == null) {
            mFromPriceFormatted = AccommodationBookingHelper.getFormattedPrice(mFromPrice, mCurrencyCode,
                    applicationContext, true);
        }
        if (mBackgroundColor == 0) {
            mBackgroundColor = AccommodationBookingHelper.getBackgroundColor(mProvider, applicationContext);
        }
        if (mAccentColor == 0) {
            mAccentColor = AccommodationBookingHelper.getAccentColor(mProvider, applicationContext);
        }
        if (mLogoResId == 0) {
            mLogoResId = AccommodationBookingHelper.getLightLogoResId(mProvider);
        }

        // Two layout variants exist: one has a combined title-and-teaser view, the other a
        // separate teaser view. The title falls back to a text without the price when formatting
        // gave an empty string.
        if (holder.mTitleAndTeaser != null) {
            if (!TextUtils.isEmpty(mFromPriceFormatted)) {
                holder.mTitleAndTeaser.setText(applicationContext.getString(
                        R.string.accommodation_booking_form_card_title_and_teaser, mFromPriceFormatted));
            } else {
                holder.mTitleAndTeaser.setText(R.string.accommodation_booking_form_card_title);
            }
        } else {
            if (!TextUtils.isEmpty(mFromPriceFormatted)) {
                holder.mTeaser.setText(applicationContext.getString(R.string.accommodation_booking_price_teaser,
                        mFromPriceFormatted));
                holder.mTeaser.setVisibility(View.VISIBLE);
            } else {
                // With no formatted price, the teaser view is hidden rather than left showing old
                // text from an earlier bind.
                holder.mTeaser.setVisibility(View.GONE);
            }
        }

        if (holder.mCallToActionContainer != null) {
            holder.mCallToActionContainer.setBackgroundColor(mAccentColor);
        }
        // Views that may be missing from a layout variant are null-checked, but the content
        // container is assumed to exist in every variant.
        holder.mContentContainer.setBackgroundColor(mBackgroundColor);

        if (holder.mCheckInDateIcon != null) {
            holder.mCheckInDateIcon.setColorFilter(mAccentColor);
        }
        if (holder.mCheckOutDateIcon != null) {
            holder.mCheckOutDateIcon.setColorFilter(mAccentColor);
        }
        final UserSharedPreferences pref = DataController.getInstance().getUserSharedPreferences();
        long todayMillis, checkInDateMillis, checkOutDateMillis;
        // Dates are compared in whole days since the epoch, because TimeUnit conversion truncates
        // the milliseconds. For example, if today is day 19000 and the stored check-in is day
        // 18998, the stored value is cleared and today is used.
        if (checkInDate == null || checkOutDate == null) {
            todayMillis = System.currentTimeMillis();
            checkInDateMillis = pref.getPreferredAccommodationBookingCheckInDate();
            // A stored 0 means no preference was saved.
            if (checkInDateMillis == 0) {
                checkInDateMillis = todayMillis;
            }
            if (TimeUnit.DAYS.convert(checkInDateMillis, TimeUnit.MILLISECONDS)
                    < TimeUnit.DAYS.convert(todayMillis, TimeUnit.MILLISECONDS)) {
                pref.setPreferredAccommodationBookingCheckInDate(0);
                checkInDateMillis = todayMillis;
            }

            // With no stored check-out, it defaults to exactly 86,400,000 ms after check-in.
            checkOutDateMillis = pref.getPreferredAccommodationBookingCheckOutDate();
            if (checkOutDateMillis == 0) {
                checkOutDateMillis = checkInDateMillis + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
            }
            // A check-out on or before the check-in day is replaced with check-in plus one day,
            // and the stored value is cleared. For example, check-in day 19000 and stored
            // check-out day 19000 give a check-out on day 19001.
            if (TimeUnit.DAYS.convert(checkOutDateMillis, TimeUnit.MILLISECONDS)
                    <= TimeUnit.DAYS.convert(checkInDateMillis, TimeUnit.MILLISECONDS)) {
                checkOutDateMillis = checkInDateMillis + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
                pref.setPreferredAccommodationBookingCheckOutDate(0);
            }

            // Cached on the item, so later binds reuse these dates instead of reading preferences
            // again.
            checkInDate = new Date(checkInDateMillis);
            checkOutDate = new Date(checkOutDateMillis);
        }

        holder.mCheckInDateValue.setText(mDateFormat.format(checkInDate));
        holder.mCheckOutDateValue.setText(mDateFormat.format(checkOutDate));

        // The container is the tap target when the layout has one; otherwise the date text view is
        // used. onDateSet repeats the same choice so the tags land on the views that onClick
        // reads.
        final View checkInDateView, checkOutDateView;
        if (holder.mCheckInDateContainer != null) {
            checkInDateView = holder.mCheckInDateContainer;
        } else {
            checkInDateView = holder.mCheckInDateValue;
        }
        if (holder.mCheckOutDateContainer != null) {
            checkOutDateView = holder.mCheckOutDateContainer;
        } else {
            checkOutDateView = holder.mCheckOutDateValue;
        }

        // The tag carries the shown date to the click handler, which seeds the picker from it.
        checkInDateView.setTag(checkInDate);
        checkOutDateView.setTag(checkOutDate);

        if (mLogoResId != 0) {
            holder.mProviderLogo.setImageResource(mLogoResId);
            holder.mProviderLogo.setVisibility(View.VISIBLE);
        } else {
            holder.mProviderLogo.setVisibility(View.GONE);
        }

        // Created on every bind and captures this holder and the preferences, so a picked date
        // updates the views that were bound at the time the picker opened.
        final DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Calendar.set changes only the date fields, so the hour, minute and milliseconds
                // stay those of the date that onClick loaded.
                mCalendar.set(year, month, dayOfMonth);
                Date date = mCalendar.getTime();
                long dateLong = date.getTime();
                final View v1;
                if (holder.mCheckInDateContainer != null) {
                    v1 = holder.mCheckInDateContainer;
                } else {
                    v1 = holder.mCheckInDateValue;
                }
                final View v2;
                if (holder.mCheckOutDateContainer != null) {
                    v2 = holder.mCheckOutDateContainer;
                } else {
                    v2 = holder.mCheckOutDateValue;
                }
                long userSelectionInDays = TimeUnit.DAYS.convert(dateLong, TimeUnit.MILLISECONDS);
                // If mClickedDateFieldId is still 0, no case matches and the picked date is
                // ignored.
                switch (mClickedDateFieldId) {
                    case R.id.accommodation_booking_form_card_check_in_date_value:
                    case R.id.accommodation_booking_form_card_check_in_container:
                        // Read from preferences, not from the checkOutDate field; day 0 here means
                        // no stored check-out.
                        long checkOutInDays =
                                TimeUnit.DAYS.convert(pref.getPreferredAccommodationBookingCheckOutDate(), TimeUnit.MILLISECONDS);
                        pref.setPreferredAccommodationBookingCheckInDate(dateLong);
                        holder.mCheckInDateValue.setText(mDateFormat.format(date));
                        v1.setTag(date);
                        checkInDate = date;
                        // When the stored check-out is missing or not after the new check-in day,
                        // check-out is pushed to exactly one day after the pick. For example, a
                        // check-in picked on day 19005 with a stored check-out on day 19003 moves
                        // check-out to day 19006.
                        if (checkOutInDays == 0 || checkOutInDays <= userSelectionInDays) {
                            date = new Date(dateLong + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
                            holder.mCheckOutDateValue.setText(mDateFormat.format(date));
                            v2.setTag(date);
                            checkOutDate = date;
                            pref.setPreferredAccommodationBookingCheckOutDate(date.getTime());
                        }
                        break;
                    case R.id.accommodation_booking_form_card_check_out_date_value:
                    case R.id.accommodation_booking_form_card_check_out_container:
                        // Unlike the check-in case, this reads the item's checkInDate field, which
                        // the bind always sets before any click can happen.
                        long checkInInDays =
                                TimeUnit.DAYS.convert(checkInDate.getTime(), TimeUnit.MILLISECONDS);
                        pref.setPreferredAccommodationBookingCheckOutDate(dateLong);
                        holder.mCheckOutDateValue.setText(mDateFormat.format(date));
                        v2.setTag(date);
                        checkOutDate = date;
                        // When check-in falls on or after the picked check-out day, check-in is
                        // moved to exactly one day before the pick. This can land before today,
                        // because the check-in minimum only limits the check-in picker.
                        if (checkInInDays == 0 || checkInInDays >= userSelectionInDays) {
                            date = new Date(dateLong - TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
                            holder.mCheckInDateValue.setText(mDateFormat.format(date));
                            v1.setTag(date);
                            checkInDate = date;
                            pref.setPreferredAccommodationBookingCheckInDate(date.getTime());
                        }
                        break;
                }
            }
        };

        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Context context = view.getContext();
                // Cleared first so that a tap on the search action leaves no date field recorded;
                // it is set again only after a picker is shown.
                mClickedDateFieldId = 0;
                final long todayMillis;
                final int id = view.getId();
                switch (id) {
                    case R.id.accommodation_booking_form_card_check_in_date_value:
                    case R.id.accommodation_booking_form_card_check_in_container:
                        // The cast relies on the tag set during bind; the picker opens on that
                        // date.
                        mCalendar.setTime((Date) view.getTag());
                        DatePickerDialog checkInDatePicker = new DatePickerDialog(context,
                                onDateSetListener, mCalendar.get(Calendar.YEAR),
                                mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));

                        // This holds a day count, not milliseconds. Converting it back gives
                        // midnight UTC of the current day as the earliest allowed date; for
                        // example, 19000.6 days since the epoch gives day 19000, or
                        // 1,641,600,000,000 ms.
                        todayMillis = TimeUnit.DAYS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                        checkInDatePicker.getDatePicker().setMinDate(TimeUnit.MILLISECONDS.convert(
                                todayMillis, TimeUnit.DAYS));
                        checkInDatePicker.show();
                        mClickedDateFieldId = id;
                        break;
                    case R.id.accommodation_booking_form_card_check_out_date_value:
                    case R.id.accommodation_booking_form_card_check_out_container:
                        mCalendar.setTime((Date) view.getTag());
                        DatePickerDialog checkOutDatePicker = new DatePickerDialog(context,
                                onDateSetListener, mCalendar.get(Calendar.YEAR),
                                mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));

                        todayMillis = TimeUnit.DAYS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                        // Adding one day before converting back makes the earliest check-out the
                        // next UTC midnight.
                        checkOutDatePicker.getDatePicker().setMinDate(TimeUnit.MILLISECONDS.convert(
                                todayMillis + 1, TimeUnit.DAYS));
                        checkOutDatePicker.show();
                        mClickedDateFieldId = id;
                        break;
                    case R.id.accommodation_booking_form_card_search_button:
                    case R.id.accommodation_booking_form_card_search_selector:
                        // The click is logged before the network check, so it is recorded even
                        // when the app is offline and the booking page is not opened.
                        AnalyticsManager.getInstance().logHotelBookingClicked(null,
                                DataController.getInstance().getCurrentGuide(), bookingLabel);
                        // When offline, the click shows an info dialog through the adapter's
                        // dialog manager and returns without starting an activity.
                        if (!NetworkManager.getInstance().isActiveNetworkConnected()) {
                            getSscAdapter().getDialogManager().showInfo(
                                    context.getString(R.string.dialog_info_title),
                                    context.getString(R.string.common_network_error));
                            return;
                        }
                        // The booking URL is built from the stored URL, the current booking label
                        // and the guide id, then opened as an external URL intent.
                        context.startActivity(ActivityHelper.createExternalUrlIntent(
                                AccommodationBookingHelper.getFormattedBookingUrl(mUrl,
                                        bookingLabel, mGuideId, applicationContext)));
                        break;
                }
            }
        };
        // The search button and selector exist in different layout variants; whichever is present
        // gets the same listener and takes the same search path.
        if (holder.mSearchButton != null) {
            ViewHelper.setSelectorBackgroundColor(holder.mSearchButton, mAccentColor);
            holder.mSearchButton.setOnClickListener(onClickListener);
        }
        if (holder.mSearchSelector != null) {
            holder.mSearchSelector.setOnClickListener(onClickListener);
        }
        // Listeners are set again on every bind, replacing those from earlier binds of this
        // holder.
        checkInDateView.setOnClickListener(onClickListener);
        checkOutDateView.setOnClickListener(onClickListener);
    }

    /**
     * Treated as a header only on phones.
     */
    @Override
    public boolean isHeader() {
        return DeviceInfo.getFormFactor() == FormFactor.PHONE;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_accommodation_booking_form_card;
    }

    public void setBookingLabel(AccommodationEventLabel bookingLabel) {
        this.bookingLabel = bookingLabel;
    }

    /**
     * On tablets the card takes one span; elsewhere it takes the span count it is given.
     */
    @Override
    public int getSpanCount(int defaultSpanCount) {
        return DeviceInfo.getFormFactor() == FormFactor.TABLET ? 1 : defaultSpanCount;
    }

    public Date getCheckInDate() {
        return checkInDate;
    }

    public Date getCheckOutDate() {
        return checkOutDate;
    }

    /**
     * Each view is looked up once when the holder is created. findViewById returns null for ids
     * missing from the inflated layout variant, which the bind checks for the optional views.
     */
    public static final class SscAccommodationBookingFormItemHolder extends RecyclerView.ViewHolder {
        private View mContentContainer;
        private TextView mTeaser;
        private TextView mTitleAndTeaser;
        private View mCheckInDateContainer;
        private View mCheckOutDateContainer;
        private TextView mCheckInDateValue;
        private TextView mCheckOutDateValue;
        private ImageView mProviderLogo;
        private ImageView mCheckInDateIcon;
        private ImageView mCheckOutDateIcon;
        private View mCallToActionContainer;
        private View mSearchSelector;
        private View mSearchButton;

        public SscAccommodationBookingFormItemHolder(View itemView) {
            super(itemView);
            mContentContainer = itemView.findViewById(R.id.accommodation_booking_form_card_content_container);
            mCallToActionContainer = itemView.findViewById(R.id.accommodation_call_to_action_container);
            mTeaser = (TextView) itemView.findViewById(R.id.accommodation_booking_form_card_teaser);
            mTitleAndTeaser = (TextView) itemView.findViewById(R.id.accommodation_booking_form_card_title_and_teaser);
            mCheckInDateContainer = itemView.findViewById(R.id.accommodation_booking_form_card_check_in_container);
            mCheckInDateValue = (TextView) itemView.findViewById(R.id.accommodation_booking_form_card_check_in_date_value);
            mCheckInDateIcon = (ImageView) itemView.findViewById(R.id.accommodation_booking_form_card_check_out_date_icon);
            mCheckOutDateContainer = itemView.findViewById(R.id.accommodation_booking_form_card_check_out_container);
            mCheckOutDateValue = (TextView) itemView.findViewById(R.id.accommodation_booking_form_card_check_out_date_value);
            mCheckOutDateIcon = (ImageView) itemView.findViewById(R.id.accommodation_booking_form_card_check_in_date_icon);
            mProviderLogo = (ImageView) itemView.findViewById(R.id.accommodation_booking_form_card_provider_logo);
            mSearchSelector = itemView.findViewById(R.id.accommodation_booking_form_card_search_selector);
            mSearchButton = itemView.findViewById(R.id.accommodation_booking_form_card_search_button);
        }
    }
}
