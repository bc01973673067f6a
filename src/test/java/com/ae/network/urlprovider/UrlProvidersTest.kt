/*
 * Checks ConfigUrlProvider's failover. With only the built-in host, changeToNext refuses, and once
 * a mirror is added it moves there and keeps the v33vnd/ path. After setAndPutLast(0), the list
 * holds only the built-in host and the base URL is back on it. It also checks that DwjtUrlProvider
 * starts on its own host and has no next host.
 */
package com.ae.network.urlprovider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UrlProvidersTest {

    @Test
    fun configHostsFailOverAndOneIsPutLast() {
        val provider = ConfigUrlProvider()
        assertEquals("https://app-download.prodsite.example/v33vnd/", provider.baseUrl)
        // A single host has nowhere to go, so the base URL stays unchanged.
        assertFalse(provider.changeToNext())

        provider.urlList.add("https://mirror.test/")
        assertTrue(provider.hasNext())
        assertTrue(provider.changeToNext())
        assertEquals("https://mirror.test/v33vnd/", provider.baseUrl)
        assertFalse(provider.hasNext())

        provider.setAndPutLast(0)
        assertEquals(listOf("https://app-download.prodsite.example/"), provider.urlList)
        assertEquals("https://app-download.prodsite.example/v33vnd/", provider.baseUrl)
    }

    @Test
    fun dwjtStartsOnItsProdHost() {
        val provider = DwjtUrlProvider()
        assertEquals("https://dwjt.prodsite.example/", provider.baseUrl)
        assertFalse(provider.hasNext())
    }
}
