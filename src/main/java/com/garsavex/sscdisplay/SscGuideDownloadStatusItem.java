/*
 * Shows a header summarizing how much of a guide is on the device: a guide status icon, map and
 * photo indicators, and an action label. refresh() reads the update and photo state right away.
 * The map state comes from a database query on a thread pool, and its result comes back as an
 * EventBus event handled on the main thread. The item registers on the bus in its constructor, so
 * onDestroy() must run to unregister it. The refreshing flag ties the two halves together: it
 * blocks overlapping refreshes and makes the handler ignore events it did not ask for.
 */
package com.garsavex.sscdisplay;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.models.Guide;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;

public class SscGuideDownloadStatusItem extends SscDisplayItem<SscGuideDownloadStatusItem.SscGuideDownloadStatusViewHolder> {

    private final Guide guide;

    /**
     * Flags read by onBindViewHolder; this one and photosDownloaded are set inside refresh(),
     * while mapDownloaded changes only when the matching map event arrives.
     */
    private boolean guideMajorUpdatePending;
    private boolean photosDownloaded;
    private boolean mapDownloaded;

    /**
     * Set to true when performing a data check.
     */
    private boolean refreshing;

    public SscGuideDownloadStatusItem(Guide guide, int flags) {
        super(null, null, flags);
        this.guide = guide;
        setTitle("Guide Download Status " + guide.getTitle());
        // Registration comes before refresh() because the map check may post its event from a
        // background thread as soon as it starts.
        EventBus.getDefault().register(this);
        refresh();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new SscGuideDownloadStatusViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SscGuideDownloadStatusViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        holder.contentContainer.setBackgroundColor(getPrimaryColor());
        holder.action.setTextColor(getPrimaryColor());

        // A pending major update shows a warning; otherwise the guide part is shown as done.
        holder.guideIndicator.setImageResource(guideMajorUpdatePending
                ? R.drawable.ic_warning_accent_secondary_48dp
                : R.drawable.ic_check_circle_white_48dp);
        holder.mapIndicator.setImageResource(mapDownloaded
                ? R.drawable.ic_check_circle_white_48dp
                : R.drawable.bg_circle_tintable);
        holder.photosIndicator.setImageResource(photosDownloaded
                ? R.drawable.ic_check_circle_white_48dp
                : R.drawable.bg_circle_tintable);

        // The label switches to the manage string only when both maps and photos are downloaded;
        // if either is missing, the download action stays.
        holder.action.setText(mapDownloaded && photosDownloaded
                ? R.string.common_manage
                : R.string.guide_download_status_action);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus eventBus = EventBus.getDefault();
        // Guarded so that a repeated onDestroy call does nothing.
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    @SuppressWarnings("unused, EventBusListener")
    public void onEventMainThread(MapDownloadStatusEvent event) {
        // EventBus delivers each event to every registered item of this class, so each item drops
        // results for other guides and any result that arrives while it has no refresh of its own
        // pending.
        if (!refreshing || event.guideId != guide.getGuideId()) {
            return;
        }

        mapDownloaded = event.mapDownloaded;
        // Clearing the flag here, and only here, lets the next refresh() start; map state and flag
        // change together on the main thread.
        refreshing = false;

        SscGridAdapter adapter = getSscAdapter();
        // With no adapter attached, the new state is kept and shown at the next bind.
        if (null == adapter) {
            return;
        }

        // The item finds its current position by identity, since positions can shift between the
        // refresh and the event; -1 means it is no longer in the list, and nothing is redrawn.
        int position =
                CollectionUtils.indexOfFirst(adapter.getDataSource(), new Predicate<SscDisplayItem>() {
                    @Override
                    public boolean apply(SscDisplayItem item) {
                        return item == SscGuideDownloadStatusItem.this;
                    }
                });
        if (position != -1) {
            adapter.notifyItemChanged(position);
        }
    }

    public final void refresh() {
        // While a map check is still pending, a new call returns at once; the pending check's
        // event will update the item.
        if (refreshing) {
            return;
        }

        refreshing = true;

        GuideDataModel guideData = GuideManager.getInstance().getCurrentGuideList()
                .getGuideDataModel(guide.getGuideId());
        // With no data model for the guide, both flags become false, so the guide shows as up to
        // date and the photos as missing.
        guideMajorUpdatePending = guideData != null && guideData.isMajorUpdatePending();
        photosDownloaded = guideData != null && guideData.getLastDownloadedPhotos() != null;

        // THREAD_POOL_EXECUTOR lets the check run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        new CheckMapDownloaded(guide.getGuideId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public int getSpanCount(int maxSpans) {
        return maxSpans;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_guide_download_status_item;
    }

    static class SscGuideDownloadStatusViewHolder extends RecyclerView.ViewHolder {

        final View contentContainer;
        final TextView action;
        final View primaryTapDetector;
        final ImageView guideIndicator;
        final ImageView mapIndicator;
        final ImageView photosIndicator;

        SscGuideDownloadStatusViewHolder(View itemView) {
            super(itemView);
            contentContainer = itemView.findViewById(R.id.content);
            action = (TextView) itemView.findViewById(R.id.action);
            primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
            guideIndicator = (ImageView) itemView.findViewById(R.id.guide_indicator);
            mapIndicator = (ImageView) itemView.findViewById(R.id.map_indicator);
            photosIndicator = (ImageView) itemView.findViewById(R.id.photos_indicator);
        }
    }

    /**
     * Carries the map check result from the background task to the main-thread handler; the guide
     * id lets each item pick out its own result.
     */
    private static class MapDownloadStatusEvent {

        final int guideId;
        final boolean mapDownloaded;

        private MapDownloadStatusEvent(int guideId, boolean mapDownloaded) {
            this.guideId = guideId;
            this.mapDownloaded = mapDownloaded;
        }
    }

    /**
     * A static nested class holds no reference to the item; its only way back is the event bus.
     */
    private static class CheckMapDownloaded extends AsyncTask<Void, Void, Void> {

        final int guideId;

        private CheckMapDownloaded(int guideId) {
            this.guideId = guideId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Defaults to false, so a failed query still posts an event, reported as not
            // downloaded, and the waiting item can leave its refreshing state.
            boolean mapDownloaded = false;
            try {
                mapDownloaded = DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao()
                        .hasAnyDownloaded(guideId);
            } catch (SQLException e) {
                TwLog.e(getClass(), "Could not check if we have maps downloaded for guide: " + guideId);
            }
            EventBus.getDefault().post(new MapDownloadStatusEvent(guideId, mapDownloaded));
            return null;
        }
    }
}
