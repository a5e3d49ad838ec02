/*
 * Runs one Play Billing client for in-app book purchases and turns purchase results into
 * owned-book records, download requests, analytics events and button updates. beginPurchase
 * registers the calling activity and button in pendingButtons, loads product details into the
 * productDetails cache and opens the billing flow. The client reports back through
 * onPurchasesUpdated, which acknowledges purchases, records them in analytics and hands them to
 * trackPurchases. trackPurchases verifies each purchase and removes its pendingButtons entry
 * before processPurchase writes ownership and queues downloads. Cancellations and errors go
 * through handlePurchaseFailure, which also clears the entry and resets the buttons, and
 * queryPurchasesAsync rechecks owned purchases through the same tracking path.
 */
package app.billing

import android.content.ContentResolver
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.altevan.digital.DHApplication
import com.altevan.digital.R
import com.altevan.digital.util.AnalyticsWrapper
import com.altevan.digital.provider.BookContentProvider
import com.altevan.digital.provider.BookContract
import com.altevan.digital.service.BookDownloadService
import com.altevan.digital.service.BookListService
import com.altevan.digital.ui.BookButton
import app.net.NetworkMonitor
import app.settings.SettingsUtils
import app.util.AppLogger
import app.util.BookListUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The object is both the purchase listener and the connection listener of its own client, so
 * purchase updates and connection events arrive here. Its state is held in the object and shared
 * by every screen that calls it.
 */
