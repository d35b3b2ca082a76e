// Stand-in for the Google Mobile Ads SDK, which no registry here serves. It has only the members that
// the app calls and no ad network: loadAd reports the ad loaded, and show() reports it opened and
// closed, each posted to the main looper as the SDK's callbacks are.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    fun initialize(context: Context, application_id: String) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
    open fun onAdClicked() {}
}

open class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private val main_handler = Handler(Looper.getMainLooper())

    open fun loadAd(request: AdRequest) {
        main_handler.post { adListener?.onAdLoaded() }
    }

    fun show() {
        main_handler.post {
            adListener?.onAdOpened()
            adListener?.onAdClosed()
        }
    }
}
