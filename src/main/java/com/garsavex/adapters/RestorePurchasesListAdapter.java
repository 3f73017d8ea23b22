/*
 * Shows a RecyclerView list of restored purchases, mixing guide purchases, package purchases and
 * plain text cards from one list of card models. getItemViewType maps each model's class to one of
 * three view types, and onCreateViewHolder inflates a layout for that type. onBindViewHolder works
 * out the type again to cast the holder and the model, then hands them to a bind helper for that
 * type. Both purchase kinds share one card layout and holder, which shows the name, an optional
 * formatted date, and a message when the purchase is linked to an account other than the one set
 * through setCurrentUserId.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.activities.guide.GuideRestoredPurchaseCardModel;
import com.garsavex.activities.guide.PackageRestoredPurchaseCardModel;
import com.garsavex.activities.guide.RestoredPurchaseCardModel;
import com.garsavex.activities.guide.TextCardModel;
import com.garsavex.activities.guide.TextCardViewHolder;
import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageRestoredPurchase;

import java.util.Date;

public class RestorePurchasesListAdapter extends BaseRecyclerViewAdapter<RestoredPurchaseCardModel, RecyclerView.ViewHolder> {

    /**
     * These values only need to be distinct; getItemViewType produces them, and both switch
     * statements must handle the same set.
     */
    private static final int VIEW_TYPE_GUIDE_RESTORED_PURCHASE = 0;
    private static final int VIEW_TYPE_PACKAGE_RESTORED_PURCHASE = 1;
    private static final int VIEW_TYPE_TEXT_CARD = 2;

    // Used for formatting the purchase date
    private final java.text.DateFormat mDateFormat;

    // Used for the formatted string for purchases that are linked to a different user than the current user
    private final String mOtherUserPurchasePrefix;

    // The current logged-in user's account id
    private long mCurrentUserId;

    public RestorePurchasesListAdapter(Activity activity) {
        super(activity);
        // Built once, in the medium date style of the device locale, so every bind reuses the same
        // formatter.
        mDateFormat = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
        // Read once and used as a format pattern; the bind helpers fill it with the linked
        // account's email.
        mOtherUserPurchasePrefix = getString(R.string.sync_purchase_linked_to_others_message);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Guide and package purchases inflate the same card and holder, so these two cases differ
        // only in their type number, which keeps their holders in separate recycling pools.
        switch (viewType) {
        case VIEW_TYPE_GUIDE_RESTORED_PURCHASE: {
            final View itemView = getLayoutInflater().inflate(R.layout.restored_purchase_card, parent, false);
            return new RestoredPurchaseCardViewHolder(itemView);
        }
        case VIEW_TYPE_PACKAGE_RESTORED_PURCHASE: {
            final View itemView = getLayoutInflater().inflate(R.layout.restored_purchase_card, parent, false);
            return new RestoredPurchaseCardViewHolder(itemView);
        }
        case VIEW_TYPE_TEXT_CARD: {
            final View itemView = getLayoutInflater().inflate(R.layout.text_card, parent, false);
            return new TextCardViewHolder(itemView);
        }
        default:
            throw new IllegalArgumentException("Unhandled view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The type is worked out from the model again so the casts below match: a holder created
        // for a type is only bound to a model of the class that produced that type.
        final int viewType = getItemViewType(position);

        // Route the call based on the view type
        switch (viewType) {
        case VIEW_TYPE_GUIDE_RESTORED_PURCHASE:
            onBindGuideRestorePurchaseHolder((RestoredPurchaseCardViewHolder) holder, (GuideRestoredPurchaseCardModel) getItem(position));
            break;
        case VIEW_TYPE_PACKAGE_RESTORED_PURCHASE:
            onBindPackageRestorePurchaseHolder((RestoredPurchaseCardViewHolder) holder, (PackageRestoredPurchaseCardModel) getItem(position));
            break;
        case VIEW_TYPE_TEXT_CARD:
            onBindTextCardHolder((TextCardViewHolder) holder, (TextCardModel) getItem(position));
            break;
        default:
            throw new IllegalArgumentException("Unhandled view type: " + viewType);
        }
    }

    /**
     * Helper method for binding a guide view holder
     */
    private void onBindGuideRestorePurchaseHolder(RestoredPurchaseCardViewHolder holder, GuideRestoredPurchaseCardModel card) {
        final GuideRestoredPurchase purchase = card.getGuideRestoredPurchase();
        final Date purchaseDate = purchase.getPurchaseDate();

        holder.mTitle.setText(purchase.getName());
        // Both branches set the visibility because holders are reused; without the GONE branch, a
        // row with no date would keep the date text and visibility of an earlier row.
        if (purchaseDate != null) {
            holder.mSubtitle.setText(mDateFormat.format(purchaseDate));
            holder.mSubtitle.setVisibility(View.VISIBLE);
        } else {
            holder.mSubtitle.setVisibility(View.GONE);
        }

        // mCurrentUserId is 0 until setCurrentUserId runs. With current id 5 and linked id 7, the
        // message is formatted with the linked email and shown; with equal ids it is hidden.
        if (purchase.getLinkedUserId() != mCurrentUserId) {
            holder.mMessage.setText(String.format(mOtherUserPurchasePrefix, purchase.getLinkedUserEmail()));
            holder.mMessage.setVisibility(View.VISIBLE);
        } else {
            holder.mMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Helper method for binding a package restore purchase view holder
     */
    private void onBindPackageRestorePurchaseHolder(RestoredPurchaseCardViewHolder holder, PackageRestoredPurchaseCardModel card) {
        // Same steps as the guide helper, reading the purchase from the package card.
        final PackageRestoredPurchase purchase = card.getPackageRestoredPurchase();
        final Date purchaseDate = purchase.getPurchaseDate();

        holder.mTitle.setText(purchase.getName());
        if (purchaseDate != null) {
            holder.mSubtitle.setText(mDateFormat.format(purchaseDate));
            holder.mSubtitle.setVisibility(View.VISIBLE);
        } else {
            holder.mSubtitle.setVisibility(View.GONE);
        }

        if (purchase.getLinkedUserId() != mCurrentUserId) {
            holder.mMessage.setText(String.format(mOtherUserPurchasePrefix, purchase.getLinkedUserEmail()));
            holder.mMessage.setVisibility(View.VISIBLE);
        } else {
            holder.mMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Helper method for binding a text card view holder
     */
    private void onBindTextCardHolder(TextCardViewHolder holder, TextCardModel card) {
        holder.mText.setText(card.getText());
    }

    /**
     * Sets the current account id. This is used when deciding what data is displayed.
     */
    public void setCurrentUserId(long currentUserId) {
        // Only stores the id; rows that are already bound keep their message until they are bound
        // again.
        this.mCurrentUserId = currentUserId;
    }

    @Override
    public int getItemViewType(int position) {
        final RestoredPurchaseCardModel card = getItem(position);
        // The classes are tested in this order, and the first match wins.
        if (card instanceof TextCardModel) {
            return VIEW_TYPE_TEXT_CARD;
        } else if (card instanceof GuideRestoredPurchaseCardModel) {
            return VIEW_TYPE_GUIDE_RESTORED_PURCHASE;
        } else if (card instanceof PackageRestoredPurchaseCardModel) {
            return VIEW_TYPE_PACKAGE_RESTORED_PURCHASE;
        }

        // Any other model class is rejected here, so an unsupported model fails as soon as its
        // type is asked for.
        throw new IllegalArgumentException("Unhandled card model class: " + card.getClass().getSimpleName());
    }

    /**
     * Generic view holder used for guide restore purchases and package restore purchases
     */
    protected static class RestoredPurchaseCardViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mSubtitle;
        private TextView mMessage;

        /**
         * Looks up the three text views from the shared restored purchase card layout; the outer
         * adapter writes to these fields directly.
         */
        public RestoredPurchaseCardViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.RestorePurchaseItem_Title);
            mSubtitle = itemView.findViewById(R.id.RestorePurchaseItem_Subtitle);
            mMessage = itemView.findViewById(R.id.RestorePurchaseItem_Message);
        }
    }
}
