/*
 * Gives subclasses a one-fragment screen: they name the fragment class, and may also name a layout
 * or a factory. onCreate sets the toolbar as the action bar and adds the fragment only once. Later
 * the fragment is found through its container id, so new intents, the up button and back presses
 * reach it before the activity's default handling.
 */
package com.garsavex.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.garsavex.R
import com.garsavex.activities.fragments.AbstractFragment

/**
 * Hosts one fragment of [fragmentClass] below the app bar; the fragment gets the intent's extras as
 * its arguments, and the back and up buttons and new intents go to it first.
 */
abstract class SingleFragmentActivity : AbstractFragmentActivity() {

    protected abstract val fragmentClass: Class<out AbstractFragment>

    /**
     * A layout of a subclass must hold R.id.SingleFragmentActivity_FragmentContainer.
     */
    open val layoutResId: Int
        get() = R.layout.activity_single_fragment

    /**
     * The hosted fragment; null before it is added.
     */
    val childFragment: AbstractFragment?
        get() = supportFragmentManager.findFragmentById(R.id.SingleFragmentActivity_FragmentContainer) as AbstractFragment?

    /**
     * A new fragment to host; by default one of [fragmentClass].
     */
    protected open fun newFragment(): AbstractFragment = fragmentClass.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutResId)

        // A layout without the app bar toolbar gets no action bar set up here.
        findViewById<Toolbar>(R.id.garsavex_AppBar)?.let { toolbar ->
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
        }

        // After a recreation the fragment manager has brought the fragment back under its tag.
        val tag = fragmentClass.simpleName
        if (supportFragmentManager.findFragmentByTag(tag) == null) {
            val fragment = newFragment()
            // The extras bundle is handed over as is; without extras the fragment's arguments stay
            // null.
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                    .add(R.id.SingleFragmentActivity_FragmentContainer, fragment, tag)
                    .commit()
            // Running the commit at once makes childFragment non-null as soon as onCreate returns,
            // so a new intent or a back press right after still reaches the fragment.
            supportFragmentManager.executePendingTransactions()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets later getIntent calls see the new extras instead of the
        // launch ones.
        setIntent(intent)
        childFragment?.onNewIntent(intent.extras)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home (up) item is offered to the fragment; on false or with no fragment the
        // default handling runs.
        if (item.itemId == android.R.id.home && childFragment?.onNavigateUp() == true) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // A fragment returning true has consumed the press, so the activity stays open.
        if (childFragment?.onBackPressed() == true) {
            return
        }
        super.onBackPressed()
    }
}
