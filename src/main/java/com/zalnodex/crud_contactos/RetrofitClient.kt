package com.zalnodex.crud_contactos

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the ApiService once, on the base URL saved by SessionManager. resetInstance drops it, so
 * the next call builds it again on a newly saved address.
 */
object RetrofitClient {

    /**
     * Null until the first build, and again after resetInstance.
     */
    private var service: ApiService? = null

    fun getService(context: Context): ApiService {
        service?.let { return it }

        val sessionManager = SessionManager(context.applicationContext)
        // The token is read on every request, so a login or logout after the build takes effect.
        val cliente = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = sessionManager.getToken()
                // With no token saved, the request goes out without an Authorization header.
                val request = if (token.isNullOrEmpty()) {
                    chain.request()
                } else {
                    chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                }
                chain.proceed(request)
            }
            .build()

        // The activities touch views in their callbacks, so every callback runs on the main thread.
        val mainHandler = Handler(Looper.getMainLooper())
        // The base URL is read only here, so a newly saved address takes effect after
        // resetInstance.
        val nuevo = Retrofit.Builder()
            .baseUrl(sessionManager.getBaseUrl())
            .client(cliente)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { mainHandler.post(it) }
            .build()
            .create(ApiService::class.java)
        service = nuevo
        return nuevo
    }

    /**
     * Call after saveBaseUrl; otherwise the cached service keeps the old address.
     */
    fun resetInstance() {
        service = null
    }
}
