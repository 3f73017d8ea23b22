/*
 * Sends requests through a swappable request handler, gates them on a cached connection status and
 * re-checks system connectivity afterwards. initialize must run first: it registers a connectivity
 * broadcast receiver, loads the saved status, builds an HttpRequestHandler and fetches the
 * ConnectivityManager. Until then, members that dereference these with !! throw
 * NullPointerException. execute, executeAsync and executeAsyncWithFuture all funnel into the
 * internal suspend execute, the async ones on the IO dispatcher. Changing a timeout setting
 * rebuilds the handler, and status transitions are pushed to registered listeners.
 */
package com.garsavex.network

import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import com.garsavex.DataController
import com.garsavex.helpers.coroutines.DeferredFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Manages all network connections.
 *
 */
class NetworkManager : NetworkManagerInterface {

    /**
     * Set once by initialize; a non-null value marks the manager as initialized, and
     * resetRequestHandler reuses it.
     */
    private var mApplicationContext: Context? = null

    /**
     * Volatile so coroutines on IO threads see a handler that resetRequestHandler swapped in from
     * another thread.
     */
    @Volatile
    private var mRequestHandler: RequestHandler? = null
    // Screens add and remove listeners on the main thread while status checks notify them from
    // background threads, so the list is iterated over a snapshot.
    private var mStatusListeners = CopyOnWriteArrayList<NetworkStatusListener>()
    /**
     * Null until getStatus first loads it; afterwards only isActiveNetworkConnected changes it.
     */
    private var mStatus: NetworkManagerInterface.Status? = null
    /**
     * 0 means no override; the setter accepts only values of 1 or more, and resetSocketTimeout
     * returns it to 0.
     */
    private var mSocketTimeoutOverride: Int = 0
    private var mConnectivityManager: ConnectivityManager? = null

    /**
     * Stays 0 until initialize sets it to 1.
     */
    private var mTimeoutDivider: Int = 0

    /**
     * Returns false before initialize, because the ConnectivityManager is still null.
     */
    val isWifiConnected: Boolean
        get() = if (mConnectivityManager != null) {
            // API 23 and above inspect the active network's transports; older versions ask about
            // the Wi-Fi network whether or not it is the active one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                mConnectivityManager!!.getNetworkCapabilities(mConnectivityManager!!.activeNetwork)?.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI) == true
            else {
                @Suppress("DEPRECATION")
                mConnectivityManager!!.getNetworkInfo(
                        ConnectivityManager.TYPE_WIFI)?.isConnected == true
            }
        } else false


    /**
     * Values below 1 throw; an unchanged value returns early, so setting 30 twice rebuilds the
     * handler once. Setting a new value before initialize throws NullPointerException in
     * resetRequestHandler.
     */
    var socketTimeoutOverride: Int
        get() = mSocketTimeoutOverride
        @Throws(IllegalArgumentException::class)
        set(socketTimeoutOverride) {
            if (socketTimeoutOverride < 1) {
                throw IllegalArgumentException("Timeout must be greater or equal to 1!")
            }

            if (socketTimeoutOverride == this.mSocketTimeoutOverride) {
                return
            }
            this.mSocketTimeoutOverride = socketTimeoutOverride
            this.resetRequestHandler()
        }

    /**
     * Same rules as socketTimeoutOverride: values below 1 throw, and only a change rebuilds the
     * handler.
     */
    var timeoutDivider: Int
        get() = this.mTimeoutDivider
        @Throws(IllegalArgumentException::class)
        set(timeoutDivider) {
            if (timeoutDivider < 1) {
                throw IllegalArgumentException("Divider must be greater or equal to 1!")
            }

            if (timeoutDivider == this.mTimeoutDivider) {
                return
            }

            this.mTimeoutDivider = timeoutDivider
            this.resetRequestHandler()
        }

