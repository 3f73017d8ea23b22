/*
 * Base class for the app's screen fragments, which hand most of their screen work to the host
 * activity. The view is inflated in onCreateView from the subclass's layout id and held in a
 * volatile field until onDestroyView, and callbacks check isViewDestroyed before touching it.
 * Colors, titles, waiting dialogs, keyboard and tutorial overlays go to the host when it is an
 * AbstractFragmentActivity. Only for other hosts do waiting dialogs and tutorial overlays use the
 * fragment's own dialog reference and overlay list. Network calls, the preview upsell dialog and
 * activity launches tag intents with launched-from data through the IActivity host.
 */
package com.garsavex.activities.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.IActivity
import com.garsavex.activities.dialogs.IDialogManager
import com.garsavex.activities.dialogs.ProgressDialogFragment
import com.garsavex.activities.purchase.PurchaseActivity
import com.garsavex.analytics.PurchaseSource
import com.garsavex.billing.PurchasableItem
import com.garsavex.database.GuideProductType
import com.garsavex.extensions.android.activity.lockOrientation
import com.garsavex.extensions.android.activity.unlockOrientation
import com.garsavex.extensions.android.fragment.color
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.ColorManager
import com.garsavex.helpers.DecorationHelper
import com.garsavex.helpers.LanguageManager
import com.garsavex.helpers.StringUtils
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.coroutines.Consumer
import com.garsavex.image.PhotoManager
import com.garsavex.image.PhotoManagerInterface
import com.garsavex.models.Guide
import com.garsavex.models.Language
import com.garsavex.network.ConnectionListener
import com.garsavex.network.NetworkManager
import com.garsavex.network.NetworkManagerInterface
import com.garsavex.network.Request
import com.garsavex.network.Response
import com.garsavex.network.api.GuideInfoResponse
import com.garsavex.tutorial.Tutorial
import com.garsavex.tutorial.TutorialOverlay
import com.garsavex.tutorial.TutorialOverlayListener
import com.garsavex.tutorial.TutorialOverlayProvider
import com.garsavex.tutorial.TutorialOverlayProviderFactory

import java.util.concurrent.Future

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

abstract class AbstractFragment : Fragment(), View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener, IActivity {
    /**
     * Set in onCreateView and cleared in onDestroyView, so null means no live view; it is volatile
     * because async callbacks read it through isViewDestroyed and findViewById.
     */
    @JvmField
    @Volatile
    var mContentView: View? = null
    /**
     * Overlays shown by this fragment itself; filled only when the host is not an
     * AbstractFragmentActivity, and emptied by removeTutorialOverlays.
     */
    private val mTutorialOverlays = ArrayList<TutorialOverlay>()
    /**
     * Created lazily by the first tutorial method that needs it and then reused.
     */
    private var mTutorialOverlayProvider: TutorialOverlayProvider? = null
    private var mWaitingDialog: ProgressDialogFragment? = null
    /**
     * True only between onStart and onStop; isVisibleToUser needs it.
     */
    private var isInForeground = false

    var savedInstanceState: Bundle? = null
        protected set

    /**
     * True whenever onCreate received a non-null state bundle.
     */
    protected var isRecreatedAfterConfigChange: Boolean = false
        private set

    /**
     * Forwards to the host activity and does nothing while the fragment is detached.
     */
    override fun appendLaunchedFromExtra(intent: Intent) {
        (activity as IActivity?)?.appendLaunchedFromExtra(intent)
    }

    /**
     * Layout that onCreateView inflates as the fragment's whole view.
     */
    protected abstract val contentViewResourceId: Int

    open fun getMainScrollableView(): View? = null

    open fun getTitle(resources: Resources): String = ""

    protected val isDialogWaitCancelable = true

    /**
     * Returns an empty string while detached.
     */
    override fun getLaunchedFromActivityName(): String = (activity as IActivity?)?.launchedFromActivityName ?: ""

    /**
     * Reads and writes the host's color only for an AbstractFragmentActivity; otherwise the getter
     * returns 0 and the setter does nothing.
     */
    open var primaryColor: Int
        get() = getActivity().let { if (it != null && getActivity() is AbstractFragmentActivity) (it as AbstractFragmentActivity).primaryColor else 0 }
        set(color) {
            val activity = getActivity()
            if (activity != null && activity is AbstractFragmentActivity) {
                activity.primaryColor = color
            }
        }

