package com.garsavex.activities.phrasebook;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.garsavex.AppLaunch;
import com.garsavex.R;
import com.garsavex.adapters.RecyclerViewItemPluginAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.view.EmptyListItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A phrase search over a downloaded phrasebook lists the matching phrase under its section and
 * leaves the others out.
 */
@RunWith(RobolectricTestRunner.class)
public class PhraseSearchActivityTest {

    private static final int GUIDE = 4711;

    @After
    public void tearDown() {
        DBHelperFactory.removeHelpers();
    }

    @Test
    public void searchFindsThePhrase() {
        SQLiteDatabase db = DBHelperFactory.getHelper(GUIDE, DatabaseType.PHRASEBOOK).getWritableDatabase();
        entry(db, 1, 1, "Greetings", null);
        entry(db, 2, 2, "Thank you", "Grazie");
        entry(db, 2, 3, "Good night", "Buona notte");
        Guide guide = new Guide();
        guide.setGuideId(GUIDE);
        guide.setLanguage(Language.en);

        PhraseSearchActivity activity = Robolectric.buildActivity(PhraseSearchActivity.class,
                PhraseSearchActivity.newIntent(guide, "", RuntimeEnvironment.getApplication())).setup().get();
        RecyclerViewItemPluginAdapter adapter =
                (RecyclerViewItemPluginAdapter) ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter();
        // Without a query the list shows only the search hint.
        AppLaunch.await(() -> adapter.getItems().contains(new EmptyListItem(activity.getString(R.string.search_phrases_hint))));

        activity.onQueryTextChange("THANK");
        AppLaunch.await(() -> !phrases(adapter).isEmpty());
        assertEquals(1, phrases(adapter).size());
        PhraseItem found = phrases(adapter).get(0);
        assertEquals("Thank you", found.getTranslated());
        assertEquals("Grazie", found.getOriginal());
        assertEquals("Greetings", found.getSectionCommonName());
    }

    private static List<PhraseItem> phrases(RecyclerViewItemPluginAdapter adapter) {
        List<PhraseItem> phrases = new ArrayList<>();
        for (Object item : adapter.getItems()) {
            if (item instanceof PhraseItem) phrases.add((PhraseItem) item);
        }
        return phrases;
    }

    private static void entry(SQLiteDatabase db, int type, int seqOrder, String phrase, String targetPhrase) {
        ContentValues values = new ContentValues();
        values.put("guideId", GUIDE);
        values.put("language", "en");
        values.put("type", type);
        values.put("seqOrder", seqOrder);
        values.put("phrase", phrase);
        values.put("commonName", phrase);
        values.put("phraseNormalized", phrase.toLowerCase());
        values.put("targetPhraseLanguage", "it");
        values.put("targetPhraseLanguageName", "Italian");
        values.put("targetPhrase", targetPhrase);
        values.put("targetPhraseNormalized", targetPhrase == null ? null : targetPhrase.toLowerCase());
        db.insertOrThrow("PhrasebookEntry", null, values);
    }
}
