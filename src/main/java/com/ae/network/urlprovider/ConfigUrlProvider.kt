/*
 * Supplies the app-wide download base URL, built from the environment's host list plus a path
 * suffix. The init block fills urlList and baseUrl. setAndPutLast rebuilds the list from the
 * flavor, moves one entry to the end and points baseUrl's host at it, so later changeToNext calls
 * start from that host.
 */
package com.ae.network.urlprovider

import com.ae.common.dependencyinjection.app.AppScope
import java.net.URL
import javax.inject.Inject

@AppScope
class ConfigUrlProvider @Inject constructor() : BaseUrlProvider() {

    // 只能在 prod 底下走 prod 域名
    private val confProds = listOf(
        "https://app-download.prodsite.example/",
    )
    // uat 域名
    private val configUat = "https://app-download.testsite.example/"

    /**
     * The when subject is a fixed string, so only the "prod" branch runs.
     */
    init {
        // 构建环境
        when ("prod") {
            "stg" -> {
                urlList.add(configUat)

                baseUrl = when ("v33") {
                    "stg" -> urlList.first() + "stageH5/"
                    "a03" -> urlList.first() + "yunhaoSTG/"
                    else -> urlList.first() + "v33vnd/"
                }
            }
            "uat" -> {
                // uat 域名
                urlList.add(configUat)

                baseUrl = urlList.first() + "v33vnd/"
            }
            "prod" -> {
                urlList.addAll(confProds)
                baseUrl = urlList.first() + "v33vnd/"
            }
        }
    }

    /**
     * The index is checked against the list as it is before the rebuild. The fixed flavor string
     * falls to the else branch.
     */
    fun setAndPutLast(index: Int) {
        if (index < urlList.size) {
            urlList.clear()
            // 构建 flavor
            when ("v33vndProd") {
                "aempsStg", "yunhaoStg", "aevndUat", "aethbUat",
                "aeinrUat", "uaUat", "vipvndStg", "vipthbStg" -> {
                    urlList.add(configUat)
                }
                else -> {
                    // 只能在 prod 底下走 prod 域名
                    urlList.addAll(confProds)
                }
            }

            // This has to be read before baseUrl changes, because replace looks for this old host.
            val baseUrlKey = URL(baseUrl).host

            val removeItem = urlList.removeAt(index)
            urlList.add(removeItem)

            // The moved entry is now last, so its host replaces the old one and the path is kept.
            // With one prod entry and index 0, the host stays the same.
            val nextHost = URL(urlList.last()).host
            baseUrl = baseUrl.replace(baseUrlKey, nextHost)
        }
    }
}
