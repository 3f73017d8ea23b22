package com.garsavex.network.api

import android.content.Context
import com.garsavex.R
import com.garsavex.api.ApiManager
import com.garsavex.helpers.LanguageManager
import com.garsavex.helpers.Platform
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.models.DeviceInfo
import com.garsavex.models.Language
import com.garsavex.network.Request
import com.garsavex.network.Response

abstract class ApiRequest<T : Response> : Request<T>
{
    protected abstract fun getMethodNameResourceId(): Int

    /**
     * Always holds the application context of the given context
     */
    @Transient
    var context: Context? = null
        set(value)
        {
            field = value?.applicationContext
        }

    var language: Language? = null
        protected set

    /**
     * Note: this id is appended at the end of the url
     */
    var objectId: String? = null

    private var apiMethodName: String = ""

    /**
     * Attribute to store override partner (store) id if the default
     * should not be used from the ApiManager
     */
    private var overridePartnerId : Int = -1

    /**
     * @param context used for some operations that require access to application data (i.e., resources)
     */
    constructor(context: Context) : super(ApiManager.getInstance().apiRequestServerUrl)
    {
        init(context)
        language = null
        objectId = null
    }

    /**
     * @param context used for some operations that require access to application data (i.e., resources)
     * @param objectId: this will be appended to the url
     */
    constructor(context: Context, objectId: String?) : super(ApiManager.getInstance().apiRequestServerUrl)
    {
        init(context)
        language = null
        this.objectId = objectId
    }

    /**
     * @param context used for some operations that require access to application data (i.e., resources)
     * @param language prefixed to the url path; NULL when not needed
     */
    constructor(context: Context, language: Language?) : super(ApiManager.getInstance().apiRequestServerUrl)
    {
        init(context)
        this.language = language
        this.objectId = null
    }

    /**
     * @param context used for some operations that require access to application data (i.e., resources)
     * @param language prefixed to the url path; NULL when not needed
     * @param objectId: this will be appended to the url
     */
    constructor(context: Context, language: Language?, objectId: String?) : super(ApiManager.getInstance().apiRequestServerUrl)
    {
        init(context)
        this.language = language
        this.objectId = objectId
    }

    private fun init(context: Context)
    {
        this.context = context.applicationContext
        // The secondary constructors assign language after this runs, so a null language passed in
        // overwrites the app language chosen here and leaves the URL without a language prefix.
        this.language = this.language  ?: LanguageManager.getInstance().appLanguage

        if (supportCompression())
        {
            addHeader("Accept-Encoding", "gzip")
        }

        val apiManager = ApiManager.getInstance()
        if (apiManager.isApiNetworkDebuggingEnabled)
        {
            addQueryParam("debug", 1)
        }

        // overridePartnerId is still -1 while init runs from a constructor, so the manager's
        // partner id is the one added here; setOverridePartnerId adds the chosen id afterwards.
        if (shouldAddPartnerId())
        {
            val partnerId = if (overridePartnerId != -1) overridePartnerId else apiManager.apiPartnerId
            addQueryParam("partner_id", partnerId)
        }

        val deviceInfo = DeviceInfo.getInstance()
        addQueryParam("app_version", "6.13.5")
        addQueryParam("app_identifier", "com.garsavex")
        addQueryParam("market_id", context.resources.getInteger(R.integer.market_id))
        addQueryParam("ua_hash", deviceInfo.getUaHash()!!)
        addQueryParam("install_id", deviceInfo.getInstallId().toString())
        // Custom params are an "a=1&b=2" string; each pair becomes a query param, an entry without
        // "=" gets an empty value, and empty names are skipped. For "x=5&flag" this adds x=5 and
        // flag="".
        addQueryParam("platform_id", Platform.ANDROID.getId())

        val userSharedPreferences = UserSharedPreferences.get()
        val customRequestParams: String = userSharedPreferences.getCustomRequestParams()
        for (kv in customRequestParams.split("&".toRegex()).dropLastWhile { it.isEmpty()}.toTypedArray()) {
            val nameValue = kv.split("=".toRegex()).dropLastWhile { it.isEmpty()}.toTypedArray()
            // An empty pair splits to no elements or to an empty name, so this check keeps an
            // unset preference from adding a blank param.
            if (nameValue.isNotEmpty() && nameValue[0].isNotEmpty()) {
                addQueryParam(nameValue[0], if (nameValue.size == 2) nameValue[1] else "")
            }
        }

        // Runs last and calls an abstract method, so subclass fields are not yet initialised when
        // getMethodNameResourceId runs; it must return a constant resource id.
        apiMethodName = context.getString(getMethodNameResourceId())
    }

    fun setOverridePartnerId(partnerId : Int)
    {
        overridePartnerId = partnerId
        addQueryParam("partner_id", partnerId)
    }

    /**
     * Subclasses return false to leave partner_id off; like supportCompression, this is called
     * during construction, before subclass state exists.
     */
    protected open fun shouldAddPartnerId() : Boolean
    {
        return true
    }

    override fun buildUrl() : String
    {
        // Path is built as "/<language><method>/<objectId>", e.g. language "de", method "/tickets"
        // and id "42" give "/de/tickets/42". A slash is added before the id only when it lacks
        // one.
        val apiUrlBuilder = StringBuilder(apiMethodName)
        if (language != null)
        {
            val languageCode = this.language.toString()
            apiUrlBuilder.insert(0, "/$languageCode")
        }

        if (objectId != null)
        {
            if (!objectId!!.startsWith("/"))
            {
                apiUrlBuilder.append('/')
            }
            apiUrlBuilder.append(objectId)
        }

        return super.buildUrl(apiUrlBuilder.toString())
    }

    open fun supportCompression() : Boolean
    {
        return true
    }

    companion object
    {
        private const val serialVersionUID = 7161104806084833011L
    }
}
