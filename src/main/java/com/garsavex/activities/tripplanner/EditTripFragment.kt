/*
 * Shows a form for creating a new trip or editing an existing one, covering the name, a color from
 * a fixed palette and an optional start date. onCreate reads arguments or saved state.
 * onViewCreated fills the form, then loads the day count and the stored start date on an IO
 * coroutine and applies them on the main thread. Clicks, the date picker and the text watcher
 * update the fields and set hasChanges, which makes a back press ask before discarding.
 * saveChanges either writes the edited list and its start-date record or creates a new list, then
 * finishes on the main thread if the view still exists.
 */
package com.garsavex.activities.tripplanner

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.garsavex.R
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.StaticScreenView
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.fragment.color
import com.garsavex.extensions.android.view.post
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.lifecycleAwareLazy
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListData
import com.garsavex.models.PlaceListDataType
import com.garsavex.models.PlaceListType
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implements TextWatcher so that any edit of the name input marks the form as changed. Clicks on
 * swatches, date rows and the dialog arrive through the two onClick overrides.
 */
class EditTripFragment : AbstractFragment(), TextWatcher {

    /**
     * Null means a new trip is being created; otherwise this list is edited in place and written
     * back on save. It decides the title, the analytics screen and which branch saveChanges takes.
     */
    internal var placeList: PlaceList? = null
    private var guide: Guide? = null
    private var userId: Long = 0
    /**
     * Name used when the input is left empty; it must be non-empty when no placeList is passed.
     */
    private var fallbackName = ""
    /**
     * Name restored from saved state; when non-empty it takes priority over the list name when
     * filling the input.
     */
    private var tripName = ""

    /** A *copy* of the start date when we entered the Fragment!
     * When we actually write to the entities in DB, we access it directly. */
    private var originalStartDate: Date? = null

    /**
     * Start date currently shown; updateDates overwrites it, including with null when the switch
     * is off.
     */
    private var startDate: Date? = null

    /** The end date, derived from the start date and the day count. */
    private var endDate: Date? = null
    /**
     * Set only by the date picker, so the start-date analytics event is sent only when the user
     * picked a date.
     */
    private var startDateChangedByUser: Boolean = false
    private var tripColor: Int = 0
    /**
     * Drives the discard prompt in onBackPressed and survives recreation through saved state.
     */
    private var hasChanges: Boolean = false

    /**
     * One ImageView per palette color, in the same order as allTripColors, so a list index is also
     * a color index.
     */
    private var swatches: MutableList<ImageView> = ArrayList()
    /**
     * -1 means the trip color is not in the palette; saveChanges then leaves the list color
     * unchanged.
     */
    private var currentSelectedColorIndex = -1
    /**
     * Shared scratch calendar used both by the date picker and by the analytics month lookup.
     */
    private val calendar = GregorianCalendar.getInstance()!!

    private val myPinsName: String  by lifecycleAwareLazy(lifecycle) {
        getString(R.string.trip_planner_my_pins_name)
    }

    override val contentViewResourceId = R.layout.fragment_edit_trip

    /**
     * Each of these views is looked up from the current view with a non-null assertion, so it may
     * only be read after the view exists.
     */
    private val tripNameInput by lifecycleAwareLazy(lifecycle) {
        view?.findViewById<EditText>(R.id.edit_trip_fragment_input_trip_name)!!
    }
    private val startDateValue by lifecycleAwareLazy(lifecycle) {
        view?.findViewById<TextView>(R.id.edit_trip_fragment_start_date_value)!!
    }
    private val endDateValue by lifecycleAwareLazy(lifecycle) {
        view?.findViewById<TextView>(R.id.edit_trip_fragment_end_date_value)!!
    }
    private val datesDescription by lifecycleAwareLazy(lifecycle) {
        view?.findViewById<TextView>(R.id.trip_planner_dates_description)!!
    }
    private val datesKnownContainer by lifecycleAwareLazy(lifecycle) {
        view?.findViewById<View>(R.id.dates_known_container)!!
    }
    private val startDateContainer by lifecycleAwareLazy(lifecycle) {
        view?.findViewById<View>(R.id.edit_trip_fragment_container_start_date)!!
    }
    private val endDateContainer by lifecycleAwareLazy(lifecycle) {
        view?.findViewById<View>(R.id.edit_trip_fragment_container_end_date)!!
    }
    internal val datesKnownSwitch by lifecycleAwareLazy(lifecycle) {
        view?.findViewById<SwitchCompat>(R.id.dates_known_switch)!!
    }
    /**
     * Number of trip days; the end date is the start plus dayCount minus one days, and values
     * below 1 are raised to 1 after loading.
     */
    private var dayCount = 1