    open val primaryDarkColor: Int
        get() = getActivity().let { if (it != null && getActivity() is AbstractFragmentActivity) (it as AbstractFragmentActivity).primaryDarkColor else 0 }

    open val accentColor: Int
        get() = getActivity().let { if (it != null && getActivity() is AbstractFragmentActivity) (it as AbstractFragmentActivity).accentColor else 0 }

    override fun getLanguage(): Language = LanguageManager.getInstance().appLanguage


    /**
     * Returns true if the fragment previous view was destroyed
     * Useful to check this and abort any callback methods
     *
     * @return  true if destroyed
     */
    val isViewDestroyed: Boolean
        get() = mContentView == null

    open fun shouldAutoHideNavigationBar(): Boolean {
        return true
    }

    /**
     * Needs both a started fragment and a true userVisibleHint.
     */
    protected fun isVisibleToUser(): Boolean {
        return isInForeground && userVisibleHint
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedInstanceState = savedInstanceState
        isRecreatedAfterConfigChange = savedInstanceState != null

    }

    /**
     * Inflates with the fragment's own layoutInflater, not the passed inflater, and with
     * attachToRoot false so the container only supplies layout params.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        TwLog.d(javaClass, "onCreateView called for ${javaClass.name}")
        setContentView(inflate(layoutInflater, contentViewResourceId, container)!!)
        return mContentView
    }

    override fun onStart() {
        super.onStart()
        isInForeground = true
    }

    /**
     * The flag is cleared before super so isVisibleToUser is already false during the stop.
     */
    override fun onStop() {
        isInForeground = false
        super.onStop()
    }

    @Synchronized
    private fun setContentView(contentView: View) {
        mContentView = contentView
    }

    fun inflate(inflater: LayoutInflater?, layoutResourceId: Int, root: ViewGroup?): View? {
        return inflater?.inflate(layoutResourceId, root, false)
    }

    /**
     * The view reference is dropped first so pending callbacks see isViewDestroyed; overlays are
     * then dismissed and destroyed, not only hidden.
     */
    override fun onDestroyView() {
        mContentView = null
        removeTutorialOverlays(true)
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Reset the child fragment manager via reflection once detached
        try {
            // Sets Fragment's private mChildFragmentManager field to null by reflection; any
            // failure is logged and otherwise ignored.
            val childFragmentManager = Fragment::class.java.getDeclaredField("mChildFragmentManager")
            childFragmentManager.isAccessible = true
            childFragmentManager.set(this, null)
        } catch (e: Exception) {
            TwLog.e(javaClass, "Could not reset child fragment manager!")
        }

    }

    /**
     * A null or empty message falls back to the generic network error text.
     */
    @JvmOverloads fun showOfflineAlert(customMessage: String? = null) {
        dialogManager.showInfo(getString(R.string.dialog_info_title),
            if (TextUtils.isEmpty(customMessage)) getString(R.string.common_network_error) else customMessage!!)
    }

    open fun applyColorSet(colorSet: ColorManager.ColorSet) {
    }

    /**
     * Passes the change to child fragments in list order, but stops at the first child that is not
     * added or not an AbstractFragment, so children after it get nothing.
     */
    override fun onNetworkStatusChanged(oldStatus: NetworkManagerInterface.Status, newStatus: NetworkManagerInterface.Status) {
        val fragments = childFragmentManager.fragments
        if (fragments.isEmpty()) {
            return
        }
        for (fragment in fragments) {
            if (fragment.isAdded && fragment is AbstractFragment) {
                fragment.onNetworkStatusChanged(oldStatus, newStatus)
            } else {
                return
            }
        }
    }

    fun hideSoftTouchKeyboard(editText: View?) {
        val activity = getActivity() as AbstractFragmentActivity? ?: return
        activity.hideSoftTouchKeyboard(editText)
    }

    fun showSoftTouchKeyboard(editText: View?) {
        val activity = getActivity() as AbstractFragmentActivity? ?: return
        activity.showSoftTouchKeyboard(editText)
    }

    /**
     * Returns the manager's Future so the caller can wait for or cancel the typed result.
     */
    protected fun <T : Response> getAsyncWithFuture(request: Request<T>, listener: ConnectionListener<T>): Future<T?> {
        return networkManager.executeAsyncWithFuture(request, listener)
    }

    protected fun <T : Response> getAsync(request: Request<T>, listener: ConnectionListener<T>): Int {
        return networkManager.executeAsync(request, listener)
    }

