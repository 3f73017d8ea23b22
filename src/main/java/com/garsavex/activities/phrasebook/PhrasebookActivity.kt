/*
 * Loads a downloaded phrasebook off the main thread, gathers its distinct target languages into a
 * spinner, and splits the entries into one tab per section header for the chosen language. Loading
 * reads the entries, the phrasebook deal and the container upsell row on an IO coroutine, then
 * switches to the main thread to set up the spinner and the first pages. When a deal exists,
 * billing is started, and its price information rebuilds the pages with an upgrade row. showPages
 * alone turns entries, lock state and the two upsell rows into pager data, and it must run on the
 * main thread because it touches views.
 */
package com.garsavex.activities.phrasebook

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.garsavex.R
import com.garsavex.billing.BillingProvider
import com.garsavex.billing.InAppPurchaseInformation
import com.garsavex.billing.SimpleBillingListener
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.StorageManager
import com.garsavex.models.Guide
import com.garsavex.models.PhrasebookEntry
import com.garsavex.models.PhrasebookEntryType
import com.garsavex.view.SlidingTabLayout
import java.io.File
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Shows a downloaded phrasebook, one page per section, for the target language picked in the
 * spinner. Sections outside [FREE_SECTION_INDEXES] stay locked until the unlimited phrasebook
 * package is bought.
 */
class PhrasebookActivity : PhrasebookScreenActivity() {

    internal lateinit var guide: Guide
    internal var packageProductId = ""
    override val billingProvider: BillingProvider by lazy { BillingProviderFactory() }

