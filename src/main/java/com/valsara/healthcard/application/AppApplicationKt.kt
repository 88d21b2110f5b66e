/*
 * Lets any Context reach the app's AppApplication instance.
 */
@file:JvmName("AppApplicationKt")

package com.valsara.healthcard.application

import android.content.Context

fun Context.getAppApplication() : AppApplication
{
    return applicationContext as AppApplication
}