    /**
     * Fetched from the singleton on each access rather than cached.
     */
    val networkManager: NetworkManager
        get() = NetworkManager.getInstance()

    protected val photoManager: PhotoManagerInterface
        get() = PhotoManager.getInstance()

    /**
     * Empty dialog and view click handlers that subclasses override as needed.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {}

    override fun onCancel(dialog: DialogInterface) {}

    override fun onClick(view: View) {}

    /**
     * The runnable is dropped silently while the fragment is detached.
     */
    override fun runOnUiThread(runnable: Runnable) {
        val activity = getActivity()
        activity?.runOnUiThread(runnable)
    }

    override fun getApplicationContext(): Context? {
        val activity = getActivity()
        return if (activity != null) activity.applicationContext else null
    }

    /**
     * Consumes the back press only when removeTutorialOverlays reports an overlay dismissed,
     * without destroying it.
     */
    open fun onBackPressed(): Boolean {
        return removeTutorialOverlays(false)
    }

    open fun onNewIntent(arguments: Bundle?) {

    }

    /**
     * Shows or hides the page's full-screen preview restriction overlay, where its layout has one.
     */
    open fun updatePreviewRestrictionOverlayVisibility(isRestricted: Boolean) {
        // Does nothing when the layout has no such view or the view is gone.
        findViewById<View>(R.id.PreviewRestrictionOverlay_FullScreen)?.visibility = if (isRestricted) View.VISIBLE else View.GONE
    }

    open fun onNavigateUp(): Boolean {
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu) {

    }

    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    open fun finish() {
        activity?.finish()
    }

    /**
     * Returns null once the view is destroyed; the field is read once into a local, and if it has
     * been cleared since the check, Fragment.view is used.
     */
    fun <T : View> findViewById(id: Int): T? {
        if (isViewDestroyed) {
            return null
        }
        var contentView: View? = mContentView
        if (contentView == null) {
            contentView = view
        }
        return contentView?.findViewById(id)
    }

    /**
     * The host's own waiting dialog is used when available; otherwise a second call while this
     * fragment's dialog is still current shows nothing new.
     */
    @JvmOverloads open fun showWaitingDialog(isCancelable: Boolean = false, title: String? = null) {
        val activity = getActivity() ?: return
        if (activity is AbstractFragmentActivity) {
            activity.showWaitingDialog(isCancelable, title)
            return
        }
        val dialogManager = dialogManager
        if (mWaitingDialog != null && dialogManager.isCurrentDialog(mWaitingDialog!!)) {
            return
        }
        mWaitingDialog = dialogManager.showProgress(title ?: getString(R.string.dialog_wait_title),
            getString(R.string.dialog_wait_text), -1, null, isCancelable)
    }

    /**
     * Dismisses only when the current dialog is the one this fragment showed, so another screen's
     * dialog is left open.
     */
    open fun dismissWaitingDialog() {
        val activity = getActivity() ?: return
        if (activity is AbstractFragmentActivity) {
            activity.dismissWaitingDialog()
            return
        }
        val dialogManager = dialogManager
        if (mWaitingDialog != null && dialogManager.isCurrentDialog(mWaitingDialog!!)) {
            dialogManager.dismissDialog()
        }
    }

    /**
     * Needs both an active network and a CONNECTED status; with the default null message a failed
     * check shows no alert.
     */
    fun isInternetConnectionAvailable(offlineMessage: String? = null): Boolean {
        val networkManager = NetworkManager.getInstance()
        if (networkManager.isActiveNetworkConnected() && networkManager.getStatus() === NetworkManagerInterface.Status.CONNECTED) {
            return true
        } else if (!StringUtils.isEmptyString(offlineMessage)) {
            showOfflineAlert(offlineMessage)
        }
        return false
    }

    /**
     * Always returns null; the dialog appears later, once the guide info arrives, and only if the
     * view still exists.
     */
    fun showPreviewRestrictionInfoDialog(guide: Guide): ContainerDialogFragment? {
        GuideManager.getInstance().getGuideInfo(guide.guideId, guide.language,
            object : Consumer<GuideInfoResponse> {
                override fun consume(result: GuideInfoResponse) {
                    if (!this@AbstractFragment.isViewDestroyed) {
                        showNewPreviewInfoDialog(guide, result)
                    }
                }
            })
        return null
    }

