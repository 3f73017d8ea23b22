/*
 * Turns model values into display text and view content: star and price strings, fact values,
 * publisher logo and partner colour resources, duration text, colour overlay rows and the
 * what's-included list. Fact formatting reuses the star, price and duration helpers. Logo lookups
 * fall through from the most specific variant to the default one. The view methods clear their
 * container before inflating new children, so repeated calls replace the old content rather than
 * append to it.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MarginLayoutParamsCompat;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.models.AffiliatePartner;
import com.garsavex.models.Fact;
import com.garsavex.models.ProductDescriptionItem;
import com.garsavex.models.ProductDescriptionItemIcon;
import com.garsavex.models.Publisher;

import java.util.List;
import java.util.Locale;

public class DecorationHelper
{
	/**
	 * Each valid value produces one filled star per point. With allowHiddenZero false, empty stars
	 * pad the string to five, so "3" gives three filled and two empty stars, while true gives only
	 * the three filled ones. Values rejected by FilterValuesValidator give an empty string.
	 */
	public static String getStarRating(String classification, boolean allowHiddenZero)
	{
		if (FilterValuesValidator.isStarRatingValue(classification))
		{
			int stars = Integer.parseInt(classification);
			String starsStr = StringUtils.repeat("\u2605", stars);
			if (!allowHiddenZero && stars < 5)
			{
				starsStr += StringUtils.repeat("\u2606", 5 - stars);
			}

			return starsStr;
		}
		else
		{
			return "";
		}
	}

	public static String getPriceLevel(String priceLevel)
	{
		if (FilterValuesValidator.isPriceLevel(priceLevel))
		{
			// One dollar sign per level, e.g. "2" becomes "$$"; invalid input gives an empty
			// string.
			return StringUtils.repeat("$", Integer.valueOf(priceLevel));
		}
		else
		{
			return "";
		}
	}

	/**
	 * Differs from getFactTextValueFiltering only in passing false to getStarRating, so detail
	 * screens show the padded five-star form; other fact types return their raw value unchanged.
	 */
	public static String getFactTextValuePoiDetail(Resources resources, Fact fact)
	{
		String value = fact.getValue();
		switch (fact.getTypeEnum())
		{
			case CLASSIFICATION:
				value = getStarRating(value, false);
				break;
			case PRICE_LEVEL:
				value = getPriceLevel(value);
				break;
			case TOUR_DURATION_SORT:
				value = getDurationText(resources, value, false);
				break;
		}

		return value;
	}

	public static String getFactTextValueFiltering(Resources resources, Fact fact)
	{
		String value = fact.getValue();
		switch (fact.getTypeEnum())
		{
		case CLASSIFICATION:
			value = getStarRating(value, true);
			break;
		case PRICE_LEVEL:
			value = getPriceLevel(value);
			break;
		case TOUR_DURATION_SORT:
			value = getDurationText(resources, value, false);
			break;
		default:
			break;
		}

		return value;
	}

	/**
	 * Publishers without a case map to the empty drawable; the POI detail and inline lookups below
	 * fall back to this method for publishers they do not handle.
	 */
	public static int getPublisherDefaultLogoResId(Publisher publisher)
	{
		switch (publisher)
		{
			case GARSAVEX:
				return R.drawable.ic_publisher_garsavex_dark;
			case WIKIPEDIA:
				return R.drawable.ic_publisher_wikipedia_white;
			case FODORS_TRAVEL:
				return R.drawable.ic_publisher_fodors_travel_white;
			case MARCO_POLO:
				return R.drawable.ic_publisher_marco_polo;
			case WIKIPEDIA_ADAPTED:
				return R.drawable.ic_publisher_wikipedia_adapted;
			case QUANDOO:
				return R.drawable.ic_quandoo;
			case WIKIVOYAGE:
				return R.drawable.ic_publisher_wikivoyage;
			case FOURSQUARE:
				return R.drawable.ic_publisher_foursquare;
			default:
				return R.drawable.empty;
		}
	}

	public static int getRestaurantBookingBackgroundColorResId(AffiliatePartner affiliatePartner)
	{
		switch (affiliatePartner)
		{
			case QUANDOO:
				return R.color.restaurant_booking_provider_quandoo_accent;
			default:
				return android.R.color.white;
		}
	}

	public static int getPublisherPoiDetailLogoResId(Publisher publisher)
	{
		switch (publisher)
		{
			case GARSAVEX:
				return R.drawable.ic_publisher_garsavex_dark;
			case WIKIPEDIA:
				return R.drawable.ic_publisher_wikipedia_black;
			case FODORS_TRAVEL:
				return R.drawable.ic_publisher_fodors_travel_orange;
			case GET_YOUR_GUIDE:
				return R.drawable.ic_publisher_get_your_guide_orange;
			case YELP:
				return R.drawable.ic_publisher_yelp;
			case BOOKING_COM:
				return R.drawable.ic_publisher_booking_com_dark;
			default:
				return getPublisherDefaultLogoResId(publisher);
		}
	}

	/**
	 * Lookup chain: the inline variant for BOOKING_COM, then the POI detail logo, then the default
	 * logo, then the empty drawable.
	 */
	public static int getPublisherPoiDetailInlineLogoResId(Publisher publisher)
	{
		switch (publisher)
		{
			case BOOKING_COM:
				return R.drawable.ic_publisher_booking_com_poi_inline_dark;
			default:
				return getPublisherPoiDetailLogoResId(publisher);
		}
	}

	/**
	 * A null list, a null parent or a parent not attached to its own parent is logged as an error
	 * and returns before any view is removed.
	 */
	public static void populateWhatsIncluded(List<ProductDescriptionItem> whatsIncluded, ViewGroup parent)
	{
		if (whatsIncluded == null || parent == null || parent.getParent() == null)
		{
			TwLog.e(DecorationHelper.class, "Can't populate what's included!");

			return;
		}

		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);

		// Old rows are cleared first, so calling this again rebuilds the list instead of adding to
		// it.
		parent.removeAllViews();

		int marginBetweenItems = context.getResources()
			.getDimensionPixelSize(R.dimen.margin_top_purchase_included_item);
		int height = context.getResources().getDimensionPixelSize(R.dimen.publisher_logo_height);
		for (int i = 0, size = whatsIncluded.size(); i < size; i++)
		{
			ProductDescriptionItem item = whatsIncluded.get(i);
			View whatsIncludedListItem = inflater.inflate(R.layout.purchase_whats_included_item, parent, false);

			ImageView icon = whatsIncludedListItem.findViewById(R.id.whats_included_icon);

			if (item.icon == ProductDescriptionItemIcon.CHECKMARK)
			{
				icon.setImageResource(R.drawable.ic_check_white_48dp);
				icon.setBackgroundResource(R.drawable.bg_circle_green);
			}
			else if (item.icon == ProductDescriptionItemIcon.CROSS)
			{
				icon.setImageResource(R.drawable.ic_close_white_24dp);
				icon.setBackgroundResource(R.drawable.bg_circle_red);
			}
			else
			{
				icon.setVisibility(View.GONE);
			}

			((TextView) whatsIncludedListItem.findViewById(R.id.whats_included_text)).setText(item.text);

			// Every row after the first gets three quarters of the item margin as top padding;
			// with a 16 px margin that is 12 px.
			if (i > 0)
			{
				whatsIncludedListItem.setPadding(whatsIncludedListItem.getPaddingLeft(),
					(int) (0.75f * marginBetweenItems), whatsIncludedListItem.getPaddingRight(),
					whatsIncludedListItem.getPaddingBottom());
			}

			// The logo strip is shown only when the list has at least one publisher other than a
			// lone NONE. Each logo gets the publisher_logo_height height and an end margin equal
			// to the item margin.
			if (!item.publishers.isEmpty() &&
				!(item.publishers.size() == 1 && item.publishers.get(0) == Publisher.NONE))
			{
				ViewGroup container = whatsIncludedListItem.findViewById(R.id.whats_included_scroll_container);

				for (Publisher publisher : item.publishers)
				{
					ImageView view = new ImageView(context);
					view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					view.setAdjustViewBounds(true);
					view.setImageResource(getPublisherPoiDetailLogoResId(publisher));

					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, height);

					MarginLayoutParamsCompat.setMarginEnd(layoutParams, marginBetweenItems);

					view.setLayoutParams(layoutParams);

					container.addView(view);
				}
			}
			else
			{
				whatsIncludedListItem.findViewById(R.id.whats_included_scroll_view).setVisibility(View.GONE);
			}

			parent.addView(whatsIncludedListItem);
		}
	}

	/**
	 * Text that is not a number, or is outside int range, logs a warning and yields an empty
	 * string; parsed values go to the long overload with exact short durations enabled.
	 */
	public static String getDurationText(Resources resources, String durationInSeconds, boolean alwaysUseShortForm)
	{
		int secondsInInt;

		try
		{
			secondsInInt = Integer.valueOf(durationInSeconds);
		}
		catch (NumberFormatException e)
		{
			TwLog.w(DecorationHelper.class, "Invalid seconds value: " + durationInSeconds);
			return "";
		}

		return getDurationText(resources, secondsInInt, alwaysUseShortForm, true);
	}

	public static String getDurationText(Resources resources, long seconds, boolean alwaysUseShortForm,
		boolean giveExactAmountOfTimeForShortDurations)
	{
		String durationText;

		// Zero and negative inputs are treated as one second, so 0 renders as "1 second" or as the
		// less-than-a-minute text.
		seconds = seconds > 0 ? seconds : 1;

		// Only the largest non-zero unit is reported, using integer division: 7200 seconds gives
		// 120 minutes, 2 hours and 0 days, so the text is "2 hours"; 90 seconds gives "1 minute"
		// and drops the remainder.
		long minutes = (seconds / 60);
		Locale locale = resources.getConfiguration().locale;

		if (minutes == 0)
		{
			if (giveExactAmountOfTimeForShortDurations)
			{
				durationText = String.format(locale, "%d %s", seconds,
					alwaysUseShortForm ? resources.getString(R.string.seconds_short) :
						(seconds == 1 ? resources.getString(R.string.second) :
							resources.getString(R.string.seconds)));
			}
			else
			{
				durationText = resources.getString(R.string.less_than_a_minute);
			}
		}
		else
		{
			long hours = (minutes / 60);

			if (hours == 0)
			{
				durationText = String.format(locale, "%d %s", minutes,
					alwaysUseShortForm ? resources.getString(R.string.minutes_short) :
						(minutes == 1 ? resources.getString(R.string.minute) :
							resources.getString(R.string.minutes)));
			}
			else
			{
				long days = (hours / 24);

				if (days == 0)
				{
					durationText = String.format(locale, "%d %s", hours,
						alwaysUseShortForm ? resources.getString(R.string.hours_short) :
							(hours == 1 ? resources.getString(R.string.hour) :
								resources.getString(R.string.hours)));
				}
				else
				{
					// Months are counted as 30 days, so 45 days give 1 month while 29 days stay as
					// days.
					long months = (days / 30);

					if (months == 0)
					{
						durationText = String.format(locale, "%d %s", days,
							alwaysUseShortForm ? resources.getString(R.string.days_short) :
								(days == 1 ? resources.getString(R.string.day) :
									resources.getString(R.string.days)));
					}
					else
					{
						durationText = String.format(locale, "%d %s", months,
							alwaysUseShortForm ? resources.getString(R.string.months_short) :
								(months == 1 ? resources.getString(R.string.month) :
									resources.getString(R.string.months)));
					}
				}
			}
		}

		return durationText;
	}

	public static void decoratePoiListColorOverlayLayout(ViewGroup viewGroup, List<Integer> colors)
	{
		decoratePoiColorOverlayLayout(viewGroup, colors, R.layout.poi_list_color_overlay_item);
	}

	public static void decoratePoiDetailColorOverlayLayout(ViewGroup viewGroup, List<Integer> colors)
	{
		decoratePoiColorOverlayLayout(viewGroup, colors, R.layout.poi_detail_color_overlay_item);
	}

	private static void decoratePoiColorOverlayLayout(ViewGroup viewGroup, List<Integer> colors, int itemResId)
	{
		viewGroup.removeAllViews();
		viewGroup.setVisibility(colors.isEmpty() ? View.GONE : View.VISIBLE);

		LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());

		for (Integer color : colors)
		{
			ImageView imageView = (ImageView) layoutInflater.inflate(itemResId, viewGroup, false);
			// Each item is tinted with its colour and also takes that colour's alpha channel as
			// its view alpha; e.g. alpha 128 gives about 0.5. An empty list leaves the container
			// cleared and hidden.
			imageView.setColorFilter(color);
			imageView.setAlpha(((float) Color.alpha(color)) / 255);
			viewGroup.addView(imageView);
		}
	}

	/**
	 * The metric-system preference selects the UK locale's formatter; otherwise the US one is
	 * used.
	 */
	public static DistanceFormatter getDefaultDistanceFormatter()
	{
		return DistanceFormatter.getDefaultForLocale(DataController.getInstance().getUserSharedPreferences()
			.shouldUseMetricSystem() ? Locale.UK : Locale.US);
	}

	/**
	 * Unlisted ids, and several listed ones, resolve to the empty drawable; ids 1, 2 and 22 share
	 * the same logo.
	 */
	public static int authorImageResourceForAuthorId(int authorListId)
	{
		int imageResourceId;

		if (authorListId == 1 ||
			authorListId == 2)
			imageResourceId = R.drawable.descriptionlogotripwolf_x2;
		else if (authorListId == 3 ||
			authorListId == 4 ||
			authorListId == 5 ||
			authorListId == 6)
			imageResourceId = R.drawable.empty;
		else if (authorListId == 10)
			imageResourceId = R.drawable.descriptionlogowikipedia_x2;
		else if (authorListId == 12)
			imageResourceId = R.drawable.descriptionlogohotelscombined_x2;
		else if (authorListId == 13)
			imageResourceId = R.drawable.descriptionlogovarta_x2;
		else if (authorListId == 14)
			imageResourceId = R.drawable.descriptionlogofootprint_x2;
		else if (authorListId == 17)
			imageResourceId = R.drawable.descriptionlogoeulatitude_x2;
		else if (authorListId == 22)
			imageResourceId = R.drawable.descriptionlogotripwolf_x2;
		else if (authorListId == 23)
			imageResourceId = R.drawable.empty;
		else if (authorListId == 26)
			imageResourceId = R.drawable.descriptionlogooehv_x2;
		else
			imageResourceId = R.drawable.empty;
		return imageResourceId;
	}
}
