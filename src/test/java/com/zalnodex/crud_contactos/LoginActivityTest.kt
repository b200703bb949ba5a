/*
 * Tests the login screen against the mock server. A successful login saves the token and trimmed
 * email and opens MainActivity. Refusals turn the code and body into a status text. An unreachable
 * server offers an offline session. Registration and password recovery run through dialogs, the
 * server address can be changed and reset, the password can be shown, and a saved session skips
 * the screen.
 */
package com.zalnodex.crud_contactos

import android.app.AlertDialog
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginActivityTest : PruebaApp() {

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.entrar(email: String, password: String) {
        escribir(R.id.etLoginEmail, email)
        escribir(R.id.etLoginPassword, password)
        pulsar(R.id.btnLoginSubmit)
    }

    @Test
    fun iniciaSesionGuardaElTokenYAbreLaLista() {
        responder(200, """{"token":"tok-9","mensaje":"ok"}""")
        val a = login()
        // The spaces around the email are trimmed before both the request and the stored session,
        // as the asserted body and email show.
        a.entrar(" ana@correo.example ", "secreta1")

        esperar { a.siguiente() != null }
        assertEquals(MainActivity::class.java.name, a.siguiente()!!.component!!.className)
        assertEquals("tok-9", sesion.getToken())
        assertEquals("ana@correo.example", sesion.getUserEmail())
        assertPeticion("POST", "/api/auth/login", """{"email":"ana@correo.example","password":"secreta1"}""")
    }

    @Test
    fun muestraLasNegativasDelServidor() {
        val a = login()
        // An empty email is refused on the spot with a status text, and nothing is sent.
        a.entrar("", "secreta1")
        assertEquals("Por favor ingresa tu correo y contrasena.", a.texto(R.id.tvLoginStatus))
        assertEquals(0, server.requestCount)

        // Each case pairs a response with the text it must produce. A 401 with intentosRestantes 2
        // adds the remaining attempts, and a 403 with bloqueado gets a fixed lock message. A 401
        // without a count shows the server's error as it is, and a 429 with a plain-text body gets
        // its own message.
        val casos = listOf(
            401 to """{"error":"Credenciales incorrectas.","intentosRestantes":2}""" to
                "Credenciales incorrectas. Te quedan 2 intento(s) antes del bloqueo.",
            403 to """{"bloqueado":true,"error":"Cuenta bloqueada."}""" to
                "Cuenta bloqueada por seguridad (4 intentos fallidos). Revisa tu correo.",
            401 to """{"error":"Usuario desconocido."}""" to "Usuario desconocido.",
            429 to "Too many requests" to "Limite de intentos alcanzado desde tu red. Espera 15 minutos."
        )
        for ((respuesta, esperado) in casos) {
            responder(respuesta.first, respuesta.second)
            a.entrar("ana@correo.example", "mala")
            // The re-enabled button together with the expected text marks the end of this attempt,
            // so the next case's response is not consumed by it.
            esperar { a.findViewById<View>(R.id.btnLoginSubmit).isEnabled && a.texto(R.id.tvLoginStatus) == esperado }
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvLoginStatus).visibility)
        }
        // No refusal left a token behind.
        assertNull(sesion.getToken())
    }

    @Test
    fun sinServidorOfreceElModoOffline() {
        // The saved address now points where nothing listens, so the login request fails to
        // connect.
        sinServidor()
        val a = login()
        a.entrar("ana@correo.example", "secreta1")

        esperarDialogo("Sin conexion con el servidor")
        // Accepting saves a non-empty offline token, which is enough for isLoggedIn, and opens the
        // list.
        pulsarDialogo(AlertDialog.BUTTON_POSITIVE)
        assertEquals(MainActivity::class.java.name, a.siguiente()!!.component!!.className)
        assertEquals("token_offline_local", sesion.getToken())
        assertEquals("ana@correo.example", sesion.getUserEmail())
    }

    @Test
    fun registraYLlenaElCorreo() {
        val a = login()
        responder(201, """{"mensaje":"Usuario registrado."}""")
        a.pulsar(R.id.btnLoginRegister)
        (shadowOf(dialogo()).view as EditText).setText("nuevo@correo.example")
        pulsarDialogo(AlertDialog.BUTTON_POSITIVE)

        esperarDialogo("Registro Exitoso")
        // Confirming the success dialog copies the registered email into the login field.
        pulsarDialogo(AlertDialog.BUTTON_POSITIVE)
        assertEquals("nuevo@correo.example", a.texto(R.id.etLoginEmail))
        assertPeticion("POST", "/api/auth/registro", """{"email":"nuevo@correo.example"}""")

        // The second attempt reuses the dialog as the app shows it, and the 409 yields a toast
        // with the app's own wording rather than the server's error.
        responder(409, """{"error":"El correo ya se encuentra registrado."}""")
        a.pulsar(R.id.btnLoginRegister)
        pulsarDialogo(AlertDialog.BUTTON_POSITIVE)
        esperar { ShadowToast.getTextOfLatestToast() == "El correo ya se encuentra registrado o es invalido." }
    }

    @Test
    fun recuperaLaContrasena() {
        val a = login()
        // The email typed on the login screen reaches the recovery body without any change in the
        // dialog.
        a.escribir(R.id.etLoginEmail, "ana@correo.example")
        responder(200, """{"mensaje":"Enlace enviado."}""")
        a.pulsar(R.id.btnLoginForgot)
        pulsarDialogo(AlertDialog.BUTTON_POSITIVE)

        esperarDialogo("Notificacion Enviada")
        assertPeticion("POST", "/api/auth/olvide-password", """{"email":"ana@correo.example"}""")

        // For this 404 the toast reads the same text as the body's error.
        responder(404, """{"error":"El correo no se encuentra registrado."}""")
        a.pulsar(R.id.btnLoginForgot)
        pulsarDialogo(AlertDialog.BUTTON_POSITIVE)
        esperar { ShadowToast.getTextOfLatestToast() == "El correo no se encuentra registrado." }
    }

    @Test
    fun cambiaLaDireccionDelServidorYLaRestaura() {
        // A second server shows that the new address takes effect, because the first server must
        // then receive nothing.
        val otro = MockWebServer()
        otro.start()
        try {
            val a = login()
            // The service is built on the first address beforehand, so the login can reach otro
            // only if saving an address drops the cached service.
            RetrofitClient.getService(a) // built on the first address
            a.pulsar(R.id.tvConfigServer)
            val campo = shadowOf(dialogo()).view as EditText
            // The dialog opens with the address currently saved.
            assertEquals(server.url("/").toString(), campo.text.toString())
            campo.setText(otro.url("/").toString())
            pulsarDialogo(AlertDialog.BUTTON_POSITIVE)
            assertEquals(otro.url("/").toString(), sesion.getBaseUrl())

            // With no code set, the response is a 200 carrying a token.
            otro.enqueue(MockResponse().setBody("""{"token":"tok-2"}"""))
            a.entrar("ana@correo.example", "secreta1")
            esperar { a.siguiente() != null }
            assertEquals(1, otro.requestCount)
            assertEquals(0, server.requestCount)

            a.pulsar(R.id.tvConfigServer)
            // The negative button restores the default address instead of just closing.
            pulsarDialogo(AlertDialog.BUTTON_NEGATIVE)
            assertEquals("https://api.example/", sesion.getBaseUrl())
        } finally {
            otro.shutdown()
        }
    }

    @Test
    fun muestraYOcultaLaContrasena() {
        val a = login()
        val ojo = a.findViewById<ImageView>(R.id.ivTogglePassword)
        val campo = a.findViewById<EditText>(R.id.etLoginPassword)

        // The first click shows the password with the open-eye icon, and the second hides it again
        // with the crossed eye.
        ojo.performClick()
        assertTrue(campo.transformationMethod is HideReturnsTransformationMethod)
        assertEquals(R.drawable.ic_eye, shadowOf(ojo.drawable).createdFromResId)

        ojo.performClick()
        assertTrue(campo.transformationMethod is PasswordTransformationMethod)
        assertEquals(R.drawable.ic_eye_off, shadowOf(ojo.drawable).createdFromResId)
    }

    @Test
    fun conservaLaSesionEntrePantallas() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without a session, MainActivity sends the user to LoginActivity.
        assertEquals(LoginActivity::class.java.name, main.siguiente()!!.component!!.className)

        iniciarSesion()
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With a saved session, LoginActivity opens MainActivity at once and finishes.
        assertEquals(MainActivity::class.java.name, a.siguiente()!!.component!!.className)
        assertTrue(a.isFinishing)
    }
}
