/*
 * Callback that receives an order id and whether its operation succeeded.
 */
package app.net

interface ResultListener {

    fun onResult(orderId: String, success: Boolean) : Unit
}
