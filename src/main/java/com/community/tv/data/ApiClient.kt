package com.community.tv.data

import com.community.tv.BuildConfig
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The API server's calls. requestPin, start and ping hand back the Response, as their callers read the codes. */
interface Api {
    @GET("api/config") suspend fun config(): AppConfig
    @POST("api/session/pin") suspend fun requestPin(@Body body: ResendRequest): Response<Unit>
    @POST("api/session/start") suspend fun start(@Body body: StartRequest): Response<SessionReply>
    @POST("api/session/ping") suspend fun ping(): Response<Unit>
    @GET("api/home") suspend fun home(): HomeResponse
    @GET("api/catalog") suspend fun catalog(): CatalogResponse
    @GET("api/title/{id}") suspend fun title(@Path("id") id: Int): TitleDetail
    @GET("api/stream/source/{id}") suspend fun sourceStream(@Path("id") id: Int): StreamReply
    @GET("api/stream/episode/{id}") suspend fun episodeStream(@Path("id") id: Int): StreamReply
    @GET("api/stream/channel/{id}") suspend fun channelStream(@Path("id") id: Int): StreamReply
    @GET("api/stream/video/{id}") suspend fun videoStream(@Path("id") id: Int): StreamReply
    @GET("api/update") suspend fun update(): UpdateInfo
}

object ApiClient {
    /** BuildConfig.API_BASE, unless the system property api.base points elsewhere (this machine). */
    val base: String = System.getProperty("api.base") ?: BuildConfig.API_BASE

    /** The session token, sent with every call while it is set. */
    @Volatile var token: String? = null

    val json = Json { ignoreUnknownKeys = true }

    /** A request that names its own Authorization (a session being ended) keeps it. */
    val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            val t = token
            chain.proceed(
                if (t == null || request.header("Authorization") != null) request
                else request.newBuilder().header("Authorization", "Bearer $t").build(),
            )
        }
        .build()

    val api: Api = Retrofit.Builder()
        .baseUrl(base)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(Api::class.java)
}
