/*
 * Outcome of fetching user book details: either a list or an error message.
 */
package app.books

sealed class BooksResult {
    class SuccessResult(val result: List<UserBookDetails>) : BooksResult()
    class ErrorResult(val error: String) : BooksResult()
}
