/*
 * Shows a searchable list of server-listed phrasebook guides, then downloads and opens the one the
 * user taps. Typing in the action-bar SearchView updates queryText and, through a one-second
 * debouncer, calls refresh. refresh filters the cached guide list on an IO coroutine and posts the
 * rows to the adapter on the main thread. The first posted result calls refreshProductList once,
 * which reloads guides and packages from the server and then calls refresh again; pull-to-refresh
 * takes the same path. Tapping a row creates a CloudGuide record if needed, runs the download, and
 * starts PhrasebookActivity when it succeeds.
 */
package com.garsavex.activities.phrasebook

import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.background.tasks.DownloadPhrasebookTask
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.fragment.dimensionPx
import com.garsavex.extensions.android.fragment.drawable
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.DeveloperOptionsTriggerHelper
import com.garsavex.helpers.FilterHelper
import com.garsavex.helpers.HandlerDebouncer
import com.garsavex.helpers.ViewHelper
import com.garsavex.helpers.lifecycleAwareLazy
import com.garsavex.models.CloudGuide
import com.garsavex.sscdisplay.SscVisualIdentityManager
import com.garsavex.view.EmptyListItem
import com.garsavex.view.EmptyListItemPlugin
import com.garsavex.view.RecyclerViewScrollDetector
import com.garsavex.view.VerticalFullBleedDivider
import com.garsavex.view.VerticalFullBleedDividerPlugin
import java.util.concurrent.TimeUnit
import kotlin.math.sign
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SearchPhrasebooksFragment : AbstractFragment(), SearchView.OnQueryTextListener {

    override val contentViewResourceId = R.layout.fragment_search_phrasebooks
    private lateinit var searchView: SearchView
    /**
     * Holds the latest search text, with null stored as empty. refresh reads it from an IO
     * coroutine to filter the list.
     */
    internal var queryText = ""
    /**
     * Text changes are passed through this debouncer with a one-second interval, so refresh is not
     * started on every keystroke.
     */
    private val searchDebouncer = HandlerDebouncer(1, TimeUnit.SECONDS)

    /**
     * Accumulated vertical scroll in the current direction. It is reset to zero when the direction
     * flips or after the keyboard is hidden.
     */
    private var scrollY = 0f
    /**
     * One tenth of the content area height. For example, an 1800 px area gives 180 px of
     * accumulated negative scroll before the keyboard hides.
     */
    private val scrollKeyboardHideThreshold by lifecycleAwareLazy(lifecycle) {
        ViewHelper.getContentAreaHeight(resources) / 10
    }

    /**
     * Stays true until the first refresh posts its rows, so the server reload in
     * refreshProductList is chained exactly once from refresh.
     */
    internal var firstLoad = true

    /**
     * Renders three row kinds: search items, whose clicks go to onPhrasebookClick, full-bleed
     * dividers, and the empty-list message.
     */
    internal val adapter: RecyclerViewItemPluginAdapter
            by lifecycleAwareLazy(lifecycle) {
                RecyclerViewItemPluginAdapter(activity!!, *arrayOf(
                        PhrasebookSearchItemPlugin { onPhrasebookClick(it) },
                        VerticalFullBleedDividerPlugin(),
                        EmptyListItemPlugin()
                ))
            }

    /**
     * The layout manager is set on first access, which needs the fragment's view to exist. It must
     * therefore not be touched before onViewCreated.
     */
    private val recyclerView: RecyclerView by lifecycleAwareLazy(lifecycle) {
        val v = view?.findViewById<RecyclerView>(R.id.recycler_view)!!
        v.layoutManager = LinearLayoutManager(activity)
        return@lifecycleAwareLazy v
    }
    internal val swipeRefreshLayout: SwipeRefreshLayout by lifecycleAwareLazy(lifecycle) {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!
    }
    private val devOptsHelper: DeveloperOptionsTriggerHelper by lifecycleAwareLazy(lifecycle) {
        DeveloperOptionsTriggerHelper(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the search view is never set up.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scroll deltas are forwarded to onScroll, which hides the soft keyboard after enough
        // scrolling in one direction.
        recyclerView.addOnScrollListener(RecyclerViewScrollDetector(
                RecyclerViewScrollDetector.RecyclerViewScrollListener { v, deltaY, totalY -> onScroll(v, deltaY, totalY) }))
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(activity!!, R.color.color_accent))
        swipeRefreshLayout.setOnRefreshListener { refreshProductList() }

        // The safe calls skip either background change when the activity has no view with that id.
        activity!!.findViewById<View>(R.id.MainActivity_MainContainer)
                ?.setBackgroundResource(R.color.material_background_light)
        activity!!.findViewById<View>(R.id.pager)
                ?.background = drawable(R.drawable.empty)
        recyclerView.adapter = adapter

        // Show the refresh indicator just below the app bar
        val appBarHeight = dimensionPx(R.dimen.app_bar_height)
        // The indicator starts hidden behind the app bar and comes to rest 36 dp below it. For
        // example, a 168 px app bar and a 120 px circle give a start of 48 px, and at density 3
        // the end is 168 + 108 = 276 px.
        val top = appBarHeight - swipeRefreshLayout.progressCircleDiameter
        val bottom = (appBarHeight + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics)).toInt()
        swipeRefreshLayout.setProgressViewOffset(false, top, bottom)
        // The indicator keeps spinning until the first refresh posts its rows.
        swipeRefreshLayout.isRefreshing = true

        // The first pass shows the cached list right away. Its completion then triggers the
        // network reload.
        refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.fragment_search_phrasebooks, menu)

        val menuItem = menu.findItem(R.id.action_search)
        searchView = menuItem.actionView as SearchView
        searchView.isSubmitButtonEnabled = false
        // The field opens expanded and is focused at once instead of showing only a search icon.
        searchView.isIconified = false
        searchView.imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        searchView.queryHint = getString(R.string.phrasebook_search_phrasebooks_hint)
        searchView.onActionViewExpanded()
        searchView.setOnQueryTextListener(this)
        // The lookup can return null, so the left margin of the edit frame is cleared only when
        // the frame is found.
        val layout = searchView.findViewById<LinearLayout>(R.id.search_edit_frame)
        if (layout != null) {
            val layoutParams = layout.layoutParams as LinearLayout.LayoutParams
            layoutParams.leftMargin = 0
        }
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Submitting only clears focus to dismiss the keyboard. Searching is driven entirely by
        // text changes.
        searchView.clearFocus()
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        queryText = newText ?: ""
        // The runnable fires later, so it first checks that the view still exists and the fragment
        // is attached. The raw text also goes to the developer-options keyword check.
        searchDebouncer.debounce(Runnable {
            if (!isViewDestroyed && isAdded) {
                devOptsHelper.enableOptionsIfKeywordValid(newText)
                refresh()
            }
        })
        return true
    }

    private fun onScroll(recyclerView: RecyclerView, deltaY: Float, totalY: Float) {
        // Reset the accumulated scroll when the scroll direction changes
        if (deltaY != 0f && sign(scrollY) != sign(deltaY)) {
            scrollY = 0f
        }
        scrollY += deltaY
        // After the keyboard is hidden the total is zeroed, so another full threshold of scrolling
        // is needed to trigger it again.
        if (scrollY < -scrollKeyboardHideThreshold) {
            hideSoftTouchKeyboard(searchView)
            scrollY = 0f
        }
    }

    /**
     * Runs in GlobalScope, which is not tied to the fragment's lifecycle. That is why
     * isViewDestroyed is checked before work, before posting, and inside the main-thread block.
     */
    private fun refresh() = GlobalScope.launch(Dispatchers.IO) {
        if (isViewDestroyed) return@launch
        val context = applicationContext!!

        val transientGuideList = ArrayList<Any>()

        var firstItem = true
        // A divider goes before every item except the first, so n matching guides produce 2n − 1
        // rows.
        for (guide in FilterHelper.filterList(GuideManager.getInstance()
                .getCachedServerListedGuides(language), queryText)) {
            if (!firstItem) {
                transientGuideList.add(VerticalFullBleedDivider())
            } else {
                firstItem = false
            }

            transientGuideList.add(PhrasebookSearchItem(guide.name, guide.locationId, guide.countryCode))
        }

        // When no guide matches, the list holds a single EmptyListItem with the default message.
        if (transientGuideList.isEmpty()) {
            transientGuideList.add(EmptyListItem(context.getString(R.string.results_empty_default_message)))
        }

        if (isViewDestroyed) return@launch
        // The adapter and the refresh indicator are changed only on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            if (isViewDestroyed) return@launch
            swipeRefreshLayout.isRefreshing = false
            adapter.setData(transientGuideList)
            adapter.notifyDataSetChanged()

            if (firstLoad) {
                firstLoad = false
                refreshProductList()
            }
        }
    }

    /**
     * This sets isRefreshing directly, so it must be called on the main thread. Both of its
     * callers here run there.
     */
    internal fun refreshProductList() {
        swipeRefreshLayout.isRefreshing = true
        GlobalScope.launch(Dispatchers.IO) {
            val guideManager = GuideManager.getInstance()
            val uaManager = UserAccountManager.getInstance()
            val userId = uaManager.signedInUserId
            // Guides are refreshed before packages, one after the other, and then refresh rebuilds
            // the list from the updated cache.
            guideManager.refreshServerListedGuides(userId, language)
            guideManager.refreshServerListedPackages(userId, language)

            refresh()
        }
    }

    internal fun onPhrasebookClick(item: PhrasebookSearchItem) {
        // Get guide to open from list of all locally-known guides, and verify
        // that we can open it
        val applicationContext = activity!!.applicationContext
        val guideManager = GuideManager.getInstance()
        // The row's locationId is the key into the locally known guide list.
        val dataModel = guideManager.currentGuideList.getGuideDataModel(item.locationId)
        // A network check is needed only when no phrasebook has been downloaded yet. If the check
        // returns false, the click is dropped before the waiting dialog opens.
        if (dataModel.lastDownloadedPhrasebook == null &&
                !isInternetConnectionAvailable(applicationContext.getString(R.string.common_network_error))) {
            return
        }

        // Process download
        showWaitingDialog()
        val uaManager = UserAccountManager.getInstance()
        val userId = uaManager.signedInUserId
        GlobalScope.launch(Dispatchers.IO) {
            val transientGuide = dataModel.transientGuide
            val helper = DBHelperFactory.getHelper(DatabaseType.CORE)

            // Create CloudGuide record if none exists
            val cloudGuides = helper.cloudGuideDao
            val existingCloudGuide = cloudGuides.getForGuideAndUser(transientGuide.guideId, userId)
            // A CloudGuide is created at most once per guide and user. Its key is computed last
            // because calculateGuideKey receives the record after its fields are set.
            if (existingCloudGuide == null) {
                // Create CloudGuide object for new guide
                val cloudGuide = CloudGuide().also { cg ->
                    cg.guideId = transientGuide.guideId
                    cg.locationTypeLabel = transientGuide.locationTypeLabel
                    cg.fallbackName = transientGuide.commonName
                    cg.setIsValue(false)
                    cg.key = guideManager.calculateGuideKey(cg)
                }
                cloudGuides.create(cloudGuide)
            }

            // Update download status and guide list
            guideManager.updateGuideDownloaded(
                    transientGuide.guideId, userId, language,
                    transientGuide.name, transientGuide.productType
            )
            guideManager.updateGuideList(userId, language)

            // Perform download
            DownloadPhrasebookTask(transientGuide, applicationContext).run()

            // Check success
            val updatedDataModel = guideManager.currentGuideList.getGuideDataModel(transientGuide.guideId)
            val success = updatedDataModel.lastDownloadedPhrasebook != null

            // If the view is gone, nothing is posted, so the waiting dialog is not dismissed here.
            if (!isViewDestroyed) {
                GlobalScope.launch(Dispatchers.Main) {
                    if (isViewDestroyed) return@launch
                    dismissWaitingDialog()

                    if (!success) {
                        showGenericErrorToast()
                        return@launch
                    }

                    // Get name of saved user guide being opened in phrasebook viewer
                    val fullGuideName = transientGuide.name
                    val userGuideTitle = when {
                        fullGuideName.contains(",") -> fullGuideName.split("-").firstOrNull()?.trim() ?: ""
                        else -> transientGuide.name
                    }

                    // Get guide visual identity info for display in phrasebook activity
                    val identityManager = SscVisualIdentityManager.getInstance()
                    // The name of the looked-up identity is passed as the header text to
                    // PhrasebookActivity.
                    val identity = identityManager.getIdentity(
                            1000000031, 0, transientGuide.guideId)

                    // Open phrasebook in new activity (with correct user guide header)
                    val intent = PhrasebookActivity.newIntent(
                            userGuideTitle, transientGuide, identity.name, applicationContext
                    )
                    startActivity(intent)
                }
            }
        }
    }

}
