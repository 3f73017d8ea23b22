package com.garsavex.sscdisplay;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;

/**
 * The default card of an SSC grid: hero image over a coloured content area with the title.
 */
public final class SscDefaultItem {

    /**
     * No instances; the class only groups its view holder.
     */
    private SscDefaultItem() {
    }

    public static class SscDefaultItemViewHolder extends RecyclerView.ViewHolder {
        final View imageContainer;
        final ImageView heroImage;
        final View imageLoadingIndicator;
        final View contentContainer;
        final TextView title;
        final View copyrightInfo;

        public SscDefaultItemViewHolder(View itemView) {
            super(itemView);
            imageContainer = itemView.findViewById(R.id.SscDefaultItem_ImageContainer);
            heroImage = itemView.findViewById(R.id.SscDefaultItem_HeroImage);
            imageLoadingIndicator = itemView.findViewById(R.id.SscDefaultItem_ImageLoadingIndicator);
            contentContainer = itemView.findViewById(R.id.SscDefaultItem_ContentContainer);
            title = itemView.findViewById(R.id.SscDefaultItem_Title);
            copyrightInfo = itemView.findViewById(R.id.copyright_info);
        }
    }
}
