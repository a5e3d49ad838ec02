// Stand-in for Google Play Billing's Kotlin extension (billing-ktx) acknowledgePurchase, see
// BillingClient.java. Acknowledging always succeeds.
package com.android.billingclient.api

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    BillingResult(BillingClient.BillingResponseCode.OK, "")
