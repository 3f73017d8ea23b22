package com.garsavex.activities.gallery

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.helpers.lifecycleAwareLazy
import com.garsavex.view.RecyclerViewSnapDetector

class GalleryFragment : AbstractFragment(), GalleryImageCopyrightInfoTapListener {

    companion object {
        private const val KEY_GALLERY_IMAGES = "KEY_GALLERY_IMAGES"
        private const val KEY_GALLERY_TITLE = "KEY_GALLERY_TITLE"
        private const val KEY_SELECTED_INDEX = "KEY_SELECTED_INDEX"

        /**
         * Builds an Intent for the given activity class with the images, title and starting index
         * stored as extras under the keys this fragment uses.
         */
        @JvmStatic
        fun newIntent(
            images: ArrayList<GalleryItem>,
            title: String,
            selectedIndex: Int,
            activityClass: Class<out Activity>,
            context: Context
        ): Intent {
            return Intent(context, activityClass).apply {
                putExtra(KEY_GALLERY_IMAGES, images)
                putExtra(KEY_GALLERY_TITLE, title)
                putExtra(KEY_SELECTED_INDEX, selectedIndex)
            }
        }
    }

    override val contentViewResourceId = R.layout.fragment_gallery

    /**
     * Resolved on first access: saved state is used if it holds the key, otherwise arguments, and
     * if neither yields a list the !! throws; onSaveInstanceState below writes only the index.
     */
    @Suppress("UNCHECKED_CAST")
    private val images: ArrayList<GalleryImage> by lifecycleAwareLazy(lifecycle) {
        return@lifecycleAwareLazy (if (savedInstanceState != null && savedInstanceState!!.containsKey(
                KEY_GALLERY_IMAGES
            )
        ) savedInstanceState!!.get(
            KEY_GALLERY_IMAGES
        ) as ArrayList<GalleryImage>?

        else if (arguments != null) arguments?.get(KEY_GALLERY_IMAGES) as ArrayList<GalleryImage>?
        else null)!!
    }

    /**
     * Uses the same lookup order as images; an empty title is allowed and makes onSnap fall back
     * to each image's own name.
     */
    private val galleryTitle: String by lifecycleAwareLazy(lifecycle) {
        return@lifecycleAwareLazy (if (savedInstanceState != null && savedInstanceState!!.containsKey(
                KEY_GALLERY_TITLE
            )
        ) savedInstanceState!!.get(
            KEY_GALLERY_TITLE
        ) as String?
        else if (arguments != null) arguments?.get(KEY_GALLERY_TITLE) as String?
        else null)!!
    }

    /**
     * Zero-based index of the page on screen; overwritten from state or arguments in onViewCreated
     * and again on every snap.
     */
    private var selectedIndex: Int = 0
    private val pagerIndicator: TextView by lifecycleAwareLazy(lifecycle) { findViewById<TextView>(R.id.page_indicator)!! }
    /**
     * Stops scrolling on exactly one page and is also handed to the snap detector.
     */
    private val snapHelper: PagerSnapHelper = PagerSnapHelper()
    private lateinit var snapDetector: RecyclerViewSnapDetector

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read the previously selected index from state if exists, switch on previous state
        // else arguments
        selectedIndex = (if (savedInstanceState != null && savedInstanceState!!.containsKey(
                KEY_SELECTED_INDEX
            )
        )
            savedInstanceState!!.get(KEY_SELECTED_INDEX) as Int?
        else if (arguments != null)
            arguments?.get(KEY_SELECTED_INDEX) as Int?
        else
            null)!!

        // Prepare the adapter and recycler view
        val galleryAdapter = RecyclerViewItemPluginAdapter(
            activity!!, GalleryImageItemPlugin()
        ).apply {
            // This is the first use of images, so the lazy lookup and its possible !! failure
            // happen at this point.
            setData(images)
        }

        val recyclerView = mContentView!!.findViewById<RecyclerView>(R.id.recycler_view)
        val layoutManager = LinearLayoutManager(
            activity, LinearLayoutManager.HORIZONTAL,
            false
        )
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = galleryAdapter

        // Snap the recycler view to the contents
        snapHelper.attachToRecyclerView(recyclerView)
        // The indicator only appears with two or more images; with zero or one it is removed from
        // the layout.
        pagerIndicator.visibility = if (images.size > 1) View.VISIBLE else View.GONE

        snapDetector = RecyclerViewSnapDetector(recyclerView, snapHelper).apply {
            addOnSnapListener(::onSnap)
        }

        // Apply the initial selection once the recycler view has processed its setup
        recyclerView.post {
            // Calling onSnap directly sets the indicator, title and menu for the starting page
            // without waiting for a snap event.
            onSnap(selectedIndex)
            recyclerView.scrollToPosition(selectedIndex)
        }
    }

    override fun onDestroyView() {
        // Removes the listener added in onViewCreated so snaps stop reaching the fragment once its
        // view is gone.
        snapDetector.removeOnSnapListener(::onSnap)
        super.onDestroyView()
    }

    /**
     * Rebuilt after each snap through invalidateOptionsMenu, so the action follows the current
     * page; the bounds checks keep an out-of-range index from throwing.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        // Show the copyright action if there is available info for the current image
        if (!images.isEmpty()
            && selectedIndex >= 0
            && selectedIndex < images.size
            && images[selectedIndex].copyrightPresenter != null
        )
            inflater!!.inflate(R.menu.menu_action_copyright, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            R.id.action_copyright -> {
                // Repeats the menu conditions when the item is tapped; if they fail, a generic
                // error toast is shown, and the event is still reported as handled.
                if (!images.isEmpty()
                    && selectedIndex >= 0
                    && selectedIndex < images.size
                    && images[selectedIndex].copyrightPresenter != null
                ) {
                    images[selectedIndex].apply {
                        copyrightPresenter!!.showCopyright(this, dialogManager)
                    }
                } else
                    showGenericErrorToast()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the index is saved, so after recreation the images and title come from the
        // arguments again.
        outState.putInt(KEY_SELECTED_INDEX, selectedIndex)
        super.onSaveInstanceState(outState)
    }

    /**
     * Does the same as the menu action, but for the image passed in rather than the selected one.
     */
    override fun onImageCopyrightInfoTapped(image: GalleryImage) {
        if (image.copyrightPresenter == null) {
            showGenericErrorToast()
            return
        }
        image.copyrightPresenter.showCopyright(image, dialogManager)
    }

    @SuppressLint("SetTextI18n")
    private fun onSnap(position: Int) {
        // Ensure the fragment is still added
        if (!isAdded) return

        // Set the index indicator and title of the current image
        selectedIndex = position
        // The position is zero-based, so the third of five images shows "3 / 5".
        pagerIndicator.text = "${position + 1} / ${images.size}"
        // The copyright action in the menu is only shown if the image selected contains copyright
        // info.
        activity!!.invalidateOptionsMenu()

        // If a gallery title was specified, then use it, else set it to the title of the image
        // picked
        if (galleryTitle.isNotEmpty())
            setTitle(galleryTitle)
        else
            setTitle(images[position].name)
    }
}
