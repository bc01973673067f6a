/*
 * Keeps a current base URL and an ordered list of fallback hosts, and switches the base URL's host
 * to the next host in the list while keeping its path.
 */
package com.ae.network.urlprovider

import java.net.URL

open class BaseUrlProvider {

    var baseUrl: String = ""
    val urlList: MutableList<String> = ArrayList()

    fun changeToNext(): Boolean {
        if (hasNext()) {
            val baseUrlKey = URL(baseUrl).host
            val nextPos = urlList.indexOfFirst {
                URL(it).host == baseUrlKey
            } + 1
            val nextHost = URL(urlList[nextPos]).host
            baseUrl = baseUrl.replace(baseUrlKey, nextHost)

        } else {
            return false
        }
        return true
    }

    fun hasNext(): Boolean {
        // If the current host is not in the list, the index is -1, so any non-empty list reports a
        // next host, and changeToNext picks the first entry.
        if (urlList.indexOfFirst { URL(it).host == URL(baseUrl).host } < urlList.size - 1) {
            return true
        }
        return false
    }
}
