/*
 * Declares the Digital server's endpoints as Retrofit suspend methods, so Retrofit supplies the
 * implementation and each call suspends until its HTTP exchange ends. Paths without a leading
 * slash are resolved against the base URL that Retrofit was built with. Most methods take a header
 * map, which lets callers add Authorization or If-None-Match headers to a single request. Each
 * method returns a Response, so callers can check the status code before reading the body.
 */
package app.net

import app.books.Book
import app.books.Brand
import app.books.CatalogItem
import app.books.UserBookDetails
import app.books.UserSettings
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

/**
 * Methods for abstracting networking for the Digital server.
 */
interface DigitalApi {
    @GET("frankie/client_settings.json")
    suspend fun fetchClientSettings(): Response<UserSettings?>

    @GET("api/v5/client_strings/loading/")
    suspend fun fetchLoadingStrings(): Response<List<String>>

    @GET
    suspend fun fetchCatalogSlice(@Url url: String,
                                  @HeaderMap headerMap: Map<String, String>): Response<List<Brand>>

    /**
     * The uuid fills the path, and page and viewport are sent as form body fields.
     */
    @FormUrlEncoded
    @POST("api/v5/books/details/{uuid}")
    suspend fun updatePageProgress(
        @Path("uuid") uuid: String,
        @Field("current_page") page: Int,
        @Field("current_viewport") viewPort: Int,
        @HeaderMap headerMap: Map<String, String>): Response<Void?>

    @FormUrlEncoded
    @POST("/purchase_verification/verify_google_iabv3/")
    suspend fun verifyPurchase(
            @Field("signed_data") signedData: String,
            @Field("signature") signature: String,
            @HeaderMap headerMap: Map<String, String>): Response<String?>

    /**
     * Every entry of the map becomes a form field, despite the parameter name.
     */
    @FormUrlEncoded
    @POST("api/v5/register/")
    suspend fun register(@FieldMap headers: Map<String, String>): Response<String>

    @FormUrlEncoded
    @POST("api/v5/reset_password/")
    suspend fun resetPassword(@Field("email") email: String): Response<String>

    @GET("api/v5/install_details")
    suspend fun sendInstallDetails(@HeaderMap headerMap: Map<String, String>): Response<Void?>

    @GET("api/v5/test_authentication")
    suspend fun testAuthentication(@HeaderMap headerMap: Map<String, String>): Response<String>

    @GET("api/v5/search/{type}/{uuid}/{query}")
    suspend fun searchBooksInBrand(
            @Path("type") type: String,
            @Path("uuid") uuid: String,
            @Path("query") query: String): Response<List<CatalogItem>>

    @GET("api/v5/search/{type}/{query}")
    suspend fun searchBooks(
            @Path("type") type: String,
            @Path("query") query: String): Response<List<CatalogItem>>

    @GET("api/v5/bookmanifest/{uuid}")
    suspend fun fetchBookManifest(
            @Path("uuid") uuid: String,
            @HeaderMap headerMap: Map<String, String>): Response<Book>

    @GET("api/v5/books/details/")
    suspend fun fetchBookList(@HeaderMap headerMap: Map<String, String>): Response<List<UserBookDetails>>

    @GET("api/v5/books/details/{uuid}")
    suspend fun fetchBookDetails(
            @Path("uuid") uuid: String,
            @HeaderMap headerMap: Map<String, String>): Response<UserBookDetails>

    @GET("api/v5/catalogslice/{uuid}")
    suspend fun fetchCatalogSlices(
            @Path("uuid") uuid: String,
            @HeaderMap headerMap: Map<String, String>): Response<List<Brand>>

    /**
     * The depth query parameter is fixed inside the path string.
     */
    @GET("api/v5/collection/brands/?depth=3")
    suspend fun fetchBrands(@HeaderMap headerMap: Map<String, String>): Response<List<Brand>>
}
