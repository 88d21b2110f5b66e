// Stand-in for the ads helper library's banner view (com.norrifen.ads.add.CustomAdView): no ad
// network is reached here, so it is an empty view and its ad calls do nothing.
package com.norrifen.ads.add

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class CustomAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    fun loadAd() {
    }

    fun onResume() {
    }

    fun onPause() {
    }

    fun destroy() {
    }
}
