/*
 * Builds a full-width header item that shows a chapter's title and a shortened plain-text
 * description in the grid. The constructor prepares both strings once. It picks the only child
 * chapter's description when there is exactly one child, turns newlines into " - ", cuts the text
 * to 400 characters and strips simple HTML. Binding then copies the prepared strings into the
 * recycled holder and shows a lock overlay for restricted chapters in LOCKED preview mode.
 */
package com.garsavex.sscdisplay;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import java.sql.SQLException;

public class SscEssentialsTextItem extends SscDisplayItem<SscEssentialsTextItem.SscEssentialsTextItemViewHolder> {

    /**
     * Length above which the description is ellipsized: a 450-character description goes through
     * ellipsizeText, while one of exactly 400 characters is kept as is.
     */
    private static final int CHARACTER_DISPLAY_LIMIT = 400;
    private String mText;

    public SscEssentialsTextItem(ServerSideChapter chapter) {
        super(chapter, null, 0);

        try {
            // With a single child chapter, its description is shown instead of the chapter's own
            mText = (chapter.getPossibleChildCount() == 1
                    ? chapter.getChildChapters().get(0).getTexts(chapter.getLanguage())
                    : chapter.getTexts(chapter.getLanguage())).getDescription();

            // Title newlines become " - " before tags are stripped, so a two-line title such as
            // "Rome\nSights" shows as "Rome - Sights" on one line.
            setTitle(StringUtils.stripSimpleHtml(getTitle().replace("\n", " - ")));
            // A missing description becomes the empty string, so the length check and the later
            // calls never see null.
            mText = mText == null ? "" : mText.replace("\n", " - ");
            mText = mText.length() > CHARACTER_DISPLAY_LIMIT ? StringUtils.ellipsizeText(mText, CHARACTER_DISPLAY_LIMIT, true) : mText;
            mText = StringUtils.stripSimpleHtml(mText);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new SscEssentialsTextItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SscEssentialsTextItemViewHolder holder) {
        // Hands the tap detector view to the adapter, so a tap anywhere on it goes through the
        // adapter's primary-action handling for this holder.
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        // The overlay shows only when isRestricted() is true and the preview manager is in LOCKED
        // mode; in any other mode a restricted item looks like a normal one.
        holder.restrictionOverlay.setVisibility(isRestricted() && PreviewRestrictionManager.getInstance().getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED ? View.VISIBLE : View.GONE);
        holder.title.setText(getTitle());
        holder.text.setText(mText);
    }

    @Override
    public boolean isRestricted() {
        // A chapter already in My Guide is never restricted here, whatever the guide's restriction
        // state.
        return !getChapter().isInMyGuide() && isGuideRestricted();
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public int getSpanCount(int maxSpans) {
        // Taking every span makes the item fill a whole grid row.
        return maxSpans;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_essentials_text_item;
    }

    public static class SscEssentialsTextItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView text;
        private View restrictionOverlay;
        final View primaryTapDetector;

        public SscEssentialsTextItemViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.SscEssentialsTextItem_Title);
            this.text = (TextView) itemView.findViewById(R.id.SscEssentialsTextItem_Text);
            this.restrictionOverlay = itemView.findViewById(R.id.PreviewRestriction_SscOverlay);
            primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
        }
    }
}