object BillingManager : PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Null until init builds it, and it stays null if building throws, because init only logs the
     * exception.
     */
    private var billingClient: BillingClient? = null

    /**
     * Background scope for database, verification and billing calls. The SupervisorJob keeps one
     * failed child coroutine from cancelling the others.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Captured when the object is first accessed. It is used as the client's context, for purchase
     * verification and for the failure toast text.
     */
    private var application: DHApplication = DHApplication.getInstance()!!
    /**
     * Product id mapped to every activity/button pair waiting on a purchase of that product.
     * Entries are added only by beginPurchase when a button is given, are the only way a
     * purchase result is routed back to a screen, and are removed once that result is handled.
     */
    private val pendingButtons = mutableMapOf<String, MutableList<Pair<AppCompatActivity?, BookButton?>>>()
    /**
     * Product details keyed by product id, filled by each successful details query.
     * onPurchasesUpdated reads it to get the offer price for analytics without running another
     * query.
     */
    private val productDetails = mutableMapOf<String, ProductDetails>()

    /**
     * Builds the client with this object as purchase listener and with pending purchases enabled,
     * then starts connecting. Any exception is logged and leaves billingClient null.
     */
    init {
        try {
            billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build()
            AppLogger.info("Acme.Billing", "Initializing the Billing Client")

            connectToPlayBillingService()
        } catch (e: Exception) {
            AppLogger.error("Acme.Billing", "Error while initializing billing client", e)
        }
    }

    //
    // Purchase Management
    //
    @Synchronized
    fun connectToPlayBillingService(): Boolean {
        AppLogger.debug("Acme.Billing", "connectToPlayBillingService")
        // Starts a connection only when the client is not ready and returns true in that case;
        // false means it was already ready. The connection result arrives later in
        // onBillingSetupFinished. @Synchronized stops concurrent reconnect calls, from the
        // disconnect callback and from onPurchasesUpdated, from interleaving.
        return if (!billingClient!!.isReady) {
            billingClient?.startConnection(this)
            true
        } else {
            false
        }
    }

    fun isBillingReady(): Boolean {
        // Returns false both when the client is not connected and when it was never built.
        return billingClient?.isReady ?: false
    }

    //
    // Private Purchase Handlers
    //

    private fun handlePurchaseFailure(purchaseList: List<Purchase>?, errorMessage: String?) {
        // Without purchases, the failure cannot be tied to a product. Buttons are reset only when
        // exactly one product is pending; with two or more pending products nothing is reset and
        // their entries stay.
        if (purchaseList == null || purchaseList.isEmpty()) {
            if (pendingButtons.size == 1) {
                val (purchase, buttons) = pendingButtons.entries.first()
                resetPurchaseButtons(buttons, purchase, errorMessage)
                pendingButtons.remove(purchase)
            }
        } else {
            // With purchases, each purchase's first product id picks which pending entry is
            // removed and reset, and the error text is passed on as the toast.
            for (p in purchaseList) {
                val id = p.products.first()
                resetPurchaseButtons(pendingButtons.remove(id)!!, id, errorMessage)
            }
        }
    }

    /**
     * Runs on IO. It clears the purchasing flag of bookId's book, then marks each product in the
     * purchase as owned. For each product it either queues the download or shows a toast on the
     * main thread, and it finishes by asking BookListService to sync the collection.
     */
    private suspend fun processPurchase(callingActivity: AppCompatActivity, purchase: Purchase, bookId: String) = withContext(scope.coroutineContext + Dispatchers.IO) {
        // bookId is the same string used as the store product id in beginPurchase, so it is mapped
        // to the local uuid before any provider call. The toasts show this title for every product
        // in the purchase.
        val bookUuid = BookListUtils.findBookUuid(callingActivity.contentResolver, bookId)
        val bookTitle = BookContentProvider.getBookTitle(callingActivity.contentResolver, bookUuid)
        BookContentProvider.setPurchasing(callingActivity.contentResolver, bookUuid, false)

        for (productId in purchase.products) {
            val id = BookListUtils.findBookUuid(callingActivity.contentResolver, productId)
            BookContentProvider.markBookOwned(callingActivity.contentResolver, id)

            // The mobile-downloads setting is checked first. The network is checked only when that
            // setting is on, with the wifi-only setting passed through, and the download is queued
            // only when both checks pass.
            if (!SettingsUtils.isMobileDownloadsEnabled(callingActivity)) {
                launch(Dispatchers.Main) {
                    Toast.makeText(
                        callingActivity,
                        "[$bookTitle] " + callingActivity.getString(R.string.auto_downloads_toast),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else if (!NetworkMonitor.canUseNetwork(SettingsUtils.isWifiOnlyDownloadsEnabled(callingActivity))) {
                launch(Dispatchers.Main) {
                    Toast.makeText(
                        callingActivity,
                        "[$bookTitle] " + callingActivity.getString(R.string.preferred_network_unavailable),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                BookDownloadService.enqueueDownload(callingActivity, id, bookTitle)
            }
        }
        // Started after the loop whatever branch each product took, so the collection sync runs
        // even when no download was queued.
        val updateIntent = Intent(callingActivity, BookListService::class.java)
        updateIntent.action = "com.altevan.digital.ACTION_SYNC_COLLECTION"
        callingActivity.startService(updateIntent)
    }

    /**
     * A null list does nothing. Otherwise the work moves to IO: PURCHASED entries are kept only if
     * PurchaseVerifier accepts them, PENDING ones are only logged, and other states are dropped.
     */
    private fun trackPurchases(purchaseList: List<Purchase>?) {
        if (purchaseList != null) {
            scope.launch(Dispatchers.IO) {
                AppLogger.debug("Acme.Billing", "Billing Response OK, attempting to process purchase")
                // A HashSet, so a purchase listed twice is processed once, as judged by Purchase's
                // own equality.
                val deduped = HashSet<Purchase>(purchaseList.size)
                AppLogger.debug("Acme.Billing", "processPurchases newBatch content " + purchaseList)
                for (purchase in purchaseList) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        val validPurchase: Boolean = PurchaseVerifier.verifyPurchase(application, purchase)
                        if (validPurchase) {
                            deduped.add(purchase)
                        }
                    } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        for (sku in purchase.products) {
                            AppLogger.debug("Acme.Billing", "Received a pending purchase of SKU: $sku")
                        }
                    }
                }

                // Pair a book ID with a purchase. All outstanding purchases are merged
                // first, then the ID/purchase matches are dealt with.
                for (purchase in deduped) {
                    // Each verified product removes its pendingButtons entry, so a later report of
                    // the same purchase finds nothing waiting and is skipped. Products with no
                    // waiting screen are skipped by continue. processPurchase runs once per
                    // registered pair, so a product with two registered pairs is processed twice.
                    for (purchaseBookId in purchase.products) {
                        val buttonArrayList = pendingButtons.remove(purchaseBookId) ?: continue
                        for ((activity, _) in buttonArrayList) {
                            // A pair without an activity has no content resolver to write with, so
                            // it is skipped.
                            if (activity == null) continue
                            processPurchase(activity, purchase, purchaseBookId)
                        }
                    }
                }
            }
        }
    }

    /**
     * Undoes a started purchase for one book. For each pair with an activity, it clears the
     * purchasing flag in the provider on the calling thread, then on the main thread sets the
     * button back to not owned and shows the toast if text was given. A null toastString, as on a
     * user cancel, resets without a toast.
     */
    private fun resetPurchaseButtons(bookButtons: List<Pair<AppCompatActivity?, BookButton?>>, bookId: String, toastString: String?) {
        for (btn in bookButtons) {
            val activity = btn.first
            val button = btn.second
            if (activity == null) continue

            BookContentProvider.setPurchasing(activity.contentResolver, BookListUtils.findBookUuid(activity.contentResolver, bookId), false)
            scope.launch(Dispatchers.Main) {
                if (button != null) {
                    button.setBookState(BookButton.BookState.IS_NOT_OWNED)
                }
                if (toastString != null) {
                    Toast.makeText(activity, toastString, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Reads is_owned for each product's book row and marks the book owned only when the row is
     * missing or is_owned is 0 or less. For example, is_owned 1 leaves the row untouched. It
     * switches to IO even when called from the main thread.
     */
    private suspend fun updateLocalPurchaseReference(callingActivity: AppCompatActivity, purchase: Purchase) {

        withContext(scope.coroutineContext + Dispatchers.IO) {
            for (product in purchase.products) {
                val id = BookListUtils.findBookUuid(callingActivity.contentResolver, product)
                val bookUri = BookContract.BookEntry.getBookUri(id)
                var existsInDatabase = false
                val cursor = callingActivity.contentResolver.query(bookUri, arrayOf("is_owned"), null, null, null)
                // use closes the cursor even if reading throws. An empty result leaves
                // existsInDatabase false.
                cursor!!.use { data ->
                    if (data.moveToFirst()) {
                        val isOwned = data.getInt(data.getColumnIndex("is_owned"))
                        existsInDatabase = isOwned > 0
                    }
                }

                if (!existsInDatabase) {
                    BookContentProvider.markBookOwned(callingActivity.contentResolver, id)
                }
            }
        }
    }

    //
    // Private Play Billing Handlers
    //

    private fun onProductDetailsForTracking(
        bookId: String,
        purchaseTracker: PurchaseTrackerLambda,
        purchase: Purchase,
        contentResolver: ContentResolver,
        response: BillingResult,
        productDetailsList: List<ProductDetails>
    ) {
        // Fallback for onPurchasesUpdated when the offer was not cached. It caches every returned
        // product, then records the purchase in analytics with the one-time offer. If bookId has
        // no one-time offer details, an exception is recorded instead; a failed query is only
        // logged.
        if (response.responseCode == BillingClient.BillingResponseCode.OK) {
            for (prod in productDetailsList) {
                productDetails[prod.productId] = prod
            }
            val details = productDetails[bookId]?.oneTimePurchaseOfferDetails
            if (details == null) {
                val exception = Exception("Failed to track purchase. No product details.")
                AnalyticsWrapper.getInstance().recordException(exception)
            } else {
                purchaseTracker.trackPurchase(bookId, purchase, contentResolver, details)
            }
        } else {
            AppLogger.debug(
                "Acme.Billing",
                "Failed to track purchase. Query product details returned response code ${response.responseCode}"
            )
        }
    }

    /**
     * Second step of beginPurchase: caches the returned details and opens the purchase sheet for
     * bookId on the given activity. A non-OK response is only logged, and the pendingButtons entry
     * added in beginPurchase stays in place.
     */
    private fun onProductDetailsLoaded(bookId: String, activity: AppCompatActivity, response: BillingResult, productDetailsList: List<ProductDetails>) {
        if (response.responseCode == BillingClient.BillingResponseCode.OK) {
            for (prod in productDetailsList) {
                productDetails[prod.productId] = prod
            }
            val details: ProductDetails = productDetails[bookId]!!
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()
            )
            // Kick off the purchase window that the user will interact with to make the purchase
            val billingFlowParams =
                BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build()
            // The outcome of the flow arrives in onPurchasesUpdated, not through this call's
            // return value.
            billingClient!!.launchBillingFlow(activity, billingFlowParams)
        } else {
            AppLogger.debug("Acme.Billing", "Something is wiggy. Billing Response Code is " + response.responseCode)
        }
    }

    /**
     * A non-OK result is dropped without logging the code. On OK, every returned purchase goes
     * through trackPurchases, and the callback gets the list only when activity, button and
     * callback were all supplied.
     */
    private fun onQueryPurchasesResult(
        activity: AppCompatActivity?,
        button: BookButton?,
        callback: ((activity: AppCompatActivity?, button: BookButton?, purchaseList: List<Purchase>) -> Unit)?,
        billingResult: BillingResult,
        purchaseList: List<Purchase>
    ) {
        // A list of purchases passed in. The callback updates the BookButton UI.
        AppLogger.debug("Acme.Billing", "queryPurchasesAsync INAPP results: " + purchaseList.size)

        // Make sure billing said everything is okay
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return
        }

        trackPurchases(purchaseList)

        // The results are only handed on when an activity, a button and a callback were provided
        if (activity == null) return
        if (button == null) return
        if (callback == null) return
        callback(activity, button, purchaseList)
    }

    //
    // Public Purchase Handlers
    //

    fun queryPurchasesAsync(
        activity: AppCompatActivity? = null,
        button: BookButton? = null,
        callback: ((activity: AppCompatActivity?, button: BookButton?, purchaseList: List<Purchase>) -> Unit)? = null
    ) {
        AppLogger.debug("Acme.Billing", "queryPurchasesAsync called")
        // Queries one-time in-app purchases held by the account. Called with no arguments, it only
        // feeds trackPurchases. The ITEM_ALREADY_OWNED branch uses it with a callback to
        // revalidate.
        billingClient!!.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { billingResult: BillingResult, purchases: List<Purchase> ->
            onQueryPurchasesResult(activity, button, callback, billingResult, purchases)
        }
    }

    /**
     * Registers the activity and button under bookId before querying, so the later purchase or
     * failure result can find them. Without a button nothing is registered: a purchase is still
     * acknowledged and recorded in analytics, but processPurchase does not run for it.
     */
    suspend fun beginPurchase(callingActivity: AppCompatActivity, bookId: String, purchaseButton: BookButton?) {

        withContext(scope.coroutineContext + Dispatchers.IO) {
            // Appends to any existing list, so repeated calls for the same book add up pairs.
            val buttonArray = pendingButtons[bookId] ?: mutableListOf()
            if (purchaseButton != null) {
                buttonArray.add(Pair(callingActivity, purchaseButton))
                pendingButtons[bookId] = buttonArray
            }
            val productList = listOf(
                QueryProductDetailsParams.Product.newBuilder().setProductId(bookId).setProductType(BillingClient.ProductType.INAPP).build()
            )
            val productDetailsQuery = QueryProductDetailsParams.newBuilder().setProductList(productList)
            // The details callback continues in onProductDetailsLoaded, which caches the details
            // and launches the flow.
            this@BillingManager.billingClient?.queryProductDetailsAsync(productDetailsQuery.build()) { res, prodDetailsList ->
                onProductDetailsLoaded(bookId, callingActivity, res, prodDetailsList)
            }
        }
    }

    //
    // Billing Lifecycle Overrides
    //

    override fun onPurchasesUpdated(googleResponse: BillingResult, purchases: List<Purchase>?) {
        // A disconnect reconnects. OK acknowledges, records and processes the purchases. A user
        // cancel resets buttons without a toast. Already-owned revalidates through
        // queryPurchasesAsync. Any other code resets buttons with a payment failure toast.
        when (googleResponse.responseCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                connectToPlayBillingService()
            }
            BillingClient.BillingResponseCode.OK -> {
                if (purchases != null) {
                    // Analytics step: each purchase's first product is looked up in the details
                    // cache, which beginPurchase usually fills. When the product is absent, its
                    // details are fetched first and onProductDetailsForTracking records the
                    // purchase.
                    scope.launch {
                        val context = DHApplication.getInstance()!!
                        val contentResolver = context.contentResolver
                        for (purchase in purchases) {
                            val productId = purchase.products.first()
                            if (productDetails.containsKey(productId)) {
                                val oneTimePurchaseOfferDetails = productDetails[productId]!!.oneTimePurchaseOfferDetails!!
                                PurchaseTrackerLambda.trackPurchase(productId, purchase, contentResolver, oneTimePurchaseOfferDetails)
                            } else {
                                val productList = listOf(
                                    QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build()
                                )
                                val productDetailsQuery = QueryProductDetailsParams.newBuilder().setProductList(productList)
                                billingClient?.queryProductDetailsAsync(productDetailsQuery.build()) { res, prodDetailsList ->
                                    onProductDetailsForTracking(productId, PurchaseTrackerLambda, purchase, contentResolver, res, prodDetailsList)
                                }
                            }
                        }
                    }
                    // Runs alongside the analytics coroutine. Verification, ownership and
                    // downloads happen in trackPurchases on IO.
                    trackPurchases(purchases)
                    // Make sure the purchase is wrapped up
                    for (purchase in purchases) {
                        // Only purchases that are purchased and not yet acknowledged are
                        // acknowledged, each in its own IO coroutine.
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            if (!purchase.isAcknowledged) {
                                val acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken)
                                val ackPurchaseResult = scope.launch(Dispatchers.IO) {
                                    billingClient?.acknowledgePurchase(acknowledgePurchaseParams.build())
                                }
                                AppLogger.info(
                                    "Acme.Billing",
                                    "Purchase should be acknowledged Acknowledge result:\n" +
                                            "$ackPurchaseResult.await()"
                                )
                            }
                        }
                    }
                } else {
                    // An OK result without a list has nothing to track, so only a log entry is
                    // written.
                    AppLogger.debug("Acme.Billing", "Null Purchase List Returned from OK response!")
                    return
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                AppLogger.info("Acme.Billing", "onPurchasesUpdated: User canceled the purchase")
                // When purchases is null or empty, handlePurchaseFailure can reset only a single
                // pending entry, and it shows no toast.
                handlePurchaseFailure(purchases, null)
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                AppLogger.debug("Acme.Billing", googleResponse.debugMessage)
                // For each owned product, every waiting screen is told the book is being
                // validated, and purchases are queried again. The entry is only read here;
                // trackPurchases inside the re-query removes it once verification passes.
                for (purchase in purchases!!.toSet()) {
                    val productId = purchase.products.first()
                    val buttonArrayList = pendingButtons[productId]!!
                    for ((activity, button) in buttonArrayList) {
                        if (activity == null) continue
                        val bookTitle = BookContentProvider.getBookTitle(activity.contentResolver, BookListUtils.findBookUuid(activity.contentResolver, productId))
                        scope.launch(Dispatchers.Main) {
                            Toast.makeText(
                                activity,
                                "$bookTitle already purchased.\nAttempting to validate with Acme.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        queryPurchasesAsync(
                            activity,
                            button
                        ) { callingActivity: AppCompatActivity?, btn: BookButton?, purchaseList: List<Purchase> ->
                            for (pur in purchaseList) {
                                for (prod in pur.products) {
                                    if (prod != productId) continue
                                    if (callingActivity == null) continue
                                    if (btn == null) continue
                                    // Launched on Main because setBookState touches the view.
                                    // updateLocalPurchaseReference switches to IO itself for the
                                    // provider query.
                                    scope.launch(Dispatchers.Main) {
                                        updateLocalPurchaseReference(callingActivity, pur)
                                        btn.setBookState(BookButton.BookState.IS_OWNED)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                val debugMessage = googleResponse.debugMessage
                AppLogger.reportError("Acme.Billing", debugMessage)
                // Any other code is reported, and the matching buttons are reset with the payment
                // failure message.
                handlePurchaseFailure(purchases, application.baseContext.getString(R.string.payment_method_failure))
            }
        }
    }

    /**
     * Only logs the setup outcome. Nothing here retries after BILLING_UNAVAILABLE or another
     * error.
     */
    override fun onBillingSetupFinished(googleResponse: BillingResult) {
        when (googleResponse.responseCode) {
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                val debugMessage = googleResponse.debugMessage
                AppLogger.debug("Acme.Billing", debugMessage)
            }
            BillingClient.BillingResponseCode.OK -> {
                AppLogger.debug("Acme.Billing", "onBillingSetupFinished successfully")
            }
            else -> {
                val debugMessage = googleResponse.debugMessage
                AppLogger.debug("Acme.Billing", debugMessage)
            }
        }
    }

    /**
     * Reconnects right away. connectToPlayBillingService skips starting a connection if the client
     * is ready again.
     */
    override fun onBillingServiceDisconnected() {
        AppLogger.debug("Acme.Billing", "Billing service disconnected.")
        connectToPlayBillingService()
    }

    /**
     * Records a completed purchase in analytics with the book title from the provider, the order
     * id, and the offer's formatted price and currency code.
     */
    private object PurchaseTrackerLambda {
        fun trackPurchase(
            bookId: String,
            purchase: Purchase,
            contentResolver: ContentResolver,
            oneTimePurchaseOfferDetails: ProductDetails.OneTimePurchaseOfferDetails
        ) {
            val bookTitle = BookContentProvider.getBookTitle(contentResolver, BookListUtils.findBookUuid(contentResolver, bookId))
            AnalyticsWrapper.getInstance()
                .recordPurchase(
                    bookId,
                    "not-available",
                    bookTitle,
                    purchase.orderId,
                    oneTimePurchaseOfferDetails.formattedPrice,
                    oneTimePurchaseOfferDetails.priceCurrencyCode
                )
        }
    }
}
