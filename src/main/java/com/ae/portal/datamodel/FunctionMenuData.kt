package com.ae.portal.datamodel

/** One entry of the config's function_menu: home, chooseline, openbrowser, logs or cache. */
data class FunctionMenuData(
    val type: String,
    val url: String? = null
)
