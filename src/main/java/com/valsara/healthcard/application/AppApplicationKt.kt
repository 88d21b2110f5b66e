package com.valsara.healthcard.application

import android.content.Context

fun Context.appApplication() : AppApplication
{
    // Throws ClassCastException unless the application object is an AppApplication.
    return applicationContext as AppApplication
}
