/*
 * Each test starts the mock server and saves its address before any service is built, so the
 * activities talk to it. Responses are queued with responder and read back in order with peticion.
 * esperar runs the main looper until asynchronous callbacks have landed. The remaining helpers act
 * on views, dialogs and started intents.
 */
package com.zalnodex.crud_contactos

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

/**
 * What the tests share: a MockWebServer that the app reaches through its own server setting, and
 * steps that wait for the app's callbacks on the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PruebaApp {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh server on its own port.
     */
    protected val server = MockWebServer()
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A new SessionManager is made on each read, over the same stored preferences the app uses.
     */
    protected val sesion get() = SessionManager(app)
    protected val db get() = LocalDatabaseHelper(app)

    protected val ana = Contacto("1001", "Ana", "Perez", "3001110000", profesion = "Medica")
    protected val luis = Contacto("1002", "Luis", "Gomez", "3002220000")
    /**
     * The JSON matches ana and then luis, and luis has no profesion.
     */
    protected val lista = """[{"cc":"1001","nombres":"Ana","apellidos":"Perez","contacto":"3001110000","profesion":"Medica"},
        {"cc":"1002","nombres":"Luis","apellidos":"Gomez","contacto":"3002220000"}]"""

    @Before
    fun apuntarAlServidor() {
        // This only quiets the server's per-request log lines.
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.start()
        sesion.saveBaseUrl(server.url("/").toString())
        // RetrofitClient is an object that outlives a test, so without this it would keep the
        // previous test's address.
        RetrofitClient.resetInstance()
    }

    @After
    fun apagarServidor() = server.shutdown()

    /** No connection: the saved address now points at a port where nothing listens. */
    protected fun sinServidor() = server.shutdown()

    /**
     * Queued responses are served first in, first out, one per request.
     */
    protected fun responder(codigo: Int, cuerpo: String) =
        server.enqueue(MockResponse().setResponseCode(codigo).setBody(cuerpo))

    /**
     * takeRequest returns null after 5 seconds, so the !! fails the test when no request arrived.
     */
    protected fun peticion(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    protected fun assertPeticion(metodo: String, ruta: String, cuerpo: String? = null) {
        val p = peticion()
        assertEquals("$metodo $ruta", "${p.method} ${p.path}")
        // The body is compared as exact text, so field order and omitted fields both matter.
        if (cuerpo != null) assertEquals(cuerpo, p.body.readUtf8())
    }

    /** Runs the main looper until the condition holds, as the network callbacks post to it. */
    protected fun esperar(condicion: () -> Boolean) {
        val limite = System.currentTimeMillis() + 5000
        while (true) {
            // idle runs the callbacks already posted, but the call itself runs on another thread,
            // hence the loop with a short sleep.
            shadowOf(Looper.getMainLooper()).idle()
            if (condicion()) return
            // After 5 seconds the check throws and the test fails.
            check(System.currentTimeMillis() < limite) { "la condicion no se cumplio a tiempo" }
            Thread.sleep(10)
        }
    }

    /**
     * The cast throws when no dialog has been shown.
     */
    protected fun dialogo(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    protected fun esperarDialogo(titulo: String): AlertDialog {
        // The latest dialog may be missing or an earlier one, so its title decides.
        esperar { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { shadowOf(it).title == titulo } == true }
        return dialogo()
    }

    protected fun mensaje(d: AlertDialog) = shadowOf(d).message.toString()

    protected fun pulsarDialogo(boton: Int) {
        dialogo().getButton(boton).performClick()
        // Idling lets the click's effects run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun Activity.escribir(id: Int, texto: String) = findViewById<EditText>(id).setText(texto)

    protected fun Activity.pulsar(id: Int) = findViewById<View>(id).performClick()

    protected fun Activity.texto(id: Int) = findViewById<TextView>(id).text.toString()

    /** Each step changes the form, then Guardar must answer with an alert of the given title. */
    protected fun Activity.guardarConAlertas(vararg pasos: Pair<() -> Unit, String>) {
        // The dialog is read right after the click, so every step must alert without waiting for
        // the network.
        for ((paso, titulo) in pasos) {
            paso()
            pulsar(R.id.btnGuardar)
            assertEquals(titulo, shadowOf(dialogo()).title)
        }
    }

    /**
     * peekNextStartedActivity does not consume the intent, and gives null when nothing was
     * started.
     */
    protected fun Activity.siguiente(): Intent? = shadowOf(this).peekNextStartedActivity()

    /** MainActivity with a session, once its first load has answered. */
    protected fun principal(codigo: Int, cuerpo: String): MainActivity {
        // The session is saved first, since without one MainActivity goes to the login instead.
        iniciarSesion()
        responder(codigo, cuerpo)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The status starts with "Estado: Conectando" until the first load answers.
        esperar { !main.texto(R.id.tvNetworkStatus).startsWith("Estado: Conectando") }
        return main
    }

    protected fun MainActivity.filas(): List<Contacto> {
        val adapter = findViewById<ListView>(R.id.lvContactos).adapter
        // The rows are read back from the adapter's items as Contacto.
        return (0 until adapter.count).map { adapter.getItem(it) as Contacto }
    }

    /**
     * tok-1 is the token MainActivityTest expects in the bearer header.
     */
    protected fun iniciarSesion() = sesion.saveAuth("tok-1", "ana@correo.example")
}
