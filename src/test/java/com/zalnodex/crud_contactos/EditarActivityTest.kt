/*
 * Tests the edit screen as MainActivity opens it from the first row, so the extras it passes are
 * checked too. A save sends a PUT for that cedula and updates the local copy. Field checks raise
 * titled alerts without requests, and a confirmed delete sends DELETE and drops the local row.
 */
package com.zalnodex.crud_contactos

import android.app.Activity
import android.app.AlertDialog
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EditarActivityTest : PruebaApp() {

    /** The editing screen as MainActivity opens it for the first row. */
    private fun editarPrimeraFila(): EditarActivity {
        val main = principal(200, lista)
        // The list load's GET is consumed here, so later assertPeticion calls read the edit's own
        // request.
        peticion()
        main.findViewById<ListView>(R.id.lvContactos).performItemClick(null, 0, 0)
        return Robolectric.buildActivity(EditarActivity::class.java, main.siguiente()).setup().get()
    }

    @Test
    fun editaElContactoDeLaFila() {
        val e = editarPrimeraFila()
        // The cedula appears as prefixed text, while the other values fill the form fields.
        assertEquals("Cedula: 1001", e.texto(R.id.tvCC))
        assertEquals("Ana", e.texto(R.id.etNombres))
        assertEquals("Medica", e.texto(R.id.etProfesion))

        e.escribir(R.id.etNombres, "Ana Maria")
        responder(200, """{"cc":"1001","nombres":"Ana Maria","apellidos":"Perez","contacto":"3001110000"}""")
        e.pulsar(R.id.btnGuardar)
        esperar { e.isFinishing }
        // The PUT body keeps "Medica", carried from the row through the intent into the form.
        assertPeticion("PUT", "/api/contactos/1001",
            """{"cc":"1001","nombres":"Ana Maria","apellidos":"Perez","contacto":"3001110000","profesion":"Medica"}""")
        assertEquals(Activity.RESULT_OK, shadowOf(e).resultCode)
        assertEquals(ana.copy(nombres = "Ana Maria"), db.obtenerContactos().first { it.cc == "1001" })
    }

    @Test
    fun revisaLosCamposYAceptaSuPropioTelefono() {
        val e = editarPrimeraFila()
        // Each step leaves one fault: empty apellidos, then the phone "300-111", then "Perez2"
        // once the phone is luis's, and finally luis's phone as a duplicate once the text is
        // valid.
        e.guardarConAlertas(
            { e.escribir(R.id.etApellidos, "") } to "Campos Requeridos",
            { e.escribir(R.id.etApellidos, "Perez2"); e.escribir(R.id.etContacto, "300-111") } to "Telefono Invalido",
            { e.escribir(R.id.etContacto, luis.contacto) } to "Texto Invalido",
            { e.escribir(R.id.etApellidos, "Perez") } to "Telefono Duplicado"
        )
        // Only the list load reached the server, as every alert stopped the save.
        assertEquals(1, server.requestCount)

        // The contact's own phone does not count as a duplicate, so this save is sent.
        e.escribir(R.id.etContacto, ana.contacto)
        responder(200, "{}")
        e.pulsar(R.id.btnGuardar)
        esperar { e.isFinishing }
        assertEquals(2, server.requestCount)
    }

    @Test
    fun eliminaTrasConfirmar() {
        val e = editarPrimeraFila()
        e.pulsar(R.id.btnEliminar)
        assertEquals("Confirmar Eliminacion", shadowOf(dialogo()).title)
        // The delete answers 204 with an empty body.
        responder(204, "")
        pulsarDialogo(AlertDialog.BUTTON_POSITIVE)
        esperar { e.isFinishing }
        assertPeticion("DELETE", "/api/contactos/1001")
        // Only luis remains locally, and the screen closes with RESULT_OK.
        assertEquals(listOf(luis), db.obtenerContactos())
        assertEquals(Activity.RESULT_OK, shadowOf(e).resultCode)
    }
}
