/*
 * Supplies the app-wide base URL for the dwjt service. Its init block fills urlList with the hosts
 * for the fixed environment and starts on the first one, and changeToNext can later move through
 * that list.
 */
package com.ae.network.urlprovider

import com.ae.common.dependencyinjection.app.AppScope
import javax.inject.Inject

@AppScope
class DwjtUrlProvider @Inject constructor() : BaseUrlProvider() {

    // 只能在 prod 底下走 prod 域名
    private val dwjtProds = listOf(
        "https://dwjt.prodsite.example/",
    )

    // uat 域名
    private val dwjtUat = "https://app-dwjt.testsite.example/"

    // stg 域名
    private val dwjtStg = "https://app-dwjt.testsite.example/"

    init {
        // 构建环境
        when ("prod") {
            "stg" -> {
                urlList.add(dwjtStg)
            }
            "uat" -> {
                urlList.add(dwjtUat)
            }
            "prod" -> {
                // 只能在 prod 底下走 prod 域名
                urlList.addAll(dwjtProds)
            }
        }

        // There is no path suffix here. first() needs the list to be filled by one of the branches
        // above.
        baseUrl = urlList.first()
    }
}
