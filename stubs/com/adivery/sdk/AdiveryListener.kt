/*
 * Stand-in for the Adivery ad SDK: the callbacks of one placement.
 */
package com.adivery.sdk

interface AdiveryListener {
    fun onRewardedAdLoaded(placementId: String)
    fun onRewardedAdShown(placementId: String)
    fun onRewardedAdClicked(placementId: String)
    fun onRewardedAdClosed(placementId: String, isRewarded: Boolean)
    fun log(placementId: String, log: String)
}