    /**
     * Nothing is shown without a value description; the content view is only the parent for layout
     * params, the dialog view is not attached to it.
     */
    private fun showNewPreviewInfoDialog(guide: Guide, guideInfo: GuideInfoResponse?) {
        if (isViewDestroyed || guideInfo?.valueDescription == null) {
            return
        }
        val layoutInflater = layoutInflater
        val contentView = mContentView as ViewGroup
        val inflate = layoutInflater.inflate(R.layout.preview_dialog, contentView, false)
        val items = guideInfo.valueDescription.items
        DecorationHelper.populateWhatsIncluded(items, inflate.findViewById(R.id.whats_included_container) as ViewGroup)
        // Orientation stays locked while the prompt is open and is unlocked in the dismiss
        // listener below.
        activity!!.lockOrientation()

        dialogManager.showPromptUser(null, null, inflate,
                getString(if (guide.getProductType() === GuideProductType.MINI)
                    R.string.purchase_action_title_unlock_features
                else
                    R.string.purchase_preview_info_action_purchase),
                getString(R.string.dialog_no_thanks),
            null, color(R.color.launcher_icon_background))
            .setOnClickListener { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Only the positive button opens the purchase screen, with the preview upsell
                    // overlay as source.
                    val purchaseIntent = PurchaseActivity.newPurchaseIntent(guide as PurchasableItem, PurchaseSource.PREVIEW_UPSELL_OVERLAY, activity!!)
                    this@AbstractFragment.startActivity(purchaseIntent)
                }
            }
                .setOnDismissListener { activity!!.unlockOrientation() }
    }

    /**
     * Needs an attached AbstractFragmentActivity host; the non-null assertion throws while
     * detached.
     */
    override fun getDialogManager(): IDialogManager {
        val activity = activity as AbstractFragmentActivity?
        return activity!!.dialogManager
    }

    @SuppressLint("NewApi")
    fun setStatusBarColor(color: Int) {
        if (activity != null && activity is AbstractFragmentActivity) {
            (activity as AbstractFragmentActivity).setStatusBarColor(color)
        }

    }

    fun setTitle(title: String) {
        val activity = getActivity() ?: return
        activity.title = title
    }

    fun setTitle(titleResource: Int) {
        val activity = getActivity() ?: return
        activity.setTitle(titleResource)
    }

    /**
     * Prefers the host's own subtitle method, then the AppCompat support action bar; other hosts
     * are left unchanged.
     */
    fun setSubtitle(subtitle: String) {
        val activity = getActivity() ?: return
        if (activity is AbstractFragmentActivity) {
            activity.setSubtitle(subtitle)
        } else if (activity is AppCompatActivity) {
            val actionBar = activity.supportActionBar
            actionBar?.subtitle = subtitle
        }

    }

    fun setSubtitle(subtitleRes: Int) {
        val activity = getActivity() ?: return
        if (activity is AbstractFragmentActivity) {
            activity.setSubtitle(subtitleRes)
        } else if (activity is AppCompatActivity) {
            val actionBar = activity.supportActionBar
            actionBar?.setSubtitle(subtitleRes)
        }

    }

    /**
     * Returns the header view's height.
     *
     * @return  the header view's height
     */
    protected fun getActivityHeaderViewsHeight(): Int {
        val activity = activity ?: return 0

        if (activity is AbstractFragmentActivity) {
            return activity.headerViewsHeight
        } else {
            val actionBar = activity.actionBar
            return actionBar?.height ?: 0
        }
    }

    /**
     * The launched-from extra is added before the intent leaves, so the started activity can read
     * where it came from.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        appendLaunchedFromExtra(intent)
        @Suppress("DEPRECATION")
        super.startActivityForResult(intent, requestCode)
    }

    override fun startActivity(intent: Intent) {
        TwLog.i(javaClass, "Starting activity: " + intent)
        appendLaunchedFromExtra(intent)
        @Suppress("DEPRECATION")
        super.startActivity(intent)
    }

    /**
     * False while detached or when the host is not an IActivity.
     */
    override fun isLaunchedFrom(activityClass: Class<out Activity>): Boolean {
        return getActivity() != null && getActivity() is IActivity && (getActivity() as IActivity?)?.isLaunchedFrom(activityClass) ?: false
    }

    /**
     * At most one fragment-owned overlay shows at a time. The HSV array holds saturation at index
     * 1 and value at index 2: 0xFF804020 gives value 128/255 and saturation 0.75, so
     * primaryDarkColor is used, while white, black, any gray or any full-value color such as
     * 0xFFFF0000 fall back to R.color.color_primary. The default primaryColor of 0 has value 0, so
     * it also falls back.
     */
    protected fun showTutorialOverlay(tutorial: Tutorial,
                                      target: View, highlightRadius: Int,
                                      listener: TutorialOverlayListener?) {
        val activity = getActivity() ?: return
        if (activity is AbstractFragmentActivity) {
            activity.showTutorialOverlay(tutorial, target, highlightRadius, listener)
            return
        }
        if (isShowingTutorialOverlay()) {
            return
        }
        if (mTutorialOverlayProvider == null) {
            mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider()
        }
        val hsl = FloatArray(3)
        Color.colorToHSV(primaryColor, hsl)
        val primaryColorLightOrGray = hsl[2] == 0f || hsl[2] == 1f || hsl[1] == 0f
        val tutorialStartColor = if (primaryColorLightOrGray) ContextCompat.getColor(activity, R.color.color_primary) else primaryDarkColor
        mTutorialOverlays.add(
            mTutorialOverlayProvider!!.showTutorialOverlay(
                tutorial, target, activity, tutorialStartColor, -1,
                -1, highlightRadius, listener))
    }

    protected fun showTutorialOverlay(tutorial: Tutorial, target: View, listener: TutorialOverlayListener?) {
        showTutorialOverlay(tutorial, target, 0, listener)
    }

    /**
     * Every overlay is removed from the list, but the result reflects only the last one: with two
     * overlays, if the first dismisses and the second does not, it returns false. With destroy
     * true an overlay counts only if it also destroys.
     */
    fun removeTutorialOverlays(destroy: Boolean): Boolean {
        val activity = getActivity()
        if (activity is AbstractFragmentActivity) {
            return activity.removeTutorialOverlays(destroy)
        }
        var removed: TutorialOverlay? = null
        val it = mTutorialOverlays.listIterator()
        while (it.hasNext()) {
            val overlay = it.next()
            removed = if (overlay.dismiss() && (!destroy || overlay.destroy())) overlay else null
            it.remove()
        }
        return removed != null
    }

    /**
     * Asks the host when it is an AbstractFragmentActivity; otherwise true if any overlay in this
     * fragment's list is showing.
     */
    fun isShowingTutorialOverlay(): Boolean {
        val activity = getActivity()
        if (activity is AbstractFragmentActivity) {
            return activity.isShowingTutorialOverlay
        }
        if (mTutorialOverlays.isEmpty()) {
            return false
        }
        return mTutorialOverlays.any { it.isShowing }
    }

    /**
     * Both display checks go to the provider's display count tracker, creating the provider if
     * needed.
     */
    fun wasTutorialDisplayed(tutorial: Tutorial): Boolean {
        val activity = getActivity()
        if (activity is AbstractFragmentActivity) {
            return activity.wasTutorialDisplayed(tutorial)
        }
        if (mTutorialOverlayProvider == null) {
            mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider()
        }
        return mTutorialOverlayProvider!!.tutorialDisplayCountTracker.wasDisplayed(tutorial)
    }

    fun shouldDisplayTutorial(tutorial: Tutorial): Boolean {
        val activity = getActivity()
        if (activity is AbstractFragmentActivity) {
            return activity.shouldDisplayTutorial(tutorial)
        }
        if (mTutorialOverlayProvider == null) {
            mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider()
        }
        return mTutorialOverlayProvider!!.tutorialDisplayCountTracker.shouldDisplay(tutorial)
    }

    /**
     * Uses the application context, so the toast does not depend on the fragment's view.
     */
    fun showGenericErrorToast() {
        Toast.makeText(applicationContext, R.string.common_general_error, Toast.LENGTH_LONG).show()
    }

    protected fun showUnknownItemTypeMessage() {
        Toast.makeText(activity, R.string.ssc_unknown_chapter_type_toast, Toast.LENGTH_LONG).show()
    }

    /**
     * Posts through runOnUiThread, so nothing is shown if the fragment is detached.
     */
    protected fun showGenericErrorToastOnUiThread() {
        runOnUiThread(object : Runnable {
            override fun run() {
                showGenericErrorToast()
            }
        })
    }

    fun onSearchRequested(): Boolean {
        return false
    }
}
