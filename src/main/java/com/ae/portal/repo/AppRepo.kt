package com.ae.portal.repo

import com.ae.portal.datamodel.FunctionMenuData
import com.google.gson.Gson
import com.google.gson.JsonObject

/** What the app runs on, filled by the launcher from the downloaded config. */
object AppRepo {

    /** Floating button menu, downloaded from function_menu. */
    var functionMenuList: List<FunctionMenuData> = emptyList()

    /** The portal's dispatch lines. */
    val dispatchDomainList: MutableList<String> = mutableListOf()

    var useECResource = false

    private var checkUrlPath = ""
    private var showInfo = false
    private var domainUrl = ""

    fun load(config: JsonObject) {
        functionMenuList = config.getAsJsonArray("function_menu")
            ?.let { Gson().fromJson(it, Array<FunctionMenuData>::class.java).toList() }
            ?: emptyList()
        dispatchDomainList.clear()
        config.getAsJsonArray("dispatch_domain")?.forEach { dispatchDomainList.add(it.asString) }
        checkUrlPath = config.get("check_url_path")?.asString.orEmpty()
        showInfo = config.get("show_info")?.asBoolean ?: false
        useECResource = config.get("use_ec_resource")?.asBoolean ?: false
    }

    /** Appended to a line's URL (with a time stamp after it) to measure the line. */
    fun getCheckUrlPath(): String = checkUrlPath

    /** The home URL: the line that the launcher chose. */
    fun getDomainUrl(): String = domainUrl

    fun setDomainUrl(url: String) {
        domainUrl = url
    }

    fun isShowInfo(): Boolean = showInfo
}