    /**
     * @return the start date if the user has `datesKnown`; null if not.
     */
    internal val validStartDate: Date?
        get() = if (!datesKnownSwitch.isChecked) {
            // With the switch on, falls back from the edited date to the stored one and then to
            // now, so turning the switch on always yields a date.
            null
        } else startDate ?: originalStartDate ?: Date()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ORIGINAL_START_DATE)) {
            savedInstanceState.get(KEY_ORIGINAL_START_DATE) as Date?
        } else if (arguments != null) {
            arguments?.get(KEY_ORIGINAL_START_DATE) as Date?
        }

        // Must run before the title and primaryColor lines, which read the placeList and tripColor
        // set here.
        parseArguments(savedInstanceState)

        // Set title.
        if (placeList != null) {
            setTitle(R.string.edit_trip_fragment_title_edit_trip)
        } else {
            setTitle(R.string.edit_trip_fragment_title_new_trip)
        }

        // Tints the screen with the trip color from the start.
        primaryColor = tripColor


        setHasOptionsMenu(true)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set close icon.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)

        (endDateContainer.findViewById<View>(R.id.calendar_icon_end_date)!! as ImageView).setColorFilter(color(R.color.medium_grey),
                PorterDuff.Mode.SRC_IN)

        configureSwatches(view)

        datesKnownContainer.setOnClickListener(this)
        updateSwatches()

        // Finally populate the UI.
        val tripName = if (tripName.isNotEmpty()) tripName else placeList?.name ?: fallbackName
        // The text is set before the watcher is added a few lines below, so filling the form does
        // not set hasChanges.
        tripNameInput.setText(tripName)

        // indexOf returns -1 when the color is not in the palette, which leaves every swatch
        // unselected.
        currentSelectedColorIndex = EditTripFragment.allTripColors.indexOf(tripColor)
        updateSwatches()

        tripNameInput.addTextChangedListener(this)
        tripNameInput.post { // Put cursor at end of string.
            tripNameInput.setSelection(tripNameInput.text.length)
        }

        this.view?.findViewById<View>(R.id.edit_trip_fragment_container_start_date)!!
                .setOnClickListener(this)
        this.view?.findViewById<View>(R.id.edit_trip_fragment_container_end_date)!!
                .setOnClickListener(this)

        // Do some data prepping on a IO thread.
        GlobalScope.launch(Dispatchers.IO) {
            if (placeList != null) {
                dayCount = TripPlannerDataHelper.getPlaceListDayCount(placeList)
                originalStartDate = DBHelperFactory.getHelper(DatabaseType.CORE).placeListDataDao
                        .getDateData(placeList, PlaceListDataType.TRIP_START_DATE)
            }
            // Lists with no days, and new trips, count as one day, so the end date equals the
            // start date.
            dayCount = if (dayCount > 0) dayCount else 1

            GlobalScope.launch(Dispatchers.Main) {
                // Do the actual population of data on the UI thread.
                if (isViewDestroyed) return@launch
                // New trips start with dates on; existing trips only when they already have a
                // start date.
                datesKnownSwitch.isChecked = placeList == null || originalStartDate != null
                updateDates(validStartDate)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().logScreenView(
                if (placeList != null) StaticScreenView.EDIT_TRIP else StaticScreenView.CREATE_TRIP, activity)
    }

    private fun parseArguments(savedInstanceState: Bundle?) {
        // Saved state takes priority over arguments, so a recreated fragment keeps the user's
        // edits.
        val b = savedInstanceState ?: arguments

        placeList = b?.getSerializable(KEY_PLACE_LIST) as PlaceList?
        guide = b?.getSerializable(KEY_GUIDE) as Guide?
        userId = b?.getLong(KEY_USER_ID) ?: 0
        fallbackName = b?.getString(KEY_FALLBACK_NAME, "") ?: ""
        tripName = b?.getString(KEY_TRIP_NAME, "") ?: ""

        // A new trip has no list to take a name from, so it needs a fallback name.
        if (placeList == null) {
            require(fallbackName.isNotEmpty()) { "Must pass a PlaceList or trip name!" }
        }

        // -1 marks a missing color; an existing list supplies its own, and one of the two must
        // give a real value.
        tripColor = b?.getInt(KEY_TRIP_COLOR, -1) ?: -1
        if (tripColor == -1) {
            tripColor = placeList?.color ?: -1
        }
        require(tripColor != -1) { "Must pass a PlaceList or trip color!" }

        // Null when no date was saved; validStartDate then falls back to the original date.
        startDate = b?.getSerializable(KEY_START_DATE) as Date?
        hasChanges = b?.getBoolean(KEY_HAS_CHANGES, false) ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(KEY_PLACE_LIST, placeList)
        outState.putString(KEY_FALLBACK_NAME, fallbackName)
        // Saves the live, trimmed input so the recreated view shows it instead of the list name.
        outState.putString(KEY_TRIP_NAME, tripNameInput.text.toString().trim())
        outState.putSerializable(KEY_GUIDE, guide)
        outState.putLong(KEY_USER_ID, userId)

        outState.putInt(KEY_TRIP_COLOR, tripColor)
        outState.putSerializable(KEY_ORIGINAL_START_DATE, originalStartDate)
        outState.putSerializable(KEY_START_DATE, startDate)
        outState.putBoolean(KEY_HAS_CHANGES, hasChanges)
    }

    override fun onDestroyView() {
        // placeList is kept with the fragment, so a new view still edits the same trip.

        swatches.clear()
        super.onDestroyView()
    }

    private fun configureSwatches(dialogView: View) {
        // A fresh list each time the view is created, so swatches from an earlier view are not
        // kept.
        swatches = ArrayList()

        // Register the color swatches.
        val mainSwatches = dialogView.findViewById<ViewGroup>(R.id.EditTripFragment_Swatches)
        registerSwatches(mainSwatches)

        // Palette colors and swatch views pair by index, so unequal counts would put selection and
        // color lookup out of step.
        check(swatches.size == allTripColors.size) {
            "Swatch view count and trip planner color count are not equal! Swatch views: ${swatches.size}, " +
                    "trip color count: ${allTripColors.size}"
        }

        updateSwatches()
    }

    private fun registerSwatches(swatchContainer: ViewGroup?) {
        swatchContainer ?: return

        // Tags continue from the swatches already registered, so several containers would share
        // one index space.
        val tag = swatches.size
        var indexOffset = 0
        var i = 0
        val leni = swatchContainer.childCount
        while (i < leni) {
            val child = swatchContainer.getChildAt(i)
            if (child !is ViewGroup) {
                // Not a swatch; skip it in the index.
                indexOffset++
                i++
                continue
            }

            child.setOnClickListener(this)
            // The tag is the swatch's palette index among the ViewGroup children. With children
            // [divider, swatch, swatch] and no earlier swatches, the two swatches get tags 0 and
            // 1.
            child.tag = tag + i - indexOffset

            swatches.add(child.findViewById(R.id.EditTripFragment_ColorPicker_Swatch))
            i++
        }
    }

    private fun updateSwatches() {
        var lowestIndex = 0
        val len = allTripColors.size
        var i = lowestIndex
        // Walks the whole palette and redraws every swatch, so only the selected index shows a
        // filled circle with a check and the others show rings.
        while (i < len) {
            val selected = currentSelectedColorIndex == i
            val iv = swatches[i]

            // Set appearance (chosen or not)
            val backgroundRes: Int
            val foregroundRes: Int
            if (selected) {
                backgroundRes = R.drawable.bg_circle_tintable
                foregroundRes = R.drawable.ic_check_white_48dp
            } else {
                backgroundRes = R.drawable.bg_ring_tintable
                foregroundRes = R.drawable.empty
            }
            // The following mutate gives this view its own drawable state, so the tint does not
            // spread to other views that use the same resource.
            iv.setBackgroundResource(backgroundRes)

            // Tint the background with the trip color.
            iv.background.mutate().setColorFilter(allTripColors[i], PorterDuff.Mode.MULTIPLY)
            iv.setImageResource(foregroundRes)
            i += 1
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // Adds the save action, which onOptionsItemSelected routes to saveChanges.
        inflater!!.inflate(R.menu.menu_action_save, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Home, shown as the close icon, goes through the activity's back press instead of
        // finishing here.
        when (item!!.itemId) {
            android.R.id.home -> {
                activity!!.onBackPressed()
                return true
            }
            R.id.action_save -> {
                saveChanges()
                return true
            }
            else -> return false
        }
    }

    override fun finish() {
        super.finish()
        // Plays the slide-down transition after finishing.
        ActivityHelper.transitionSlideDown(activity)
    }

    override fun onBackPressed(): Boolean {
        // Returning true consumes the back press, and the dialog then decides whether to finish.
        if (hasChanges) {
            showWarningDialog()
            return true
        }
        return false
    }

    private fun showWarningDialog() {
        // Lock to current positioning, until result.
        ActivityHelper.lockOrientation(activity)

        dialogManager
                .showPromptUser(null, getString(R.string.dialog_confirm_discard_message), null,
                        getString(R.string.dialog_yes), getString(R.string.dialog_no), null)
                .setOnClickListener { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Finishing here discards the edits without saving.
                        finish()
                    }
                }
                .setOnDismissListener {
                    // Unlock the orientation again.
                    ActivityHelper.unlockOrientation(activity)
                }
        ActivityHelper.transitionSlideDown(activity)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.dates_known_container -> {
                // The whole row toggles the switch; turning it off makes validStartDate null,
                // which hides the date rows.
                val newChecked = !datesKnownSwitch.isChecked
                datesKnownSwitch.isChecked = newChecked
                updateDates(validStartDate)
                hasChanges = true
            }

            R.id.edit_trip_fragment_container_start_date -> showDatePicker()
            R.id.edit_trip_fragment_container_end_date -> {
                dialogManager.showInfo(null, getString(R.string.trip_planner_end_date_info) + "\n\n"
                        + getString(R.string.trip_planner_add_day_tutorial))
            }
        }

        // Swatch clicks are recognised by their parent row rather than by id, since each swatch
        // carries its palette index in its tag.
        if (v.parent is ViewGroup) {
            val swatchRow = v.parent as ViewGroup
            if (swatchRow.id == R.id.EditTripFragment_Swatches) {
                val newIndex = v.tag as Int
                // Tapping the already selected swatch changes nothing and does not mark the form
                // as changed.
                if (currentSelectedColorIndex == newIndex) {
                    return
                }
                hasChanges = true

                currentSelectedColorIndex = newIndex
                tripColor = allTripColors[newIndex]
                primaryColor = allTripColors[newIndex]
                updateSwatches()
            }
        }
    }

    private fun showDatePicker() {
        // Lock to current positioning, until result.
        ActivityHelper.lockOrientation(activity)

        // The date rows are clickable only while startDate is non-null, so the picker opens on the
        // current start date.
        calendar.time = startDate
        val dpd = DatePickerDialog(activity!!, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            calendar.set(year, month, dayOfMonth)
            startDateChangedByUser = true
            hasChanges = true
            updateDates(calendar.time)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        dpd.setOnDismissListener {
            // Unlock the orientation again.
            ActivityHelper.unlockOrientation(activity)
        }
        dpd.show()
    }

    private fun updateDates(startDate: Date?) {
        // Null clears both dates and hides both rows.
        this.startDate = startDate

        val endDate: Date?
        if (this.startDate == null) {
            endDate = null
        } else {
            // Day counts are inclusive: with dayCount 3 and a start on the 10th, 2 × 24 hours are
            // added and the end is the 12th.
            endDate = Date(this.startDate!!.time + TimeUnit.MILLISECONDS.convert((dayCount - 1).toLong(), TimeUnit.DAYS))
        }
        this.endDate = endDate

        startDateValue.text = if (startDate == null) "" else DateFormat.getLongDateFormat(activity)
                .format(startDate)
        endDateValue.text = if (endDate == null) "" else DateFormat.getLongDateFormat(activity)
                .format(endDate)

        // Both rows stop taking clicks while there is no start date, which keeps showDatePicker
        // from running with a null date.
        startDateContainer.isClickable = startDate != null
        endDateContainer.isClickable = startDate != null

        // The end date is shown only together with the start date.
        startDateContainer.visibility = if (startDate == null) View.GONE else View.VISIBLE
        endDateContainer.visibility = startDateContainer.visibility
        // The description toggles after 300 ms, and only if the view still exists when the delay
        // ends.
        datesDescription.post(300L) {
            if (!isViewDestroyed) {
                datesDescription.visibility = if (startDate != null) View.GONE else View.VISIBLE
            }
        }
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Only the positive button saves; any other button does nothing here.
        if (which != DialogInterface.BUTTON_POSITIVE) return

        saveChanges()
    }

    private fun saveChanges() {
        val tripName = tripNameInput.text.toString().trim()
        // Empty input falls back to fallbackName; the reserved my-pins name is rejected with a
        // toast and nothing is saved.
        val tripNameToSave = when {
            TextUtils.isEmpty(tripName) -> {
                // No input: use fallback
                fallbackName
            }
            tripName == myPinsName -> {
                Toast.makeText(activity, R.string.trip_planner_invalid_name_my_pins, Toast.LENGTH_LONG).show()
                return
            }
            else -> {
                // Name input was valid, just sanitized!
                tripName
            }
        }

        // Name and color are set on the object on the calling thread; the database write happens
        // afterwards on IO.
        if (placeList != null) {
            placeList!!.name = tripNameToSave
            if (currentSelectedColorIndex != -1) {
                placeList!!.color = allTripColors[currentSelectedColorIndex]
            } else {
                TwLog.w(javaClass, "Unknown trip color detected for PlaceList: $placeList\nKeeping it as-is...")
            }

            GlobalScope.launch(Dispatchers.IO) {
                val dbh = DBHelperFactory.getHelper(DatabaseType.CORE)

                placeList!!.modifiedDate = Date()
                dbh.placeListDao.update(placeList)

                if (startDate != null) {
                    // Stores the start date as whole seconds since the epoch, as text:
                    // 1_700_000_000_123 ms becomes "1700000000".
                    dbh.placeListDataDao.createOrUpdate(PlaceListData(placeList, PlaceListDataType.TRIP_START_DATE,
                            java.lang.Long.toString(startDate!!.time / 1000)))
                } else {
                    // With dates turned off, the start-date record is marked as deleted rather
                    // than removed.
                    val updated = dbh.placeListDataDao.updateDeleted(placeList!!.placeListId,
                            PlaceListDataType.TRIP_START_DATE)
                    TwLog.i(javaClass, "Updated PLD as deleted: $updated")
                }

                // finish runs only if the view still exists once the write completes.
                if (!isViewDestroyed) {
                    GlobalScope.launch(Dispatchers.Main) {
                        finish()
                    }
                }
            }
        } else {
            GlobalScope.launch(Dispatchers.IO) {
                // The new list takes the selected palette color and the guide's id and language;
                // the guide comes from the new-trip intent.
                val newList = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, tripNameToSave,
                        allTripColors[currentSelectedColorIndex], guide!!.guideId, userId, guide!!.language,
                        startDate, true)

                AnalyticsManager.getInstance().logTripCreated(
                        GuideManager.getInstance().getCachedServerListedGuide(guide!!.guideId, language))

                if (!isViewDestroyed) {
                    GlobalScope.launch(Dispatchers.Main) {
                        startActivity(TripOverviewActivity.newIntent(newList, fallbackName, guide!!, activity!!))
                        finish()
                    }
                }
            }
        }

        // Runs right after the coroutine is launched, without waiting for the save to finish.
        if (startDateChangedByUser && startDate != null) {
            calendar.time = startDate
            // Calendar.MONTH is zero-based, so January is logged as 1.
            AnalyticsManager.getInstance().logTripStartDateSet(calendar.get(Calendar.MONTH) + 1)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Any edit counts as a change, even one that restores the original text.
        hasChanges = true
    }

    override fun afterTextChanged(s: Editable) {}
    

    companion object {
        private const val KEY_PLACE_LIST = "KEY_PLACE_LIST"

        private const val KEY_GUIDE = "KEY_GUIDE"
        private const val KEY_USER_ID = "KEY_USER_ID"
        private const val KEY_FALLBACK_NAME = "KEY_FALLBACK_NAME"
        private const val KEY_TRIP_NAME = "KEY_TRIP_NAME"
        private const val KEY_ORIGINAL_START_DATE = "KEY_ORIGINAL_START_DATE"
        private const val KEY_START_DATE = "KEY_START_DATE"
        private const val KEY_TRIP_COLOR = "KEY_TRIP_COLOR"
        private const val KEY_HAS_CHANGES = "KEY_HAS_CHANGES"

        /**
         * Palette order defines the swatch order and the index stored in each swatch tag.
         */
        internal val allTripColors = ArrayList(TripPlannerDecorationHelper.TRIP_COLORS)

        /**
         * Extras for editing an existing list; the color comes from the list itself.
         */
        @JvmStatic
        fun newIntent(list: PlaceList, fallbackName: String, activityClass: Class<out Activity>
                      , context: Context): Intent {
            val data = Intent(context, activityClass)
            data.putExtra(KEY_PLACE_LIST, list)
            data.putExtra(KEY_FALLBACK_NAME, fallbackName)
            return data
        }

        /**
         * Extras for a new trip: the name serves as the fallback name, and a color of -1 would be
         * rejected by parseArguments.
         */
        @JvmStatic
        fun newIntent(name: String, color: Int, guide: Guide, userId: Long, activityClass: Class<out Activity>
                      , context: Context): Intent {
            val data = Intent(context, activityClass)
            data.putExtra(KEY_FALLBACK_NAME, name)
            data.putExtra(KEY_TRIP_COLOR, color)
            data.putExtra(KEY_GUIDE, guide)
            data.putExtra(KEY_USER_ID, userId)
            return data
        }
    }
}
