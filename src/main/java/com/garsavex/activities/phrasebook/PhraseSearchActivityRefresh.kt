package com.garsavex.activities.phrasebook

import com.garsavex.R
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.StorageManager
import com.garsavex.helpers.StringUtils
import com.garsavex.models.PhrasebookEntry
import com.garsavex.models.PhrasebookEntryType
import com.garsavex.view.EmptyListItem
import com.garsavex.view.SectionHeader
import com.garsavex.view.VerticalFullBleedDivider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal fun PhraseSearchActivity.refresh(firstLoad: Boolean) {

    if (supportFragmentManager.isDestroyed || isFinishing) {
        // Activity has already been destroyed and its resources released.
        return
    }

    val applicationContext = this.applicationContext ?: throw NullPointerException()

    // Whether we should hide premium sections.
    val isPhrasebookUnlimitedPurchased = isPhrasebookUnlimitedPurchased

    // Open up database and get list of items.
    val helper = DBHelperFactory.getHelper(guide.guideId, DatabaseType.PHRASEBOOK)
    val phrasebookEntryDao = helper.getPhrasebookEntryDao()

    // The loaded list is kept and reused on later refreshes; the database is read only while the
    // list is empty.
    phrases =
        if (phrases.isNotEmpty()) {
            phrases
        } else {
            if (this.startLanguage.isBlank()) {
                phrasebookEntryDao.getAscending(guide.language)
            } else {
                phrasebookEntryDao.getAscending(guide.language, startLanguage)
            }
        }

    // Setup list using new items.
    val listItems = ArrayList<VisitableWrapperViewModel>()

    if (this.queryText.isBlank()) {

        // Show the base (prompt) layout.
        val emptyString = applicationContext.getString(R.string.search_phrases_hint)
        listItems.add(EmptyListItem(emptyString))
    } else {

        // Show the results layout.
        var headerEntry: PhrasebookEntry? = null // the header of the section currently being walked.
        var resultsVisible = false
        // Starts at -1 so the first header brings it to 0; entries before any header stay in
        // section -1 and have no header text.
        var sectionIndex = -1
        var itemIndex = -1
        val phrasebookFilesDir = StorageManager.getInstance().phrasebookFilesDir
        // The query is transliterated and lowercased so it can be compared against the stored
        // normalized fields.
        val normalizedSearchText = StringUtils.transliterate(this.queryText).toLowerCase()

        for (phrase in this.phrases) {

            if (phrase.getTypeEnum() == PhrasebookEntryType.HEADER) {

                // A header matching the query makes every entry under it visible, up to the next
                // header.
                val phraseContainsSearch = (phrase.phraseNormalized ?: "").contains(normalizedSearchText)
                val headerMatchesSearch = phraseContainsSearch
                        || (phrase.targetPhraseNormalized ?: "").contains(normalizedSearchText)
                resultsVisible = headerMatchesSearch

                sectionIndex++
                headerEntry = phrase
                itemIndex = -1
            } else {

                // A normal phrase should be visible if there is an active search term AND it matches that term OR if its header is visible.

                if (!resultsVisible) {
                    // Only a header's normalized fields are null-checked; a null phraseNormalized
                    // or targetPhraseNormalized on a normal entry throws here.
                    val phraseMatchesSearch = phrase.phraseNormalized!!.contains(normalizedSearchText)
                            || phrase.targetPhraseNormalized!!.contains(normalizedSearchText)

                    if (!phraseMatchesSearch) {
                        // Continue the for loop if the results aren't visible.
                        continue
                    }
                }

                itemIndex++

                // Phrase

                listItems.add(VerticalFullBleedDivider())

                // The section header is added only before the first visible entry of a section, so
                // sections with no matches get no header.
                if (itemIndex == 0) {
                    val headerText = headerEntry?.phrase ?: ""
                    listItems.add(SectionHeader(headerText))
                }

                val phraseBody = if (phrase.phrase == null) "" else phrase.phrase
                val targetPhraseBody = if (phrase.targetPhrase == null) "" else phrase.targetPhrase
                val fileName = phrase.fileName
                val filePath = if (fileName.isNullOrEmpty()) "" else File(phrasebookFilesDir, fileName!!).absolutePath
                val headerTitle = headerEntry?.commonName ?: ""
                // Premium status is decided by section position, so it depends on the order in
                // which entries were loaded.
                val phraseIsPremium = this.phrasebookPurchaseEnabled
                        && !PhrasebookActivity.FREE_SECTION_INDEXES.contains(sectionIndex)
                        && !isPhrasebookUnlimitedPurchased
                var phraseItem = PhraseItem(
                        phraseBody!!,
                        targetPhraseBody!!,
                        filePath,
                        headerTitle,
                        phraseIsPremium
                )

                listItems.add(phraseItem)
            }
        }

        // This can only be empty when no entry matched, since every match adds at least a divider
        // and an item.
        if (listItems.isEmpty()) {

            // There are no results to show.
            val emptyString = applicationContext.getString(R.string.results_empty_default_message)
            listItems.add(EmptyListItem(emptyString))
        } else {

            // There were some results.

            if (!isPhrasebookUnlimitedPurchased
                    && this.phrasebookPurchaseEnabled
                    && upgradeItem != null) {
                // Add the upsell to the top of the list.
                listItems.add(0, upgradeItem!!)
                // Inserted at index 0 after the upsell item, so the divider ends up above it.
                listItems.add(0, VerticalFullBleedDivider())
            }

            if (containerUpsellItem != null) {
                listItems.add(containerUpsellItem!!)
            }
        }

    }

    // Go back to the UI thread and update the list.
    GlobalScope.launch(Dispatchers.Main) {
        // The list is built on the calling thread; only the hand-off to the adapter runs on the
        // main thread.
        this@refresh.applyRefreshedItems(listItems, firstLoad)
    }
}
