package com.ae.portal

/** Build constants of this flavour (v33vnd, prod). */
object BuildConfig {
    const val APPLICATION_ID = "com.ae.portal"
    const val PRODUCT_FLAVOR = "v33vnd"
    const val VERSION_NAME = "1.0.72"
}
