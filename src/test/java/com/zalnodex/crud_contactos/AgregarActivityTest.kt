/*
 * Tests the add-contact screen against the mock server. A save started from the list posts the
 * form, stores the contact locally and makes the list reload on RESULT_OK. Invalid or duplicate
 * input stops with a titled alert before any request is sent. A server refusal shows the server's
 * error or a generic text while the screen stays open.
 */
package com.zalnodex.crud_contactos

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AgregarActivityTest : PruebaApp() {

    /**
     * The profession is part of equality, so this is compared with both the local table and the
     * reloaded rows.
     */
    private val eva = Contacto("1003", "Eva", "Ruiz", "3003330000", profesion = "Abogada")

    private fun agregar() = Robolectric.buildActivity(AgregarActivity::class.java).setup().get()

    private fun AgregarActivity.llenar(cc: String, nombres: String, apellidos: String, telefono: String) {
        escribir(R.id.etCC, cc)
        escribir(R.id.etNombres, nombres)
        escribir(R.id.etApellidos, apellidos)
        escribir(R.id.etContacto, telefono)
    }

    @Test
    fun agregaDesdeLaListaYLaRecarga() {
        // The empty list answers the first load, and consuming that GET makes the POST the next
        // request assertPeticion reads.
        val main = principal(200, "[]")
        peticion()
        main.pulsar(R.id.btnAgregar)
        val pedido = main.siguiente()!!
        // The intent MainActivity started is reused, so receiveResult can deliver the result back
        // to main later.
        val a = Robolectric.buildActivity(AgregarActivity::class.java, pedido).setup().get()
        a.llenar("1003", "Eva", "Ruiz", "3003330000")
        a.escribir(R.id.etProfesion, "Abogada")

        // The 201 body omits profesion, yet the stored contact still equals eva with "Abogada", so
        // the form's value is what gets saved.
        responder(201, """{"cc":"1003","nombres":"Eva","apellidos":"Ruiz","contacto":"3003330000"}""")
        a.pulsar(R.id.btnGuardar)
        esperar { a.isFinishing }
        assertPeticion("POST", "/api/contactos",
            """{"cc":"1003","nombres":"Eva","apellidos":"Ruiz","contacto":"3003330000","profesion":"Abogada"}""")
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(listOf(eva), db.obtenerContactos())

        responder(200, """[{"cc":"1003","nombres":"Eva","apellidos":"Ruiz","contacto":"3003330000","profesion":"Abogada"}]""")
        shadowOf(main).receiveResult(pedido, Activity.RESULT_OK, null)
        esperar { main.filas() == listOf(eva) }
    }

    @Test
    fun revisaLosCamposEnOrdenSinEnviarNada() {
        // ana supplies the cedula 1001 and phone 3001110000 that the duplicate checks find.
        db.guardarContactoLocal(ana)
        val a = agregar()
        // Each step removes one fault, so the titles trace the order of checks: empty apellidos,
        // the letter in "12a", the two-digit phone, the digit in "Ana2", cedula 1001 held by ana,
        // and, with cedula 1004, ana's phone.
        a.guardarConAlertas(
            { a.llenar("12a", "Ana2", "", "12") } to "Campos Requeridos",
            { a.escribir(R.id.etApellidos, "Perez") } to "Cedula Invalida",
            { a.escribir(R.id.etCC, "1001") } to "Telefono Invalido",
            { a.escribir(R.id.etContacto, "3001110000") } to "Texto Invalido",
            { a.escribir(R.id.etNombres, "Ana") } to "Cedula Ya Registrada",
            { a.escribir(R.id.etCC, "1004") } to "Telefono Ya Registrado"
        )
        assertEquals(0, server.requestCount)
        assertEquals(listOf(ana), db.obtenerContactos())
    }

    @Test
    fun muestraElErrorDelServidorOElGenerico() {
        val a = agregar()
        a.llenar("1003", "Eva", "Ruiz", "3003330000")

        responder(409, """{"error":"Ya existe un contacto con esa cedula."}""")
        a.pulsar(R.id.btnGuardar)
        assertEquals("Ya existe un contacto con esa cedula.", mensaje(esperarDialogo("Aviso del Servidor")))

        responder(500, "<html>Error</html>")
        a.pulsar(R.id.btnGuardar)
        // Waiting for the second request ensures the dialog read is the 500's, whose non-JSON body
        // falls back to the generic text.
        esperar { server.requestCount == 2 && mensaje(dialogo()) == "Error al guardar contacto." }
        assertTrue(db.obtenerContactos().isEmpty())
        assertFalse(a.isFinishing)
    }
}
