/*
 * Lets the user pick a storage root, then relocates guide databases, phrasebook audio, map files
 * and offline photos to it. The list joins every files directory from StorageManager with the
 * saved preferred path. Tapping a card first runs changeStoragePath as a dry run on the IO
 * dispatcher. The real move runs only if that dry run reports success, or if the user accepts a
 * partial move. changeStoragePath subtracts each component's size from the free space on the new
 * root and records which components fit; that result drives the warning, error and analytics steps
 * that follow.
 */
package com.garsavex.settings.storage

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.annotation.UiThread
import androidx.annotation.WorkerThread
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.garsavex.AppState
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.dialogs.IDialogManager
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseHelper
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.java.file.isFullyAccessible
import com.garsavex.extensions.java.file.isRemovable
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.CrashLogger
import com.garsavex.helpers.StorageHelper
import com.garsavex.helpers.StorageManager
import com.garsavex.helpers.StringUtils
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.lifecycleAwareLazy
import com.garsavex.image.PhotoManager
import com.garsavex.map.provider.MapProvider
import com.garsavex.map.provider.MapProviderFactory
import java.io.File
import java.io.IOException
import java.sql.SQLException
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StoragePickerFragment : AbstractFragment() {
    override val contentViewResourceId: Int = R.layout.fragment_storage_picker

    /**
     * Built on first access, which onViewCreated triggers after the view exists; the !! throws if
     * it is read before a view has been created.
     */
    private val recyclerView: RecyclerView by lifecycleAwareLazy(lifecycle) {
        val recycler = view?.findViewById<RecyclerView>(R.id.recycler_view)!!
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.itemAnimator = DefaultItemAnimator()
        recycler
    }

    /**
     * The single card plugin receives onPrimaryAction as its callback, so a card's primary action
     * starts the dry-run path for that StorageOption.
     */
    private val adapter: RecyclerViewItemPluginAdapter by lifecycleAwareLazy(lifecycle) {
        RecyclerViewItemPluginAdapter(
                activity!!, *arrayOf(
                StorageOptionCardPlugin(::onPrimaryAction)
        ))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must be attached before refreshList fills it, or the first data set is never
        // shown.
        recyclerView.adapter = adapter
        refreshList()
    }

    @UiThread
    private fun refreshList() {
        // The saved path is added to the set below so the current root is listed even when
        // StorageManager does not report it; set semantics drop it when an equal File path is
        // already present.
        val preferredStorageRoot = UserSharedPreferences.get().userPreferredStoragePath.let { File(it) }

        val setListener = adapter
        val options = StorageManager.getInstance().allFilesDirs
                .toMutableSet().plus(preferredStorageRoot).map {
            StorageOption(
                    when {
                        // The label depends only on isRemovable, so two removable roots get the
                        // same title and differ only by the path shown under it.
                        it.isRemovable() -> R.string.setting_storage_external
                        else -> R.string.setting_storage_internal
                    }.let(::getString),
                    it.absolutePath,
                    freeSpace = if (it.isFullyAccessible()) it.freeSpace else -1,
                    totalSpace = if (it.isFullyAccessible()) it.totalSpace else -1,
                    isCurrent = it == preferredStorageRoot,
                    isRemovable = it.isRemovable(),
                    requiresGoToSettings = !it.isFullyAccessible()
            )
        }
        // setListener is the same adapter instance, so setData followed by notifyDataSetChanged
        // redraws every card, including the moved isCurrent marker.
        setListener.setData(options)
        adapter.notifyDataSetChanged()
    }

    private fun onPrimaryAction(option: StorageOption) {
        // GlobalScope is not bound to the fragment, so the view and attachment checks run both
        // before touching UI and again after the IO work returns.
        GlobalScope.launch(Dispatchers.Main) {
            if (isViewDestroyed || !isAdded) return@launch

            ActivityHelper.lockOrientation(activity)
            showWaitingDialog()

            val result = withContext(Dispatchers.IO) {
                // Only measures; dryRun skips every copy, delete and preference write, so the
                // result only says which components would fit.
                changeStoragePath(newRoot = File(option.path), dryRun = true)
            }

            if (isViewDestroyed || !isAdded) return@launch

            dismissWaitingDialog()
            ActivityHelper.unlockOrientation(activity)

            onDryRunResult(result, option)
        }
    }

    @UiThread
    private fun doStorageChange(option: StorageOption): Job {
        // Same lock, wait and guard sequence as the dry run, but performs the move and then
        // rebuilds the list, whose isCurrent flag follows the preferred path written during the
        // move.
        return GlobalScope.launch(Dispatchers.Main) {
            if (isViewDestroyed || !isAdded) return@launch

            ActivityHelper.lockOrientation(activity)
            showWaitingDialog()

            val result = withContext(Dispatchers.IO) {
                changeStoragePath(newRoot = File(option.path))
            }

            if (isViewDestroyed || !isAdded) return@launch

            dismissWaitingDialog()
            refreshList()
            ActivityHelper.unlockOrientation(activity)

            onStorageChangeResult(result)
        }
    }

    @UiThread
    private fun onDryRunResult(result: StorageChangeResult, option: StorageOption) {
        if (result.success) {
            doStorageChange(option)
            return
        }

        // freeBytesAfterMove is zero or negative when space runs out, so negating it gives the
        // shortfall; for example -524288000 becomes 524288000 bytes, shown as a readable size.
        val moveExceedsSpaceBy = -result.freeBytesAfterMove

        val moveExceedsSpaceByReadable = StringUtils.getReadableFileSize(moveExceedsSpaceBy)

        // Space left over without success means a step failed for another reason, such as a
        // database exception or a map provider that never initialized.
        if (result.freeBytesAfterMove > 0) {
            showGenericErrorToast()
        } else if (!result.movedComponents.contains(MovableComponent.GUIDES)) {
            dialogManager.showInfo(
                    null,
                    getString(R.string.storage_change_warning_not_enough_space,
                            moveExceedsSpaceByReadable)
            )
        } else {
            // Guides fit but a later component did not; the message lists the moved names, then
            // the unmoved names in enum order, then the shortfall.
            val message = getString(R.string.storage_change_warning_partial_move,
                    result.movedComponents.joinToString {
                        getComponentName(it)
                    },
                    MovableComponent.values().toMutableSet().apply {
                        removeAll(result.movedComponents)
                    }.joinToString {
                        getComponentName(it)
                    },
                    moveExceedsSpaceByReadable)

            dialogManager.showPromptUser(
                    null,
                    message,
                    null,
                    "Continue anyway",
                    getString(R.string.dialog_cancel),
                    null).setOnClickListener { _, whichbutton ->
                if (whichbutton == DialogInterface.BUTTON_POSITIVE) {
                    // The confirmed run still tries every component, because doStorageChange uses
                    // the default componentsToMove.
                    doStorageChange(option)
                }
            }
        }
    }

    private fun getComponentName(movableComponent: MovableComponent): String {
        // Resolves names through the hosting activity; the !! throws if the fragment is detached.
        return getComponentName(movableComponent, activity!!)
    }

    @UiThread
    private fun onStorageChangeResult(result: StorageChangeResult) {
        if (!result.success) {
            val unmoved = MovableComponent.values().toMutableSet().apply {
                removeAll(result.movedComponents)
            }
            showStorageChangeFailure(unmoved, dialogManager, context!!)
        }

        // Update guides in case guides moved to a new location

        GuideManager.getInstance().updateGuideListAsync(
                UserAccountManager.getInstance().signedInUserId,
                language)

        // Keep track of stats

        AnalyticsManager.getInstance()
                .logStorageLocationChanged(
                        result.targetRoot.isRemovable(),
                        result.success)
    }

    /**
     * Declaration order sets the order of values(), which orders the unmoved names in both
     * dialogs.
     */
    enum class MovableComponent {
        /**
         * Includes guides, facilities, and phrasebook audio files
         */
        GUIDES,

        MAPS,

        PHOTOS
    }

    /**
     * A LinkedHashSet keeps insertion order, which is always GUIDES, MAPS, PHOTOS because
     * changeStoragePath handles them in that sequence.
     */
    data class StorageChangeResult(
            val targetRoot: File,
            val freeBytesAfterMove: Long,
            val movedComponents: LinkedHashSet<MovableComponent>
    ) {
        /**
         * success needs all three components, so a call whose componentsToMove omits any of them
         * can never report success.
         */
        val success = movedComponents.containsAll(MovableComponent.values().toSet())
    }

    companion object {
        /**
         * @return the outcome of the move; [StorageChangeResult.freeBytesAfterMove] is the space left
         * on the new root after the move, i.e. <= 0 if there is not enough space for the move
         */
        @JvmStatic
        @WorkerThread
        @Throws(InterruptedException::class)
        fun changeStoragePath(
                newRoot: File,
                dryRun: Boolean = false,
                componentsToMove: Set<MovableComponent> = MovableComponent.values().toSet()
        ): StorageChangeResult {
            // A running balance: it starts at the new root's free bytes and each component's size
            // is subtracted in turn.
            var freeSpaceAfterMove = StorageHelper.freeBytesInPath(newRoot)
            val movedComponents = linkedSetOf<MovableComponent>()

            // Returning here leaves movedComponents empty and freeBytesAfterMove at 0, which
            // onDryRunResult treats as not enough space.
            if (freeSpaceAfterMove == 0L) {
                // if move would report 0 space, then the path is not accessible or has been removed / dismounted / etc

                return StorageChangeResult(newRoot, freeSpaceAfterMove, movedComponents)
            }

            if (componentsToMove.contains(MovableComponent.GUIDES)) {
                var guidesMoveComplete = true
                val helpers = arrayListOf<DatabaseHelper>()

                try {
                    val coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE)

                    // Each guide id has three databases, measured in a fixed order. For example,
                    // with 1000 MB free and databases of 400, 300 and 400 MB, the first two are
                    // copied and the third takes the balance to -100, ending both loops.
                    for (guideId in coreHelper.cloudGuideLanguageDao.distinctGuideIds) {
                        for (databaseType in listOf(DatabaseType.GUIDES, DatabaseType.FACILITIES, DatabaseType.PHRASEBOOK)) {
                            // Every helper is collected before its size check, so a helper that
                            // does not fit is still in the list, but the list is only used when
                            // the whole guide move fits.
                            val helper = DBHelperFactory.getHelper(guideId!!, databaseType)

                            helpers.add(helper)

                            freeSpaceAfterMove -= helper.databaseSizeBytes

                            // The check comes before the copy, so a database that would exhaust
                            // the space is never written to the new root.
                            if (freeSpaceAfterMove <= 0) {
                                guidesMoveComplete = false
                                break
                            }

                            if (!dryRun) {
                                helper.copyDatabase(newRoot)
                            }
                        }

                        if (!guidesMoveComplete) break
                    }
                } catch (ex: SQLException) {
                    CrashLogger.getInstance().logException(ex)
                    TwLog.e(StoragePickerFragment::class.java, "Could not switch guide storage path!", ex)

                    return StorageChangeResult(newRoot, freeSpaceAfterMove, movedComponents)
                } catch (ex: IOException) {
                    CrashLogger.getInstance().logException(ex)
                    TwLog.e(StoragePickerFragment::class.java, "Could not switch guide storage path!", ex)

                    return StorageChangeResult(newRoot, freeSpaceAfterMove, movedComponents)
                }

                // Old databases are removed only when every copy fit; on a shortfall the originals
                // stay where they were.
                if (!guidesMoveComplete) {
                    return StorageChangeResult(newRoot, freeSpaceAfterMove, movedComponents)
                } else if (!dryRun) {
                    // only delete old files if move was successful

                    for (helper in helpers) {
                        helper.deleteDatabase()
                        DBHelperFactory.removeHelper(helper)
                    }
                    // A second sweep also drops every remaining helper whose database type allows
                    // external storage.
                    for (helper in DBHelperFactory.getHelpers()) {
                        if (helper.databaseType.allowExternalStorage) {
                            helper.deleteDatabase()
                            DBHelperFactory.removeHelper(helper)
                        }
                    }
                }
                // GUIDES is recorded in dry runs too, since it reflects only that the sizes fit.
                movedComponents.add(MovableComponent.GUIDES)

                // move phrasebook audio files

                val oldPhrasebookRoot = StorageManager.getInstance().phrasebookFilesDir

                // Audio goes to a folder of the same name under the new root; a failed copy is
                // only logged, does not change the result, and the old folder is kept.
                if (!dryRun && oldPhrasebookRoot.exists()) {
                    try {
                        oldPhrasebookRoot.copyRecursively(
                                File(newRoot, oldPhrasebookRoot.name),
                                overwrite = true)
                    } catch (ex: Exception) {
                        TwLog.e(StoragePickerFragment::class.java, "Failed to copy phrasebook audio files to new location!", ex)
                    }
                }
            }

            val sharedPrefs = UserSharedPreferences.get()

            // The preference changes once the guide step passes, before maps and photos, so later
            // failures still leave the new root as preferred.
            if (!dryRun) {
                sharedPrefs.userPreferredStoragePath = newRoot.absolutePath
            }

            // move maps

            if (componentsToMove.contains(MovableComponent.MAPS)) {
                val mapProvider = MapProviderFactory.getMapProvider(AppState.getInstance() as Context)

                // wait for the map provider to be initialized

                if (!mapProvider.isInitialized) {
                    // CountDownLatch.await has no timeout, so this worker thread blocks until the
                    // listener counts down.
                    val initCountdown = CountDownLatch(1)

                    mapProvider.initialize(object : MapProvider.MapProviderInitializationListener {
                        override fun onMapProviderInitialized() {
                            initCountdown.countDown()
                        }
                    })

                    initCountdown.await()
                }

                // Checked again because the listener can fire without the provider ending up
                // initialized.
                if (!mapProvider.isInitialized) {
                    TwLog.w(StoragePickerFragment::class.java, "Error while attempting to initialize map provider!")

                    return StorageChangeResult(newRoot, freeSpaceAfterMove, movedComponents)
                }

                freeSpaceAfterMove -= mapProvider.moveableFilesSizeBytes

                // In a real run the map files are moved even when the balance is already negative.
                // MAPS is recorded only if that move reports success and bytes remain.
                if (!dryRun && !mapProvider.moveMapFiles(newRoot)) {
                    TwLog.w(StoragePickerFragment::class.java, "Error while attempting to change map provider storage location!")
                } else if (freeSpaceAfterMove > 0) {
                    movedComponents.add(MovableComponent.MAPS)
                }
            }

            // move photos

            if (componentsToMove.contains(MovableComponent.PHOTOS)) {
                val oldImageStoragePath = PhotoManager.getImageStoragePath()

                if (!dryRun) {
                    // Glide requires clearMemory on the main thread and clearDiskCache off it,
                    // which is why the first is posted to Dispatchers.Main and the second runs
                    // here on the worker.
                    PhotoManager.setImageStoragePath(newRoot)
                    AppState.getInstance()
                            .localizedAppContext
                            .run {
                                Glide.get(this).also {
                                    GlobalScope.launch(Dispatchers.Main) {
                                        it.clearMemory()
                                    }

                                    it.clearDiskCache()
                                }
                            }
                }

                var photoCopyFailed = false

                for (subDirName in listOf(
                        ".img",
                        ".media",
                        ".chaptermedia")
                ) {
                    val availableOfflineImagesDir = File(oldImageStoragePath, subDirName)

                    if (!availableOfflineImagesDir.exists()) continue

                    // The deduction is cumulative across the three directories. For example, with
                    // 200 bytes left after maps, a 150-byte .img leaves 50 and is copied, then an
                    // 80-byte .media leaves -30 and is not copied.
                    freeSpaceAfterMove -= StorageHelper.getSizeBytesRecursive(availableOfflineImagesDir)

                    if (freeSpaceAfterMove > 0 && !dryRun) {
                        val newLocation = File(newRoot, subDirName)

                        // Whichever directory fails, its partial copy is removed and the loop goes
                        // on with the rest, but PHOTOS will not be recorded.
                        try {
                            availableOfflineImagesDir.copyRecursively(newLocation, overwrite = true)
                        } catch (ex: Exception) {
                            TwLog.w(StoragePickerFragment::class.java, "Failed to move offline images!", ex)
                            photoCopyFailed = true

                            // delete files from newly created location to avoid
                            // partially-completed move

                            newLocation.deleteRecursively()
                        }
                    }

                    // In a real run each old directory is deleted whether or not its copy happened
                    // or succeeded.
                    if (!dryRun) {
                        availableOfflineImagesDir.deleteRecursively()
                    }
                }

                // PHOTOS counts as moved only if space remains after all three directories are
                // counted and no copy failed.
                if (freeSpaceAfterMove > 0 && !photoCopyFailed) {
                    movedComponents.add(MovableComponent.PHOTOS)
                } else if (!dryRun) {
                    /*
                     since photos have moved to an invalid directory, need to
                     update all photos to reflect that these photos are no longer downloaded
                      */

                    try {
                        // Runs only in a real move where photos were not recorded as moved; a
                        // failure here is logged and does not change the result.
                        DBHelperFactory.getHelper(DatabaseType.CORE)
                                .cloudGuideDao
                                .updateAllPhotosDeleted()
                    } catch (ex: Exception) {
                        CrashLogger.getInstance().logException(ex)
                        TwLog.w(StoragePickerFragment::class.java, "Failed to mark all photos as not downloaded after unable to move photos", ex)
                    }
                }
            }

            // Reached even when maps or photos fell short, so the returned set tells callers
            // exactly which components made it.
            return StorageChangeResult(newRoot, freeSpaceAfterMove, movedComponents)
        }

        @JvmStatic
        fun showStorageChangeFailure(
                unmoved: Set<MovableComponent>,
                dialogManager: IDialogManager,
                context: Context
        ) {
            // Static so it can be called without a fragment instance; the names are joined with
            // the default separator of joinToString.
            dialogManager.showInfo(
                    null,
                    context.getString(R.string.storage_change_error_partial_move,
                            unmoved.joinToString {
                                getComponentName(it, context)
                            })
            )
        }

        private fun getComponentName(component: MovableComponent, context: Context): String {
            // The when is exhaustive over the enum, so a new constant must get a string here
            // before this compiles. The no-argument toLowerCase uses the device's default locale.
            return when (component) {
                MovableComponent.GUIDES -> context.getString(R.string.tab_title_guides)
                MovableComponent.MAPS -> context.getString(R.string.common_maps)
                MovableComponent.PHOTOS -> context.getString(R.string.common_photos)
            }.toLowerCase()
        }
    }
}