    /**
     * Initializes the singleton. Once initialized, calling this again won't do anything.
     *
     * @param context the context whose application context is used
     */
    fun initialize(context: Context) {

        if (mApplicationContext != null) {
            return
        }

        mApplicationContext = context.applicationContext
        val networkMonitor = NetworkMonitor()
        mApplicationContext!!.registerReceiver(
                networkMonitor,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
        mTimeoutDivider = 1

        // Runs before any handler exists; it loads the persisted status and notifies any listeners
        // already registered.
        getStatus()

        // The handler gets the caller's context, not the application context. The
        // ConnectivityManager is assigned only afterwards.
        setRequestHandler(HttpRequestHandler(context, this))
        mConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }


    /**
     * runBlocking holds the calling thread until the request finishes and passes no listener.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : Response> execute(request: Request<T>): T? {
        return runBlocking { this@NetworkManager.execute(request, null) }
    }

    /**
     * Goes straight to the handler, skipping both the status gate and the connectivity re-check.
     */
    suspend fun <T : Response> executeSuspendable(request: Request<T>): T? {
        return mRequestHandler!!.execute(request, null, 0)
    }


    /**
     * The id is assigned before launching, so the caller gets it at once. The coroutine's result
     * is discarded, leaving the listener as the only way to receive the response.
     */
    override fun <T : Response> executeAsync(request: Request<T>, listener: ConnectionListener<T>?): Int {
        request.connectionId = connectionIdSeq.incrementAndGet()
        GlobalScope.launch(Dispatchers.IO){
            execute(request,listener)
        }
        return request.connectionId
    }

    /**
     * The Deferred is wrapped so Java-style callers can block on get().
     */
    override fun <T : Response> executeAsyncWithFuture(request: Request<T>, listener: ConnectionListener<T>): Future<T?> {
        request.connectionId = connectionIdSeq.incrementAndGet()
        val result = GlobalScope.async (Dispatchers.IO){
            execute(request,listener)
        }
        return DeferredFuture(result)
    }

    /**
     * Cancels execution of a given request. This method won't do anything if you cancel a request
     * which already finished.
     *
     * @param request the request to cancel.
     * @param T an instance of [Response].
     */
    override fun <T : Response> cancel(request: Request<T>) {
        request.cancel() // sets the cancel
    }

    @Suppress("UNCHECKED_CAST")
    internal suspend fun <T : Response> execute(request: Request<T>, callback: ConnectionListener<T>?): T? {
        // Any status other than CONNECTED, including null when getStatus was never called, skips
        // the handler and reports onError with a null second argument.
        val response = if (mStatus === NetworkManagerInterface.Status.CONNECTED) {
            mRequestHandler!!.execute(request, callback, 0)
        } else {
            callback?.onError(request, null)
            null
        }

        // A null response, or one without an exception, re-checks connectivity. For example, a
        // call rejected while DISCONNECTED returns null, and the re-check can flip the status to
        // CONNECTED so the next call goes through.
        if (response == null || response.exception == null) {
            isActiveNetworkConnected()
        }

        return response
    }

    /**
     * Clears all set session info for used [RequestHandler].
     */
    override fun clearSession() {
        mRequestHandler!!.clearSession()
    }

    /**
     * The persisted string must equal an enum name, or valueOf throws IllegalArgumentException; a
     * missing value defaults to CONNECTED.
     */
    @Synchronized
    override fun getStatus(): NetworkManagerInterface.Status {
        if (mStatus == null) {
            val sharedPreferences = DataController.getInstance().userSharedPreferences

            val statusString = sharedPreferences.networkStatus

            mStatus = if (statusString == null)
                NetworkManagerInterface.Status.CONNECTED
            else
                NetworkManagerInterface.Status.valueOf(statusString)

            // Listeners are notified here only on the first load.
            notifyStatusListeners()
        }
        return mStatus!!
    }

    /**
     * Duplicates are skipped, so each listener gets one callback per change.
     */
    override fun addStatusListener(listener: NetworkStatusListener) {
        if (!this.mStatusListeners.contains(listener)) {
            this.mStatusListeners.add(listener)
        }
    }

    /**
     * Removes a registered Network Status listener.
     *
     * @param listener The listener to remove
     */
    override fun removeStatusListener(listener: NetworkStatusListener) {
        this.mStatusListeners.remove(listener)
    }

    /**
     * Checks whether the active network is connected or connecting and updates the status.
     *
     * @return whether internet was found.
     */
    @Synchronized
    override fun isActiveNetworkConnected(): Boolean {
        val activeNetwork = mConnectivityManager!!.activeNetworkInfo
        // CONNECTING counts as connected, and a null active network counts as disconnected.
        val connected = (activeNetwork != null && (activeNetwork.detailedState === NetworkInfo.DetailedState.CONNECTED || activeNetwork.detailedState === NetworkInfo.DetailedState.CONNECTING))

        // Listeners fire only on transitions; two consecutive disconnected checks notify once,
        // while a first check from a null status always notifies.
        if (connected) {
            if (mStatus !== NetworkManagerInterface.Status.CONNECTED) {
                mStatus = NetworkManagerInterface.Status.CONNECTED
                notifyStatusListeners()
            }
            return true
        }

        if (mStatus !== NetworkManagerInterface.Status.DISCONNECTED) {
            mStatus = NetworkManagerInterface.Status.DISCONNECTED
            notifyStatusListeners()
        }

        return false
    }

    /**
     * Issues notifications to all registered Network Status listeners.
     */
    private fun notifyStatusListeners() {
        mStatusListeners.removeAll(setOf<NetworkStatusListener?>(null))
        if (mStatusListeners.isEmpty()) {
            return
        }
        // Iterates a snapshot of the list. Callbacks run on the checking thread while it holds the
        // manager's lock.
        for (l in mStatusListeners) {
            l.onStatusChanged(mStatus)
        }
    }

    /**
     * Rebuilds the handler only if an override was set.
     */
    fun resetSocketTimeout() {
        if (mSocketTimeoutOverride == 0) {
            return
        }
        mSocketTimeoutOverride = 0
        resetRequestHandler()
    }

    private fun setRequestHandler(requestHandler: RequestHandler) {
        mRequestHandler = requestHandler
    }

    /**
     * Builds a new handler each time; it throws NullPointerException before initialize.
     */
    fun resetRequestHandler() {
        setRequestHandler(HttpRequestHandler(mApplicationContext!!, this))
    }

    override fun getUserAgentString(): String {
        return mRequestHandler!!.userAgentString
    }

    //region ..:::SINGLETON:::..

    companion object {

        @SuppressLint("StaticFieldLeak")
        private val sharedInstance = NetworkManager()

        /**
         * Shared process-wide, so the first id is 1 and ids never repeat across calls.
         */
        private val connectionIdSeq = AtomicInteger(0)

        @JvmStatic
        fun getInstance(): NetworkManager {
            return sharedInstance
        }
    }

    //endregion


}
