/*
 * Fetches the ParamStore from its factory with the application context; Java code reaches it as
 * ParamStoreKt.paramStore.
 */
@file:JvmName("ParamStoreKt")

package app.cache.store

import android.content.Context

fun paramStore(context: Context): ParamStore = ParamStore.factory.getInstance(context.applicationContext)
