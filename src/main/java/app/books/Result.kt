/*
 * The outcome of a book-details load: either an error message or UserBookDetails.
 */
package app.books

sealed class Result {
    class Error(private val error: String) : Result()
    class Success(val result: UserBookDetails) : Result()
}