    /**
     * Headers are included, and showPages relies on the stored order to tell which section each
     * phrase belongs to.
     */
    private var entries: List<PhrasebookEntry> = emptyList()
    /**
     * Target language picked in the spinner; blank shows the phrases of every language.
     */
    private var startLanguage = ""
    /**
     * True when a deal exists and the unlimited package is not yet bought; it is set once, during
     * load.
     */
    private var purchaseRequired = false
    private var upgradeItem: UnlimitedPhrasebookUpgradeItem? = null
    private var containerUpsellItem: PhrasebookContainerUpsellItem? = null
    private val pagerAdapter by lazy {
        PhrasebookPagerAdapter(this, PhraseClickHandler(this), UpgradeClickHandler(this), GuideClickHandler(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phrasebook)
        guide = intent.getSerializableExtra(EXTRA_GUIDE) as Guide
        setSupportActionBar(findViewById<Toolbar>(R.id.garsavex_AppBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = intent.getStringExtra(EXTRA_TITLE)
        setSubtitle(intent.getStringExtra(EXTRA_IDENTITY_NAME))

        GlobalScope.launch(Dispatchers.IO) { load() }
    }

    private suspend fun load() {
        entries = DBHelperFactory.getHelper(guide.guideId, DatabaseType.PHRASEBOOK).phrasebookEntryDao.getAscending(guide.language)
        // Headers carry no target language, so only phrases count and null names are dropped; the
        // comparator gets the start language from the intent, blank if none.
        val languages = entries.filter { it.getTypeEnum() != PhrasebookEntryType.HEADER }
                .mapNotNull { it.targetPhraseLanguageName }.distinct()
                .sortedWith(LanguageComparator(intent.getStringExtra(EXTRA_START_LANGUAGE) ?: ""))
        deal = phrasebookDeal(language)
        // Example: a deal exists and the package is unbought, so this is true and every section
        // but the first is locked.
        purchaseRequired = deal != null && !phrasebookUnlimitedPurchased()
        containerUpsellItem = newContainerUpsellItem(guide, language)
        GlobalScope.launch(Dispatchers.Main) {
            // The IO work can finish after the screen has closed, and touching views then would
            // fail, so it stops here.
            if (isFinishing || supportFragmentManager.isDestroyed) return@launch
            val spinner = findViewById<Spinner>(R.id.language_spinner)
            // With one language or none there is nothing to choose, so the spinner is hidden.
            spinner.visibility = if (languages.size > 1) View.VISIBLE else View.GONE
            spinner.adapter = PhrasebookLanguageSpinnerAdapter(this@PhrasebookActivity, languages.toTypedArray())
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    startLanguage = languages[position]
                    showPages()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            // No languages leaves this blank, so showPages keeps every non-header entry, whose
            // language names are then all null.
            startLanguage = languages.firstOrNull() ?: ""
            showPages()
        }
        deal?.let {
            packageProductId = it.inAppProductId
            billingProvider.init(this, object : SimpleBillingListener(this) {
                override fun onInAppInformationRetrieved(inAppPurchaseInformation: List<InAppPurchaseInformation>?) {
                    upgradeItem = newUpgradeItem(inAppPurchaseInformation, packageProductId)
                    // Billing may answer off the main thread, while showPages changes views, so
                    // the call is posted to the UI thread.
                    runOnUiThread { showPages() }
                }
            })
            doHasValid(it)
        }
    }

    /**
     * One page per section of the chosen target language; a section's phrases are locked unless
     * it is free or the package is bought.
     */
    private fun showPages() {
        if (isFinishing || supportFragmentManager.isDestroyed) return
        val filesDir = StorageManager.getInstance().phrasebookFilesDir
        val pages = LinkedHashMap<String, MutableList<Any>>()
        var header: PhrasebookEntry? = null
        // Starts at -1 so the first header becomes section 0; phrases before any header keep -1
        // and land on a page keyed by the blank string.
        var sectionIndex = -1
        for (entry in entries) {
            if (entry.getTypeEnum() == PhrasebookEntryType.HEADER) {
                header = entry
                sectionIndex++
                continue
            }
            if (startLanguage.isNotEmpty() && entry.targetPhraseLanguageName != startLanguage) continue
            // Example: with purchaseRequired true, a phrase under the second header has index 1,
            // which is not in FREE_SECTION_INDEXES, so it is locked. Under the first header it
            // stays open. The index counts every header, even those whose page stays empty for
            // this language.
            val locked = purchaseRequired && !FREE_SECTION_INDEXES.contains(sectionIndex)
            // LinkedHashMap keeps headers in order; a section gets a page only when it has a
            // phrase in the chosen language, and two headers with the same text share one page.
            val page = pages.getOrPut(header?.phrase ?: "") { ArrayList() }
            // The upgrade row goes first on a locked page, once, because the page is still empty;
            // it appears only after billing has supplied it.
            if (page.isEmpty() && locked) upgradeItem?.let { page.add(it) }
            val fileName = entry.fileName
            // A missing file name gives an empty path; otherwise the path points into the
            // phrasebook files directory.
            page.add(PhraseItem(entry.phrase ?: "", entry.targetPhrase ?: "",
                    if (fileName.isNullOrEmpty()) "" else File(filesDir, fileName).absolutePath,
                    header?.commonName ?: "", locked))
        }
        // The same upsell row instance is appended at the end of every page.
        containerUpsellItem?.let { item -> pages.values.forEach { it.add(item) } }

        // A changed page count rebuilds the pages; otherwise the live pages are refreshed in place.
        val pager = findViewById<ViewPager>(R.id.pager)
        // The pager gets its adapter only in this method, so the first call always attaches it and
        // sets up the tabs.
        if (pagerAdapter.count != pages.size) pager.adapter = null
        // The data is set before the adapter is attached, so the pager and tabs read the new
        // pages.
        pagerAdapter.setData(ArrayList<Map.Entry<String, List<Any>>>(pages.entries))
        if (pager.adapter == null) {
            pager.adapter = pagerAdapter
            findViewById<SlidingTabLayout>(R.id.tabs).setViewPager(pager)
        } else {
            pagerAdapter.notifyRecyclerViewsDataSetChanged()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_phrasebook, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_search) {
            // The search opens on the language chosen here, or across all languages when it is
            // blank.
            startActivity(PhraseSearchActivity.newIntent(guide, startLanguage, this))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun showUpsell(guide: Guide) = onGuideClickUpsell(guide)

    companion object {
        private const val EXTRA_TITLE = "PhrasebookActivity.title"
        private const val EXTRA_GUIDE = "PhrasebookActivity.guide"
        private const val EXTRA_IDENTITY_NAME = "PhrasebookActivity.identityName"
        // Internal because PhraseSearchActivity reads its start language through this same key.
        internal const val EXTRA_START_LANGUAGE = "PhrasebookActivity.startLanguage"

        /**
         * Indexes of the sections open without the unlimited phrasebook package.
         */
        @JvmField
        val FREE_SECTION_INDEXES = setOf(0)

        // The identity name may be null; onCreate passes it on as the subtitle unchanged.
        @JvmStatic
        fun newIntent(userGuideTitle: String, guide: Guide, identityName: String?, context: Context): Intent =
                Intent(context, PhrasebookActivity::class.java)
                        .putExtra(EXTRA_TITLE, userGuideTitle)
                        .putExtra(EXTRA_GUIDE, guide as Serializable)
                        .putExtra(EXTRA_IDENTITY_NAME, identityName)
    }
}
