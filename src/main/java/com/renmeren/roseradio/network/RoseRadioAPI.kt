/*
 * Declares the radio service's REST endpoints as a Retrofit interface used through RxJava:
 * catalogue lookups (genre, country, language, region, channel lists), per-user lists and records
 * under my/, and channel add, edit, delete and thumbnail upload. Every method takes the caller's
 * header map and returns an Observable of Response, so a non-2xx reply still arrives as a value
 * whose code the subscriber checks, while transport or parse failures go to onError. Paths are
 * relative, so the base URL comes from whatever builds the service. Paged lists start at page 0
 * and default to 30 items for catalogues and 10 for personal, popular and recommended lists.
 */
package com.renmeren.roseradio.network

import com.renmeren.roseradio.data.MyRadioChannelResponse
import com.renmeren.roseradio.data.RadioChannelResponse
import com.renmeren.roseradio.data.RadioCountryResponse
import com.renmeren.roseradio.data.RadioFavoriteResponse
import com.renmeren.roseradio.data.RadioGenreResponse
import com.renmeren.roseradio.data.RadioLanguageResponse
import com.renmeren.roseradio.data.RadioRegionResponse
import com.renmeren.roseradio.data.RadioThumbNailResponse
import com.renmeren.roseradio.data.RoseResponseState

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

class RoseRadioAPI {
    object Param {
        const val file = "file"
    }

    interface ClientRx {
        @GET("genre")
        fun requestGenre(@HeaderMap headerMap: Map<String, String>,
                         @Query("size") size: Int = 30,
                         @Query("page") page: Int = 0): Observable<Response<RadioGenreResponse>>

        @GET("country")
        fun requestCounty(@HeaderMap headerMap: Map<String, String>,
                          @Query("size") size: Int = 30,
                          @Query("page") page: Int = 0): Observable<Response<RadioCountryResponse>>

        @GET("language")
        fun requestLanguage(@HeaderMap headerMap: Map<String, String>,
                            @Query("size") size: Int = 30,
                            @Query("page") page: Int = 0): Observable<Response<RadioLanguageResponse>>

        /**
         * A null countryId drops parentId from the query, because Retrofit skips null query
         * values, so the request then carries no parent filter.
         */
        @GET("region")
        fun requestRegion(@HeaderMap headerMap: Map<String, String>,
                          @Query("parentId") countryId: Int? = null,
                          @Query("size") size: Int = 30,
                          @Query("page") page: Int = 0): Observable<Response<RadioRegionResponse>>

        /**
         * Each filter id left null is omitted from the URL, and sortType is omitted only if null
         * is passed explicitly; for example, genreId=3 alone gives
         * channel?genreId=3&page=0&size=30&sortType=NAME_ASC.
         */
        @GET("channel")
        fun requestChannelList(@HeaderMap headerMap: Map<String, String>?,
                               @Query("regionId") regionId: Int? = null,
                               @Query("genreId") genreId: Int? = null,
                               @Query("languageId") languageId: Int? = null,
                               @Query("page") page: Int = 0,
                               @Query("size") size: Int = 30,
                               @Query("sortType") sortType: String? = "NAME_ASC",
                               @Query("title") title: String? = null): Observable<Response<RadioChannelResponse>>

        /**
         * The path value is URL-encoded into a single segment, so a path of "a/b" is sent as
         * my/a%2Fb rather than as two segments.
         */
        @GET("my/{path}")
        fun requestMyChannel(@HeaderMap headerMap: Map<String, String>,
                             @Path("path") path: String?,
                             @Query("page") page: Int = 0,
                             @Query("size") size: Int = 10): Observable<Response<RadioChannelResponse>>

        @GET("channel/{channelId}")
        fun requestChannelInfo(@HeaderMap headerMap: Map<String, String>?,
                               @Path("channelId") channelId: String): Observable<Response<RadioChannelResponse>>

        @GET("popular")
        fun requestPopular(@HeaderMap headerMap: Map<String, String>,
                           @Query("page") page: Int = 0,
                           @Query("size") size: Int = 10): Observable<Response<RadioChannelResponse>>

        @GET("recommend")
        fun requestRecommand(@HeaderMap headerMap: Map<String, String>,
                             @Query("page") page: Int = 0,
                             @Query("size") size: Int = 10): Observable<Response<RadioChannelResponse>>

        @POST("my/channel")
        fun requestChannelAdd(@HeaderMap headerMap: Map<String, String>?,
                              @Body channel: MyRadioChannelResponse): Observable<Response<RoseResponseState>>

        @POST("my/favorite")
        fun requestFavorite(@HeaderMap headerMap: Map<String, String>,
                            @Body favorite: RadioFavoriteResponse): Observable<Response<RoseResponseState>>

        @POST("my/play")
        fun requestChannelPlay(@HeaderMap headerMap: Map<String, String>,
                               @Body channel: RadioFavoriteResponse): Observable<Response<RoseResponseState>>

        @PUT("my/channel")
        fun requestChannelEdit(@HeaderMap headerMap: Map<String, String>,
                               @Body channel: MyRadioChannelResponse): Observable<Response<RoseResponseState>>

        /**
         * All ids travel in the single ids query value, so several ids must already be joined into
         * one string by the caller.
         */
        @DELETE("my/channel")
        fun requestMyRadioDelete(@HeaderMap headerMap: Map<String, String>,
                                 @Query("ids") id: String): Observable<Response<RoseResponseState>>

        @Multipart
        @POST("my/file")
        fun requestMyRadioThumbUpLoad(@HeaderMap headerMap: Map<String, String>,
                                      @Part file: MultipartBody.Part): Observable<Response<RadioThumbNailResponse>>
    }

    companion object {
        /**
         * The trailing space lets an access token be appended directly to form a bearer
         * credential.
         */
        const val TOKEN_TYPE = "Bearer "
    }
}
