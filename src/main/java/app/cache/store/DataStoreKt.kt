/*
 * Fetches the DataStore from its factory, always handing over the application context instead of
 * the caller's.
 */
@file:JvmName("DataStoreKt")

package app.cache.store

import android.content.Context

fun dataStore(context: Context): DataStore = DataStore.factory.getInstance(context.applicationContext)
