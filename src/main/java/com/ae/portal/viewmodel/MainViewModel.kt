/*
 * Builds cookie strings that carry an agent ID, named app_agent or app_ulagent, each scoped to
 * path /; the ID is inserted unescaped.
 */
package com.ae.portal.viewmodel

import androidx.lifecycle.ViewModel
import com.ae.portal.BuildConfig

class MainViewModel() : ViewModel() {

    fun getRegisterAgentCookie(agentID: String) : String {

        return if (BuildConfig.PRODUCT_FLAVOR == "deltin") {
            "app_agent=${agentID}; path=/"
        } else {
            "app_agent=${agentID}; path=/"
        }
    }

    fun getRegisterUAgentCookie(agentID: String) : String {

        return "app_ulagent=${agentID}; path=/"
    }

}
