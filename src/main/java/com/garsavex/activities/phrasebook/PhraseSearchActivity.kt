/*
 * Runs a live phrase search over one guide's phrasebook. The guide and start language arrive as
 * intent extras. Every query change stores the text and reruns refresh on an IO coroutine, and the
 * results are drawn by a plugin adapter that mixes phrase rows, headers, dividers, an empty row
 * and two upsell rows. The phrasebook deal is looked up in the background before the first
 * refresh. loadContainerUpsellGuidesAsync adds the container upsell row and, when a deal exists,
 * asks billing for the package price to build the upgrade row.
 */
package com.garsavex.activities.phrasebook

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.billing.BillingProvider
import com.garsavex.billing.InAppPurchaseInformation
import com.garsavex.billing.SimpleBillingListener
import com.garsavex.models.Guide
import com.garsavex.models.PhrasebookEntry
import com.garsavex.view.EmptyListItemPlugin
import com.garsavex.view.RecyclerViewScrollDetector
import com.garsavex.view.SectionHeaderPlugin
import com.garsavex.view.VerticalFullBleedDividerPlugin
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Searches the phrases of one phrasebook, in one target language or (with a blank start
 * language) in all of them.
 */
class PhraseSearchActivity : PhrasebookScreenActivity(), SearchView.OnQueryTextListener {

    internal lateinit var guide: Guide
    /**
     * Blank means no language was passed, and the search then spans every target language.
     */
    internal var startLanguage = ""
    /**
     * Kept here so the search box can be refilled whenever the options menu is rebuilt.
     */
    internal var queryText = ""
    internal var phrases: List<PhrasebookEntry> = emptyList()
    internal var packageProductId = ""
    override val billingProvider: BillingProvider by lazy { BillingProviderLookup() }
    internal var upgradeItem: UnlimitedPhrasebookUpgradeItem? = null
    internal var containerUpsellItem: PhrasebookContainerUpsellItem? = null

    /**
     * True only once a deal has been found for the phrasebook language; a null deal means nothing
     * is offered.
     */
    internal val phrasebookPurchaseEnabled: Boolean
        get() = deal != null
    internal val isPhrasebookUnlimitedPurchased: Boolean
        get() = phrasebookUnlimitedPurchased()

    /**
     * Created lazily because ContextCompat.getColor needs the activity's resources, which are
     * ready only once onCreate runs; each click plugin is given this activity.
     */
    internal val adapter by lazy {
        RecyclerViewItemPluginAdapter(this,
                PhraseItemPlugin(PhraseClickFunction(this)),
                SectionHeaderPlugin(ContextCompat.getColor(this, R.color.color_accent), 0),
                VerticalFullBleedDividerPlugin(),
                EmptyListItemPlugin(),
                UnlimitedPhrasebookUpgradeItemPlugin(UpgradeClickFunction(this)),
                PhrasebookContainerUpsellItemPlugin(GuideClickFunction(this)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phrase_search)
        // The cast fails if the extra is missing, so the activity has to be started through
        // newIntent.
        guide = intent.getSerializableExtra(EXTRA_GUIDE) as Guide
        startLanguage = intent.getStringExtra(PhrasebookActivity.EXTRA_START_LANGUAGE) ?: ""
        setSupportActionBar(findViewById<Toolbar>(R.id.garsavex_AppBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<RecyclerView>(R.id.recycler_view).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
            // Scrolling the results hides the keyboard, so the list can be read in full.
            it.addOnScrollListener(RecyclerViewScrollDetector(PhraseSearchActivityScrollListener { _, _, _ ->
                hideSoftTouchKeyboard(window.decorView)
            }))
        }
        // The deal is set before refresh(true), so the first refresh already knows whether
        // anything is for sale.
        GlobalScope.launch(Dispatchers.IO) {
            deal = phrasebookDeal(language)
            refresh(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_phrase_search, menu)
        val searchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView.queryHint = getString(R.string.search_phrases_hint)
        // Refills the last typed text without submitting it, and the expanded view lets typing
        // start a search at once.
        searchView.setQuery(queryText, false)
        searchView.isIconified = false
        searchView.setOnQueryTextListener(this)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        hideSoftTouchKeyboard(window.decorView)
        // Returning true marks the submit as handled, so SearchView skips its default search
        // action; results already follow each keystroke.
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Stored before the launch so the background refresh reads the new text; a null text
        // clears the search.
        queryText = newText ?: ""
        GlobalScope.launch(Dispatchers.IO) { refresh(false) }
        return true
    }

    /**
     * On the first load, finds the container upsell row and the package's price, each followed by
     * a refresh.
     */
    internal fun loadContainerUpsellGuidesAsync() = GlobalScope.launch(Dispatchers.IO) {
        containerUpsellItem = newContainerUpsellItem(guide, language)
        // Refreshes only when an upsell row was found, since otherwise nothing visible changed.
        if (containerUpsellItem != null) refresh(false)
        deal?.let {
            // Saved before billing starts so the asynchronous callback can match the retrieved
            // information to this product.
            packageProductId = it.inAppProductId
            billingProvider.init(this@PhraseSearchActivity, object : SimpleBillingListener(this@PhraseSearchActivity) {
                override fun onInAppInformationRetrieved(inAppPurchaseInformation: List<InAppPurchaseInformation>?) {
                    upgradeItem = newUpgradeItem(inAppPurchaseInformation, packageProductId)
                    // The billing callback hands the refresh to an IO coroutine, like every other
                    // refresh call here.
                    GlobalScope.launch(Dispatchers.IO) { refresh(false) }
                }
            })
            verifyHasValidCoupon(it)
        }
    }

    override fun showUpsell(guide: Guide) = showGuideUpsell(guide)

    companion object {
        private const val EXTRA_GUIDE = "PhraseSearchActivity.guide"

        @JvmStatic
        fun newIntent(guide: Guide, startLanguage: String, context: Context): Intent =
                Intent(context, PhraseSearchActivity::class.java)
                        .putExtra(EXTRA_GUIDE, guide as Serializable)
                        .putExtra(PhrasebookActivity.EXTRA_START_LANGUAGE, startLanguage)
    }
}
