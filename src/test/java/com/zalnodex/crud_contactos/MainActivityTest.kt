/*
 * Tests the contact list screen. A loaded list is fetched with the bearer token and replaces the
 * local cache. A failed load shows the cached rows and the reason in the status line, and a 401
 * ends the session. Search asks the server and falls back to the cache when it fails or when
 * offline. Logout clears the session.
 */
package com.zalnodex.crud_contactos

import android.app.AlertDialog
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : PruebaApp() {

    @Test
    fun cargaLaListaConElTokenYLaGuardaEnCache() {
        // A stale cached row shows that the loaded list replaces the cache rather than adding to
        // it.
        db.guardarContactoLocal(Contacto("9999", "Vieja", "Cache", "3009990000"))
        val main = principal(200, lista)

        assertEquals("Estado: Online", main.texto(R.id.tvNetworkStatus))
        assertEquals("ana@correo.example", main.texto(R.id.tvUserEmail))
        assertEquals(listOf(ana, luis), main.filas())
        assertEquals(listOf(ana, luis), db.obtenerContactos())
        val p = peticion()
        assertEquals("GET /api/contactos", "${p.method} ${p.path}")
        // The header comes from RetrofitClient's interceptor, using the tok-1 saved by
        // iniciarSesion.
        assertEquals("Bearer tok-1", p.getHeader("Authorization"))
    }

    @Test
    fun sinRespuestaValidaUsaLaCacheYCon401VuelveAlLogin() {
        db.guardarContactoLocal(luis)
        val main = principal(500, "")
        // The status names the HTTP code of the failed load.
        assertEquals("Estado: Modo Offline (Error de servidor (500))", main.texto(R.id.tvNetworkStatus))
        assertEquals(listOf(luis), main.filas())

        // A second screen whose load gets a 401 clears the session and opens the login.
        responder(401, """{"error":"Sesion expirada"}""")
        val caducada = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        esperar { !sesion.isLoggedIn() }
        assertEquals(LoginActivity::class.java.name, caducada.siguiente()!!.component!!.className)
    }

    @Test
    fun buscaEnElServidorYAbreElResultadoPulsado() {
        val main = principal(200, lista)
        responder(200, """[{"cc":"1002","nombres":"Luis","apellidos":"Gomez","contacto":"3002220000"}]""")
        main.escribir(R.id.etBuscar, "lu")
        esperar { main.filas() == listOf(luis) }
        // The first recorded request is the list load, so it is consumed before the search is
        // asserted.
        peticion()
        assertPeticion("GET", "/api/contactos/buscar?q=lu")

        // A search result row opens the edit screen with that contact's values as extras.
        main.findViewById<ListView>(R.id.lvContactos).performItemClick(null, 0, 0)
        val editar = main.siguiente()!!
        assertEquals(EditarActivity::class.java.name, editar.component!!.className)
        assertEquals("1002", editar.getStringExtra("cc"))
        assertEquals("Luis", editar.getStringExtra("nombres"))

        // A blank query shows the full loaded list again at once.
        main.escribir(R.id.etBuscar, " ")
        assertEquals(listOf(ana, luis), main.filas())
    }

    @Test
    fun buscaEnLaCacheSiElServidorFallaOSinConexion() {
        val main = principal(200, lista)
        // The search gets a 500, so the cache answers, and "PEREZ" still matches ana's "Perez"
        // regardless of case.
        responder(500, "")
        main.escribir(R.id.etBuscar, "PEREZ")
        esperar { server.requestCount == 2 && main.filas() == listOf(ana) }

        // After a 503 load the screen is offline. Search then stays local, so the count reaches 3:
        // two requests from the first screen plus this load. "3002" matches only luis's phone.
        val offline = principal(503, "")
        offline.escribir(R.id.etBuscar, "3002")
        assertEquals(listOf(luis), offline.filas())
        assertEquals(3, server.requestCount)
    }

    @Test
    fun cierraSesion() {
        val main = principal(200, "[]")
        main.pulsar(R.id.btnLogout)
        // Confirming the logout dialog clears the session and returns to the login.
        pulsarDialogo(AlertDialog.BUTTON_POSITIVE)
        assertFalse(sesion.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, main.siguiente()!!.component!!.className)
    }
}
