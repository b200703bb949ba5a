/*
 * Retrofit endpoints for authentication and contact CRUD, each returning a Call for the caller to
 * run. Paths are relative to the client's base URL, and contacts are addressed by cc in the {cc}
 * segment.
 */
package com.zalnodex.crud_contactos

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    // Rutas de autenticación
    @POST("api/auth/registro")
    fun registro(@Body request: RegistroRequest): Call<RegistroResponse>

    @POST("api/auth/login")
    fun login(@Body request: LoginRequest): Call<LoginResponse>

    @POST("api/auth/olvide-password")
    fun olvidePassword(@Body request: OlvidePasswordRequest): Call<OlvidePasswordResponse>

    // Rutas de contactos
    @GET("api/contactos")
    fun obtenerContactos(): Call<List<Contacto>>

    @GET("api/contactos/buscar")
    fun buscarContactos(@Query("q") query: String): Call<List<Contacto>>

    @POST("api/contactos")
    fun agregarContacto(@Body contacto: Contacto): Call<Contacto>

    @PUT("api/contactos/{cc}")
    fun actualizarContacto(
        @Path("cc") cc: String,
        @Body contacto: Contacto
    ): Call<Contacto>

    @DELETE("api/contactos/{cc}")
    fun eliminarContacto(@Path("cc") cc: String): Call<Void>

    @POST("api/contactos/sincronizar")
    fun sincronizar(@Body request: SincronizarRequest): Call<SincronizarResponse>
}
