package com.garsavex.sscdisplay;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.activities.tripplanner.PlaceId;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.CurrencyConverter;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.PoiOverlayColorExtractor;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Fact;
import com.garsavex.models.LocationImageOverlayIcon;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class SscPoiItem extends SscDisplayItem<SscPoiItem.SscPoiItemViewHolder> implements SscSelectablePlace {

	// Matches the leading sequence order prefix (up to the first ';') of the fact value.
	private static final Pattern LOCATION_IMAGE_OVERLAY_ICON_FACT_SEQ_ORDER_PATTERN = Pattern.compile(".+?;");

	/**
	 * Taken from the chapter's location id and returned unchanged by getPlaceId.
	 */
	private PlaceId placeId;

	private String mStarRating;
	private String mTopRightText;
	private List<Integer> mOverlayIconResIds;
	private final boolean mShowCopyrightInfo;
	private MenuItem mCopyrightMenuItem;

	private boolean selectionEnabled;

	public SscPoiItem(ServerSideChapter chapter, int position, List<Fact> facts) {
		this(chapter, position, false, facts);
	}

	public SscPoiItem(ServerSideChapter chapter, int position, boolean showCopyrightInfo, List<Fact> facts) {
		super(chapter, null, position);

		placeId = PlaceId.from(chapter.getLocationId());
		mShowCopyrightInfo = showCopyrightInfo;

		// Only POI chapters are accepted; any other chapter throws IllegalArgumentException.
		if (chapter.isPoi() == false) {
			throw new IllegalArgumentException("You must pass a POI chapter in the constructor");
		}

		// No view exists yet, so the application context from AppState is used for price
		// formatting.
		Context context = AppState.getInstance().getApplicationContext();

		// The inherited primary color is shifted in HSV; onBindViewHolder may replace it again
		// depending on the color settings.
		setPrimaryColor(ColorManager.variateHsvColorValue(getPrimaryColor()));

		for (Fact fact : facts) {
			// Facts of other types are ignored. A later star rating or price fact overwrites an
			// earlier one, while overlay icons accumulate in fact order.
			switch (fact.getTypeEnum()) {
				case CLASSIFICATION:
					mStarRating = DecorationHelper.getStarRating(fact.getValue(), false);
					break;

				case ACCOMMODATION_FROM_PRICE_EUROCENTS:
					// A non-numeric value throws NumberFormatException and aborts construction.
					// The cents are scaled by the euro's fraction digits: 1999 with 2 digits
					// becomes 19.99 before local formatting.
					long priceInEurocents = Long.parseLong(fact.getValue());
					BigDecimal priceInEuros = BigDecimal.valueOf(priceInEurocents,
							CurrencyConverter.CURRENCY_EUR.getDefaultFractionDigits());
					mTopRightText = PriceDecorationHelper.formatEuroPriceAsLocal(priceInEuros.doubleValue(),
							context, false);
					break;

				case LOCATION_IMAGE_OVERLAY_ICON:
					if (mOverlayIconResIds == null) {
						mOverlayIconResIds = new ArrayList<>();
					}

					Matcher matcher = LOCATION_IMAGE_OVERLAY_ICON_FACT_SEQ_ORDER_PATTERN.matcher(fact.getValue());
					// Drops everything up to and including the first ';', so "2;name" yields
					// "name"; a value without ';' is used whole.
					String iconName = matcher.replaceFirst("");

					LocationImageOverlayIcon overlayIcon = LocationImageOverlayIcon.fromIconName(iconName);
					// Names that resolve to NONE add no icon.
					if (overlayIcon != LocationImageOverlayIcon.NONE) {
						mOverlayIconResIds.add(overlayIcon.getIconResId());
					}
					break;
			}
		}

		// Null becomes an empty list, so bind can call isEmpty without a null check; this empty
		// list cannot be added to.
		mOverlayIconResIds = (mOverlayIconResIds == null) ? Collections.<Integer>emptyList() : mOverlayIconResIds;
	}

	@Override
	public int getItemLayoutId() {
		return R.layout.ssc_poi_grid_item;
	}

	@Override
	public boolean isHeader() {
		return false;
	}

	@Override
	public boolean isFilterable() {
		return true;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
		return new SscPoiItemViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final SscPoiItemViewHolder holder) {
		Context context = holder.itemView.getContext().getApplicationContext();

		getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

		ServerSideChapter chapter = getChapter();

		// Use the default foreground color unless parent chapter colors are enabled; then a
		// non-default visual identity (or a missing primary color) takes over.
		SscVisualIdentityManager identityManager = SscVisualIdentityManager.getInstance();
		SscVisualIdentity identity = identityManager.getIdentity(chapter.getLocationId(), -1, chapter.getGuideId());

		ColorManager colorManager = ColorManager.getInstance();
		// Stays 0 unless the identity branch runs; the value is passed to Glide as the placeholder
		// and error resource.
		int identityIconResId = 0;
		if (colorManager.useSscParentChapterColor() == false) {
			setPrimaryColor(colorManager.getSscForegroundDefaultColor());
		} else if (identityManager.isDefaultIdentity(identity) == false || getPrimaryColor() == 0) {
			setPrimaryColor(identity.getFrontColor());
			setSecondaryColor(identity.getBackColor());

			identityIconResId = identity.getIconResId();
			holder.heroImage.setImageResource(identityIconResId);
			// Identity icons are centered without cropping, while other images fill the hero area.
			holder.heroImage.setScaleType(
					identity.hasIcon() ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP
			);
		}

		// The lock overlay shows only for a restricted item while the restricted display mode is
		// LOCKED.
		holder.previewRestrictionOverlay.setVisibility(
				this.isRestricted()
						&& PreviewRestrictionManager.getInstance().getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED
						? View.VISIBLE
						: View.GONE
		);

		holder.subtitle.setVisibility(View.VISIBLE);

		// Resets state a recycled holder may carry: the background is cleared, the spinner shows,
		// and the secondary color fills the image area until a load succeeds.
		holder.heroImage.setBackgroundResource(0);
		holder.imageLoadingIndicator.setVisibility(View.VISIBLE);
		holder.imageContainer.setBackgroundColor(getSecondaryColor());

		final String imagePath = PhotoManager.getLocationImagePath(context, chapter.getLocationId(),
				PhotoManager.getInstance().getStandardCardImageFormat());

		// Clearing the target cancels a pending load from this holder's previous bind, so an old
		// image cannot land on this card.
		Glide.with(context).clear(holder.heroImage);
		Glide.with(context).load(imagePath)
				.listener(new RequestListener<Drawable>() {
					@Override
					public boolean onLoadFailed(@Nullable GlideException e, Object model,
							Target<Drawable> target, boolean isFirstResource) {
						// TODO Maybe print error to system log...
						holder.imageLoadingIndicator.setVisibility(View.INVISIBLE);
						// Returning false lets Glide continue and apply the error resource to the
						// view.
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model,
							Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						holder.imageLoadingIndicator.setVisibility(View.INVISIBLE);
						// The background is removed after a successful load, so the secondary
						// color no longer shows behind the image.
						holder.imageContainer.setBackground(null);
						return false;
					}
				})
				.apply(new RequestOptions().diskCacheStrategy(
						PhotoManager.getDiskCacheStrategy(imagePath))
						.placeholder(identityIconResId)
						.error(identityIconResId))
				.transition(DrawableTransitionOptions.withCrossFade(300))
				.into(holder.heroImage);

		// The primary color comes from the constructor or from the identity branch above.
		holder.contentContainer.setBackgroundColor(getPrimaryColor());
		holder.title.setText(chapter.getTitle());
		holder.subtitle.setText(chapter.getCategorySubName());

		if (mStarRating != null) {
			holder.bottomRightText.setVisibility(View.VISIBLE);
			holder.bottomRightText.setText(mStarRating);
		} else {
			holder.bottomRightText.setVisibility(View.GONE);
		}

		if (mTopRightText != null) {
			holder.topRightText.setText(mTopRightText);
			holder.topRightText.setVisibility(View.VISIBLE);
		} else {
			holder.topRightText.setVisibility(View.GONE);
		}

		if (mOverlayIconResIds.isEmpty() == false) {
			// Only re-inflate if there are overlay icons to show.

			holder.imageOverlayIconsContainer.removeAllViews();

			LayoutInflater layoutInflater = LayoutInflater.from(holder.itemView.getContext());
			for (Integer iconResourceId : mOverlayIconResIds) {
				// The inflate call gets the container so the layout params resolve correctly, but
				// does not attach; the view is added explicitly below.
				ImageView overlayIconView = (ImageView)layoutInflater.inflate(
						R.layout.poi_grid_item_image_overlay_icon,
						holder.imageOverlayIconsContainer, false
				);
				overlayIconView.setImageResource(iconResourceId);

				holder.imageOverlayIconsContainer.addView(overlayIconView);
			}

			holder.imageOverlayIconsContainer.setVisibility(View.VISIBLE);
		} else {
			holder.imageOverlayIconsContainer.setVisibility(View.GONE);
		}

		// The color overlay is rebuilt on every bind from the chapter's colors.
		List<Integer> overlayColors = PoiOverlayColorExtractor.extract(chapter);

		DecorationHelper.decoratePoiListColorOverlayLayout(
				holder.colorOverlayContainer, overlayColors
		);

		if (mShowCopyrightInfo) {
			// Hacky; the copyright menu item is created once from the menu of a throwaway PopupMenu.
			if (mCopyrightMenuItem == null) {
				Context hackyMenuItemContext = holder.itemView.getContext();
				PopupMenu hackyPopupMenu = new PopupMenu(hackyMenuItemContext, null);
				MenuInflater hackyMenuInflater = new MenuInflater(hackyMenuItemContext);

				Menu menu = hackyPopupMenu.getMenu();
				hackyMenuInflater.inflate(R.menu.menu_action_copyright, menu);

				// The menu item is kept and reused on later binds of this item.
				mCopyrightMenuItem = menu.findItem(R.id.action_copyright);
			}

			holder.copyrightInfo.setVisibility(View.VISIBLE);
			holder.copyrightInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read at click time because the holder may have moved or been
					// detached; the bounds check skips -1 and positions past the end.
					int position = holder.getAdapterPosition();
					SscGridAdapter adapter = getSscAdapter();

					if (adapter.isEmpty() == false && position >= 0 && position < adapter.getItemCount()) {
						adapter.notifyItemPopupMenuClicked(position, mCopyrightMenuItem);
					}
				}
			});
		} else {
			holder.copyrightInfo.setVisibility(View.GONE);
		}

		holder.selectionMarkerContainer.setVisibility(selectionEnabled ? View.VISIBLE : View.GONE);
		// A locked marker is dimmed to 65% opacity and disabled.
		holder.selectionMarker.setAlpha(selectionLocked ? 0.65f : 1.0f);
		holder.selectionMarker.setEnabled(selectionLocked == false);

		if (selectionChanged) {
			// The flag is cleared here, so the change animates on one bind only.
			selectionChanged = false;

			// Hides the marker with a 150 ms reveal centered on the marker.
			ViewHelper.createCircularRevealWithFadeFallback(holder.selectionMarker, false,
					holder.selectionMarker.getWidth() / 2, holder.selectionMarker.getHeight() / 2,
					holder.selectionMarker.getWidth(), 150).start();

			final int itemAdapterPosition = holder.getAdapterPosition();

			// After 200 ms, the hide animation has finished and the icon is swapped, then revealed
			// again.
			holder.selectionMarker.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Be aware about any race conditions; first fade-out animation, then fade-in with
					// new items (atomic) - otherwise we may experience weird view state messes.

					if (holder.getAdapterPosition() != itemAdapterPosition) {
						return;
					}

					holder.selectionMarker.setBackgroundResource(selected
							? R.drawable.selector_fab_dark_accent_secondary
							: R.drawable.selector_fab_dark_accent
					);
					holder.selectionMarker.setImageResource(selected
							? R.drawable.ic_check_white_48dp
							: R.drawable.ic_add_white_48dp
					);

					ViewHelper.createCircularRevealWithFadeFallback(holder.selectionMarker, true,
							holder.selectionMarker.getWidth() / 2, holder.selectionMarker.getHeight() / 2,
							holder.selectionMarker.getWidth(), 150).start();
				}
			}, 200L);
		} else if (selectionEnabled) {
			holder.selectionMarker.setBackgroundResource(selected
					? R.drawable.selector_fab_dark_accent_secondary
					: R.drawable.selector_fab_dark_accent
			);
			holder.selectionMarker.setImageResource(selected
					? R.drawable.ic_check_white_48dp
					: R.drawable.ic_add_white_48dp
			);
		}

		// Taps on the marker go to the adapter as the secondary action.
		getSscAdapter().listenForItemSecondaryActionClick(holder.selectionMarker, holder);
	}

	@Override
	public boolean isSelectionEnabled() {
		return selectionEnabled;
	}

	@Override
	public void setSelectionEnabled(boolean enabled) {
		selectionEnabled = enabled;
	}

	private boolean selected;
	private boolean selectionLocked;
	private boolean selectionChanged;

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean value, boolean animateChange) {
		// An animated change is recorded only when selection is enabled and the value actually
		// flips. For example, going from false to true with animation flags a change; setting true
		// again does not.
		selectionChanged = (selectionEnabled && animateChange) && selected != value;
		selected = value;
	}

	@Override
	public void setSelectionLocked(boolean locked) {
		selectionLocked = locked;
	}

	@Override
	@NotNull
	public PlaceId getPlaceId() {
		return placeId;
	}

	/**
	 * Resolves all card views by id once per holder. The package-visible fields are the ones
	 * handed to the adapter's click handling.
	 */
	public static class SscPoiItemViewHolder extends RecyclerView.ViewHolder {
		private View imageContainer;
		private ImageView heroImage;
		private View imageLoadingIndicator;
		private View contentContainer;
		private TextView title;
		private TextView subtitle;
		private TextView bottomRightText;
		private TextView topRightText;
		private View previewRestrictionOverlay;
		private ViewGroup colorOverlayContainer;
		private LinearLayout imageOverlayIconsContainer;

		final View copyrightInfo;
		final View primaryTapDetector;
		final ImageView selectionMarker;
		final View selectionMarkerContainer;

		@SuppressWarnings("ConstantConditions") // Possibility of NPE is fine since we have no chance to check the view in here.
		public SscPoiItemViewHolder(View itemView) {
			super(itemView);

			imageContainer = itemView.findViewById(R.id.GuideGridItem_ImageContainer);
			heroImage = (ImageView) itemView.findViewById(R.id.GuideGridItem_HeroImage);
			imageLoadingIndicator = itemView.findViewById(R.id.GuideGridItem_ImageLoadingIndicator);
			contentContainer = itemView.findViewById(R.id.GuideGridItem_ContentContainer);
			title = (TextView) itemView.findViewById(R.id.GuideGridItem_Title);
			subtitle = (TextView) itemView.findViewById(R.id.GuideGridItem_Subtitle);
			bottomRightText = (TextView) itemView.findViewById(R.id.GuideGridItem_BottomRightText);
			topRightText = (TextView) itemView.findViewById(R.id.poi_grid_item_top_right_text);
			previewRestrictionOverlay = itemView.findViewById(R.id.PreviewRestriction_SscOverlay);
			colorOverlayContainer = (ViewGroup) itemView.findViewById(R.id.GuideGridItem_ColorOverlayContainer);
			imageOverlayIconsContainer = (LinearLayout) itemView.findViewById(R.id.poi_grid_item_image_overlay_icons_container);

			copyrightInfo = itemView.findViewById(R.id.copyright_info);
			primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);

			selectionMarker = (ImageView) itemView.findViewById(R.id.selection_marker);
			selectionMarkerContainer = itemView.findViewById(R.id.selection_marker_container);
		}
	}
}
