/*
 * Supplies the header row of the SSC list: a title, an action label and either an explanatory text
 * or a bottom shadow, depending on whether items follow. A nested ViewHolder finds the views once,
 * and binding fills them and routes taps on the primary tap detector to the adapter's
 * primary-action listener.
 */
package com.garsavex.sscdisplay;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;

public class SscWelcomeHeaderItem extends SscDisplayItem <SscWelcomeHeaderItem.SscWelcomeHeaderViewHolder> {

    private String title;
    private String action;
    private boolean hasItems;

    public SscWelcomeHeaderItem(String title, String action, boolean hasItems) {
        super( null, null, 0 );

        this.title = title;
        this.action = action;
        this.hasItems = hasItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( View v ) {
        return new SscWelcomeHeaderViewHolder( v );
    }

    @Override
    public void onBindViewHolder( SscWelcomeHeaderViewHolder holder ) {
        // Registered on every bind, so a recycled holder is tied to this item's action.
        getSscAdapter().listenForItemPrimaryActionClick( holder.primaryTapDetector, holder );

        holder.title.setText( title );
        holder.actionButton.setText( action );
        // Text and shadow are mutually exclusive: with items the text shows and the shadow hides,
        // without items the reverse.
        holder.text.setVisibility( hasItems ? View.VISIBLE : View.GONE );
        holder.bottomShadow.setVisibility( hasItems ? View.GONE : View.VISIBLE );
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.welcome_guide_header;
    }

    @Override
    public int getSpanCount( int input ) {
        return input;
    }

    @Override
    public boolean isHeader() {
        return true;
    }


    protected static final class SscWelcomeHeaderViewHolder extends RecyclerView.ViewHolder {
        final View primaryTapDetector;
        final TextView title;
        final TextView text;
        final TextView actionButton;
        final View bottomShadow;

        public SscWelcomeHeaderViewHolder( View itemView ) {
            super( itemView );
            this.primaryTapDetector = itemView.findViewById( R.id.primary_tap_detector );
            this.title = (TextView) itemView.findViewById( R.id.WelcomeHeader_Title );
            this.text = (TextView) itemView.findViewById( R.id.WelcomeHeader_Text );
            this.actionButton = (TextView) itemView.findViewById( R.id.WelcomeHeader_ActionButton );
            this.bottomShadow = itemView.findViewById( R.id.WelcomeHeader_Shadow_Bottom );
        }
    }
}
