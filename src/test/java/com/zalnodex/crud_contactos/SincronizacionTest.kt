/*
 * Tests the offline queue. With no server, add, edit and delete change the local table and are
 * queued in order. MainActivity then shows the count and lists the queue, and confirming sends it
 * in one sync request. The returned list replaces the rows and cache and empties the queue. A
 * second test shows the queue going out by itself after a successful load.
 */
package com.zalnodex.crud_contactos

import android.app.AlertDialog
import android.content.Intent
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class SincronizacionTest : PruebaApp() {

    /**
     * The intent is built by hand with the extras MainActivity passes, so no list load is needed
     * while offline.
     */
    private fun editar(c: Contacto) = Robolectric.buildActivity(EditarActivity::class.java,
        Intent(app, EditarActivity::class.java).putExtra("cc", c.cc).putExtra("nombres", c.nombres)
            .putExtra("apellidos", c.apellidos).putExtra("contacto", c.contacto)).setup().get()

    @Test
    fun sinConexionEncolaEnOrdenYSincronizarLoEnvia() {
        // The cache is seeded directly, since no load can succeed.
        db.reemplazarContactos(listOf(ana, luis))
        sinServidor()

        val a = Robolectric.buildActivity(AgregarActivity::class.java).setup().get()
        a.escribir(R.id.etCC, "1003")
        a.escribir(R.id.etNombres, "Eva")
        a.escribir(R.id.etApellidos, "Ruiz")
        a.escribir(R.id.etContacto, "3003330000")
        a.pulsar(R.id.btnGuardar)
        esperar { a.isFinishing }

        val e = editar(ana)
        e.escribir(R.id.etNombres, "Ana Maria")
        e.pulsar(R.id.btnGuardar)
        esperar { e.isFinishing }

        val d = editar(luis)
        d.pulsar(R.id.btnEliminar)
        pulsarDialogo(AlertDialog.BUTTON_POSITIVE)
        esperar { d.isFinishing }

        // The queue keeps the order of the actions: crear for 1003, editar for 1001, eliminar for
        // 1002.
        assertEquals(listOf("crear", "editar", "eliminar"), db.obtenerOperacionesPendientes().map { it.tipo })
        assertEquals(listOf("1003", "1001", "1002"), db.obtenerOperacionesPendientes().map { it.contacto.cc })
        // Locally luis is gone, ana is renamed and Eva is added.
        assertEquals(listOf("Ana Maria", "Eva"), db.obtenerContactos().map { it.nombres })

        // The connection returns, though the list load fails: the queue waits for the user.
        val otro = MockWebServer()
        try {
            otro.start()
            sesion.saveBaseUrl(otro.url("/").toString())
            RetrofitClient.resetInstance()
            // The 500 keeps the screen offline, so the three operations are still queued when it
            // opens.
            otro.enqueue(MockResponse().setResponseCode(500))
            iniciarSesion()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            esperar { main.texto(R.id.tvNetworkStatus).startsWith("Estado: Modo Offline") }
            assertEquals("Pendientes [3]", main.texto(R.id.btnSyncPending))

            main.pulsar(R.id.btnSyncPending)
            // Each line reads "[TIPO] nombres (CC: cc)", and the edit already shows the new name.
            assertEquals("Tienes 3 operacion(es) guardada(s) localmente:\n\n" +
                "1. [CREAR] Eva (CC: 1003)\n2. [EDITAR] Ana Maria (CC: 1001)\n3. [ELIMINAR] Luis (CC: 1002)\n" +
                "\nAl volver el internet se enviaran a la base de datos.", mensaje(dialogo()))

            // The sync answer holds only Eva, so the server's list replaces every row and the
            // cache.
            otro.enqueue(MockResponse().setBody("""{"contactos":[{"cc":"1003","nombres":"Eva","apellidos":"Ruiz","contacto":"3003330000"}]}"""))
            pulsarDialogo(AlertDialog.BUTTON_POSITIVE)
            esperar { main.texto(R.id.btnSyncPending) == "Pendientes [0]" }

            // The first request is the failed list load.
            otro.takeRequest()
            val sync = otro.takeRequest()
            assertEquals("POST /api/contactos/sincronizar", "${sync.method} ${sync.path}")
            // The sync body carries the operations in queue order.
            assertEquals(listOf("crear", "editar", "eliminar"),
                Regex("\"tipo\":\"(\\w+)\"").findAll(sync.body.readUtf8()).map { it.groupValues[1] }.toList())
            val eva = Contacto("1003", "Eva", "Ruiz", "3003330000")
            assertEquals(listOf(eva), main.filas())
            assertEquals(listOf(eva), db.obtenerContactos())
            assertEquals(0, db.contarPendientes())
        } finally {
            otro.shutdown()
        }
    }

    @Test
    fun sincronizaTrasUnaCargaEnLinea() {
        // A delete is queued before an online session starts.
        db.encolarOperacion("eliminar", luis)
        val main = principal(200, lista)
        // After a successful load the app sends the queue unprompted, and this is the answer to
        // that sync.
        responder(200, """{"contactos":[{"cc":"1001","nombres":"Ana","apellidos":"Perez","contacto":"3001110000"}]}""")
        esperar { main.texto(R.id.btnSyncPending) == "Pendientes [0]" }
        // The list load is skipped so that the sync request is read next.
        peticion()
        assertPeticion("POST", "/api/contactos/sincronizar")
        // ana loses her profession because the sync's list replaced the loaded one.
        assertEquals(listOf(ana.copy(profesion = null)), main.filas())
    }
}
