/*
 * Collects feedback on one place of a guide and sends it as a content feedback request off the
 * main thread. newIntent packs the guide and place id, and onCreate reads them back and loads the
 * place to seed one CoordinatesItem. onActivityResult edits that item, and onClick sends it with
 * the closed flag and the notes. A send that fails is appended to a serialized list in the app's
 * files directory, which sendPendingPoiFeedback later retries. Both static list methods are
 * synchronized on the class, so a retry and a new failure cannot overwrite each other's file.
 */
package com.garsavex.activities.placedetail.poi.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.garsavex.R;
import com.garsavex.activities.PickCoordinatesActivity;
import com.garsavex.activities.PickCoordinatesFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.TwPair;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.ContentFeedbackRequest;
import com.garsavex.network.api.ContentFeedbackResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Feedback on a place of a guide: whether it is closed, a note and the sender's e-mail, sent as
 * content feedback. Feedback that could not be sent is kept and sent again by
 * {@link #sendPendingPoiFeedback(Context)} at the next start of the app.
 */
public class PoiFeedbackFragment extends AbstractFragment {

    /**
     * The keys newIntent writes and onCreate reads back from the fragment's arguments.
     */
    private static final String KEY_GUIDE = "KEY_GUIDE";
    private static final String KEY_POI_ID = "KEY_POI_ID";
    /**
     * Name of the file under getFilesDir that holds the serialized unsent feedback; it exists only
     * while that list is non-empty.
     */
    private static final String PENDING_FEEDBACK_FILE = "pending_poi_feedback";
    /**
     * Ties the coordinate picker's result in onActivityResult to the launch in onClick.
     */
    private static final int REQUEST_CODE_PICK_COORDINATES = 1;

    public static Intent newIntent(Guide guide, int poiId, Class<? extends Activity> activityClass, Context context) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(KEY_GUIDE, guide);
        intent.putExtra(KEY_POI_ID, poiId);
        return intent;
    }

    /**
     * Sends the kept feedback; what fails again stays kept. Runs the requests on the calling thread.
     */
    public static synchronized void sendPendingPoiFeedback(Context context) {
        List<PendingPoiFeedback> pending = readPendingFeedback(context);
        if (pending.isEmpty()) {
            return;
        }
        // Failures are gathered into a fresh list, so the file ends up holding exactly those; e.g.
        // three kept, one fails again, and one is written back.
        List<PendingPoiFeedback> unsent = new ArrayList<>();
        for (PendingPoiFeedback feedback : pending) {
            if (!send(new ContentFeedbackRequest(feedback, context))) {
                unsent.add(feedback);
            }
        }
        writePendingFeedback(context, unsent);
    }

    /**
     * A null response counts as a failure, so that feedback is kept.
     */
    private static boolean send(ContentFeedbackRequest request) {
        ContentFeedbackResponse response = NetworkManager.getInstance().execute(request);
        return response != null && response.isApiStatusOK();
    }

    /**
     * Read, append and write form one locked step. A file that cannot be read yields an empty
     * list, and writing that list back replaces the file.
     */
    private static synchronized void keepPendingFeedback(Context context, PendingPoiFeedback feedback) {
        List<PendingPoiFeedback> pending = readPendingFeedback(context);
        pending.add(feedback);
        writePendingFeedback(context, pending);
    }

    @SuppressWarnings("unchecked")
    private static List<PendingPoiFeedback> readPendingFeedback(Context context) {
        File file = new File(context.getFilesDir(), PENDING_FEEDBACK_FILE);
        if (!file.exists()) {
            return new ArrayList<>();
        }
        // The file holds one list written by writePendingFeedback; any read failure is logged and
        // treated as no pending feedback.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (List<PendingPoiFeedback>) in.readObject();
        } catch (Exception e) {
            TwLog.e(PoiFeedbackFragment.class, "Could not read the pending feedback", e);
            return new ArrayList<>();
        }
    }

    private static void writePendingFeedback(Context context, List<PendingPoiFeedback> pending) {
        File file = new File(context.getFilesDir(), PENDING_FEEDBACK_FILE);
        // An empty list removes the file instead of writing an empty one, so the next read returns
        // at the exists check.
        if (pending.isEmpty()) {
            file.delete();
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // Copied into an ArrayList, so a serializable list is written whatever List the caller
            // passed.
            out.writeObject(new ArrayList<>(pending));
        } catch (Exception e) {
            TwLog.e(PoiFeedbackFragment.class, "Could not keep the pending feedback", e);
        }
    }

    private Guide mGuide;
    private int mPoiId;
    private GuideLocation mPlace;
    private CoordinatesItem mCoordinates;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_poi_feedback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGuide = (Guide) getArguments().getSerializable(KEY_GUIDE);
        mPoiId = getArguments().getInt(KEY_POI_ID);
        try {
            mPlace = DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES).getGuideLocationDao()
                    .getGuideLocationWithId(mGuide, mPoiId);
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not read the place " + mPoiId, e);
        }
        // Without a place (the lookup failed or found none), the coordinates start at 0, 0.
        mCoordinates = mPlace != null ? new CoordinatesItem(mPlace.getLatitude(), mPlace.getLongitude()) : new CoordinatesItem(0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed pick with data updates the coordinates; a cancelled pick keeps the
        // previous ones.
        if (requestCode == REQUEST_CODE_PICK_COORDINATES && resultCode == Activity.RESULT_OK && data != null) {
            TwPair<Double, Double> picked = PickCoordinatesFragment.getActivityResult(data);
            mCoordinates.setLatitude(picked.first);
            mCoordinates.setLongitude(picked.second);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle(R.string.poi_feedback_title);
        findViewById(R.id.PoiFeedbackFragment_Send).setOnClickListener(this);
        findViewById(R.id.PoiFeedbackFragment_Coordinates).setOnClickListener(this);
        return mContentView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.PoiFeedbackFragment_Coordinates) {
            // The picker opens at the current coordinates, so a second pick starts from the first;
            // without a place the name is empty.
            startActivityForResult(PickCoordinatesActivity.newIntent(mCoordinates.getLatitude(), mCoordinates.getLongitude(),
                    mPlace != null ? mPlace.getName() : "", getActivity()), REQUEST_CODE_PICK_COORDINATES);
            return;
        }
        if (view.getId() != R.id.PoiFeedbackFragment_Send) {
            return;
        }
        // The e-mail is trimmed, so spaces alone count as missing and nothing is sent.
        String email = ((EditText) findViewById(R.id.PoiFeedbackFragment_Email)).getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), R.string.poi_feedback_email_missing, Toast.LENGTH_LONG).show();
            return;
        }
        ClosedStatusItem closedStatus = new ClosedStatusItem();
        closedStatus.setClosed(((CheckBox) findViewById(R.id.PoiFeedbackFragment_Closed)).isChecked());
        PoiFeedbackItem notes = new PoiFeedbackItem(PoiFeedbackItemType.ADDITIONAL_NOTES, getString(R.string.poi_feedback_notes), 0, "", 0);
        notes.setValue(((EditText) findViewById(R.id.PoiFeedbackFragment_Notes)).getText().toString());
        // The request carries three items in this order: closed status, notes, coordinates.
        List<PoiFeedbackItem> items = new ArrayList<>();
        items.add(closedStatus);
        items.add(notes);
        items.add(mCoordinates);

        // The application context is kept because the background send, and keepPendingFeedback
        // after it, may run after finish() below has closed the screen.
        final Context context = getActivity().getApplicationContext();
        final ContentFeedbackRequest request = new ContentFeedbackRequest(mPoiId, mGuide.getGuideId(), email, items, context, getLanguage());
        // The thanks toast and finish do not wait for the send; a failed send is kept as
        // PendingPoiFeedback for a later retry.
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                if (!send(request)) {
                    keepPendingFeedback(context, new PendingPoiFeedback(request));
                }
            }
        });
        Toast.makeText(getActivity(), R.string.poi_feedback_thanks, Toast.LENGTH_LONG).show();
        finish();
    }
}
