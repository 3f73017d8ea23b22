/*
 * Shows a hidden panel with a spinner of the signed-in user's trips for one guide and a
 * four-column grid of that trip's days. Tapping a day adds or removes the item from itemProvider
 * in that day. refresh() reads the database on the IO dispatcher, picks the selected trip and
 * splits its mappings into days at separator items. It then posts the spinner and grid update to
 * the main thread. The refreshing and updating flags stop taps while work runs, and choosing a
 * spinner entry replaces placeList and calls refresh() again.
 */
package com.garsavex.activities.tripplanner

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.account.UserAccountManager
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.context.color
import com.garsavex.extensions.android.context.dimensionPx
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.filtering.Predicate
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListDataType
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListToPlaceListItem
import com.garsavex.view.GridSpacingItemDecoration

import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * checkedPredicate decides which mapping in a day counts as the checked one, and itemProvider
 * supplies the item added when no mapping in the tapped day matches.
 */
class TripManagementPanel @JvmOverloads constructor(
        val guide: Guide,
        internal val checkedPredicate: Predicate<PlaceListToPlaceListItem>,
        internal val itemProvider: PlaceListItemProvider,
        parentView: ViewGroup,
        private val onChangeListener: Runnable? = null
) {
    val appContext: Context = parentView.context.applicationContext
    var placeList: PlaceList? = null
    /**
     * Becomes true after the first refresh scan, so the stored last opened trip is restored only
     * once per panel.
     */
    private var initialLoadingDone = false

    private val root = LayoutInflater
            .from(parentView.context)
            .inflate(R.layout.trip_management_panel, parentView, false) as ViewGroup

    /**
     * Each day tap goes to onDayTap, and the accent colour is used until refresh sets the selected
     * trip's colour.
     */
    private val dayPlugin by lazy {
        CheckableTripDayItemPlugin(checkedPredicate, appContext.color(R.color.color_accent)) { day -> onDayTap(day) }
    }

    private val dayAdapter = RecyclerViewItemPluginAdapter(parentView.context, dayPlugin)

    private val tripSpinner: Spinner
    val tripAdapter: ArrayAdapter<PlaceList>
    /**
     * Set when a refresh starts and cleared only after the main-thread view update finishes, so
     * taps stay ignored until the grid shows the new data.
     */
    private var refreshing = false
    var updating = false

    val isShown
        get() = root.visibility == View.VISIBLE

    init {
        // Starts hidden: show and hide switch visibility, and isShown reads it.
        root.visibility = View.GONE
        parentView.addView(root)

        val recyclerView: RecyclerView = root.findViewById<RecyclerView>(R.id.recycler_view)!!

        val layoutManager = GridLayoutManager(parentView.context, 4)
        // The adapter's span lookup is built for the same four columns as the grid and the spacing
        // decoration, so these counts must change together.
        layoutManager.spanSizeLookup = dayAdapter.newSpanSizeLookup(4)
        recyclerView.layoutManager = layoutManager

        recyclerView.itemAnimator = DefaultItemAnimator()
        val spacing = parentView.context.dimensionPx(R.dimen.padding_regular)
        val itemDecoration = GridSpacingItemDecoration(4, spacing, false)
        recyclerView.addItemDecoration(itemDecoration)

        recyclerView.adapter = dayAdapter
        recyclerView.isNestedScrollingEnabled = false

        tripSpinner = root.findViewById<Spinner>(R.id.trip_spinner)!!
        tripAdapter = TripArrayAdapter(tripSpinner)
        // A user choice replaces the current trip and reloads its days; refresh removes this
        // listener while it sets the selection itself.
        tripSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                placeList = tripAdapter.getItem(position)
                refresh()
            }

        }
        tripSpinner.adapter = tripAdapter
        refresh()
    }

    fun show() {
        root.visibility = View.VISIBLE
    }

    fun hide() {
        root.visibility = View.GONE
    }

    private fun onDayTap(day: TripDay) {
        // Taps that arrive while a toggle or refresh is running are dropped, not queued.
        if (updating || refreshing) return

        updateForDay(day)
    }

    /**
     * Toggles the day. If any item in the day matches checkedPredicate, that mapping is removed
     * from the day's separator; otherwise the provider's item is added under it. The listener is
     * then posted to the main thread, but only while the panel is still attached to a parent.
     */
    private fun updateForDay(day: TripDay) = GlobalScope.launch(Dispatchers.IO) {
        updating = true
        val checked = day.items.find { checkedPredicate.apply(it.mapping) }

        if (checked != null) {
            TripPlannerDataHelper.removeMappingFromDay(checked.mapping, day.separator)
        } else {
            TripPlannerDataHelper.addItemToDay(placeList, day.separator, itemProvider.getPlaceListItem())
        }
        updating = false
        refresh()

        if (root.parent != null) {
            onChangeListener?.let { GlobalScope.launch(Dispatchers.Main) { it.run() } }
        }
    }

    fun refresh() = GlobalScope.launch(Dispatchers.IO) {

        // A call made while another refresh runs returns at once, so its request is dropped rather
        // than repeated later.
        if (refreshing) return@launch

        refreshing = true
        val dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)

        val userId = UserAccountManager.getInstance().signedInUserId

        val userTrips = dbHelper.placeListDao.getAllOrdered(guide.guideId, userId)

        val iter = userTrips.iterator()
        val lastOpenedTrip = UserSharedPreferences.get().getLastOpenedTrip(userId)
        while (iter.hasNext()) {
            val placeList: PlaceList = iter.next()
            // The my-pins list is removed here, so it never appears in the spinner and is never
            // selected.
            if (placeList.isMyPinsList()) {
                iter.remove()
                continue
            }
            // The last opened trip is honoured only on the first load; afterwards
            // the current selection (or a spinner choice) wins, so later refreshes do not jump
            // back to it.
            if (!initialLoadingDone && placeList.placeListId == lastOpenedTrip) {
                this@TripManagementPanel.placeList = placeList
                initialLoadingDone = true
            }
        }
        // Set even when the stored trip is not found, so later refreshes keep the current or
        // spinner-chosen trip.
        initialLoadingDone = true

        // Fallback order is the current trip, then the first remaining trip. A new destination
        // list is created only when the user has no other trips.
        placeList = placeList
                ?: if (userTrips.isEmpty()) TripPlannerDataHelper.createMyDestinationList(guide.guideId, userId, guide.name, guide.language, appContext, true) else userTrips.first()

        UserSharedPreferences.get().setLastOpenedTrip(placeList!!.placeListId, userId)

        // Moving the selected trip to the front makes it the first spinner entry; its index is
        // read again when the selection is set.
        userTrips.remove(placeList)
        userTrips.add(0, placeList)

        val plMappings = dbHelper.placeListToPlaceListItemDao.getPlaceListItemMappingsOrdered(placeList)
        val mappingIdMap = HashMap<UUID, PlaceListToPlaceListItem>()

        // Exclusive end index of the places that belong to the separator found next while walking
        // backwards.
        var nextEndIdx = plMappings.size

        val dayToPlaceMap = mutableMapOf<PlaceListToPlaceListItem, List<TripPlace>>()

        val startDate = dbHelper.getPlaceListDataDao().getDateData(placeList, PlaceListDataType.TRIP_START_DATE)

        if (plMappings.isNotEmpty()) {
            val lastIdx = plMappings.size - 1
            // Example with mappings [S1, A, B, S2, C]. Walking back, C is recorded in
            // mappingIdMap. S2 (index 3) gets subList(4, 5) = [C] and nextEndIdx becomes 3. Then A
            // and B are recorded, and S1 (index 0) gets subList(1, 3) = [A, B]. Items before the
            // first separator belong to no day. Unknown-type items still appear in a day's places
            // but are left out of mappingIdMap.
            val iterator = plMappings.listIterator(plMappings.size)
            var idx = lastIdx
            // walk backwards so each separator collects the places following it up to the next separator
            while (iterator.hasPrevious()) {
                val previous = iterator.previous()
                if (previous.placeListItem.isSeparator) {
                    val startIdx = idx + 1
                    val places = if (startIdx < nextEndIdx) {
                        plMappings.subList(startIdx, nextEndIdx).asSequence()
                                .map { TripPlace(it, null, null, false) }.toList()
                    } else listOf()
                    dayToPlaceMap[previous] = places
                    nextEndIdx = idx
                } else if (!previous.placeListItem.isUnknownType) {
                    mappingIdMap[previous.placeListToPlaceListItemId] = previous
                }
                idx--
            }
        }

        val workingList = mutableListOf<TripDay>()

        // mutableMapOf keeps insertion order, which here runs from last day to first, so reversing
        // restores list order. Day numbers start at 1. The date is the start date plus index days,
        // for example index 2 adds 172,800,000 ms, and it stays null when no start date is stored.
        val dayList = dayToPlaceMap.keys.reversed().mapIndexed { index, separator ->
            val dayItems = dayToPlaceMap[separator]!!
            val date = startDate?.time?.let { Date(it + TimeUnit.MILLISECONDS.convert(index.toLong(), TimeUnit.DAYS)) }
            // A home base is found only if its id matches a non-separator mapping in this trip;
            // otherwise it is null.
            var homeBase = separator.placeListItem.getUuidData(PlaceListItemDataType.HOME_BASE_ID)?.let { mappingIdMap[it] }

            TripDay(index + 1, date, separator, homeBase, dayItems, false)
        }


        workingList.addAll(dayList)

        // Views are touched only while the panel is attached; a detached panel just clears the
        // flag so later refreshes can run.
        if (root.parent != null) {
            GlobalScope.launch(Dispatchers.Main) {
                // Keeps the previous colour when no trip is selected.
                dayPlugin.color = placeList?.color ?: dayPlugin.color
                tripAdapter.clear()
                tripAdapter.addAll(userTrips)
                tripAdapter.notifyDataSetChanged()
                // setting selection programatically triggers onItemSelected
                val itemSelectedListener = tripSpinner.onItemSelectedListener
                // Without detaching the listener, this setSelection would set placeList and start
                // another refresh.
                tripSpinner.onItemSelectedListener = null
                tripSpinner.setSelection(userTrips.indexOf(placeList), false)
                tripSpinner.onItemSelectedListener = itemSelectedListener
                dayAdapter.setData(workingList)
                dayAdapter.notifyDataSetChanged()
                refreshing = false
            }
        } else refreshing = false
    }

    /**
     * Uses the same view for the closed spinner and its dropdown rows. Each row shows the trip
     * name in the trip's colour, and the selected entry is set in the medium font.
     */
    private class TripArrayAdapter(val spinner: Spinner) : ArrayAdapter<PlaceList>(spinner.context, R.layout.simple_spinner_item_light) {

        private val robotoMedium: Typeface? = ResourcesCompat.getFont(spinner.context, R.font.roboto_medium)
        private val robotoRegular: Typeface? = ResourcesCompat.getFont(spinner.context, R.font.roboto_regular)
        private val layoutInflater = LayoutInflater.from(context)!!

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            return getView(position, convertView, parent)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = (convertView
                    ?: layoutInflater.inflate(R.layout.trip_management_panel_spinner_item, parent, false)) as TextView
            getItem(position)?.also {
                view.text = it.name
                view.setTextColor(it.color)
            }
            // Because convertView is reused, the typeface is set on every call so a recycled row
            // does not keep the selected style.
            view.typeface = if (spinner.selectedItemPosition == position) robotoMedium else robotoRegular
            return view
        }
    }
}
