package com.ae.common.dependencyinjection.app

import dagger.hilt.migration.AliasOf
import javax.inject.Scope
import javax.inject.Singleton

/**
 * App-wide scope of the URL providers: one instance for the whole application, an alias of Hilt's
 * Singleton scope so that its bindings live in the app-wide component.
 */
@Scope
@AliasOf(Singleton::class)
@Retention(AnnotationRetention.RUNTIME)
annotation class AppScope
