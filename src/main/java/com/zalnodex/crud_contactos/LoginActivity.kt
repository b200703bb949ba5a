/*
 * Runs the sign-in screen. On creation it goes straight to MainActivity when SessionManager
 * reports a stored session; otherwise it wires the fields and buttons. Login, password recovery
 * and registration each get a service from RetrofitClient and run asynchronously with enqueue, and
 * their results appear in tvStatus, toasts or dialogs. A successful login, or choosing offline
 * mode after a network failure, stores a token and email through SessionManager and then replaces
 * this task with MainActivity. The server dialog writes the base URL into SessionManager and then
 * calls RetrofitClient.resetInstance.
 */
package com.zalnodex.crud_contactos

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnSubmit: Button
    private lateinit var btnForgot: Button
    private lateinit var btnRegister: Button
    private lateinit var tvStatus: TextView
    private lateinit var tvConfigServer: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // sessionManager is assigned before the session check because that check and every later
        // handler read it.
        sessionManager = SessionManager(this)

        // Si ya hay una sesion activa, ir directo a MainActivity
        if (sessionManager.isLoggedIn()) {
            abrirMainActivity()
            // This return comes before setContentView, so the lateinit view fields are never
            // assigned on this path. That is harmless only because abrirMainActivity finishes this
            // activity and no handler that uses them gets wired.
            return
        }

        setContentView(R.layout.activity_login)

        etEmail = findViewById(R.id.etLoginEmail)
        etPassword = findViewById(R.id.etLoginPassword)
        val ivTogglePassword = findViewById<ImageView>(R.id.ivTogglePassword)

        // The click lambda captures this local var, so the visibility state lives only inside this
        // listener. It starts false, matching a field that begins masked.
        var isPasswordVisible = false
        // The safe call means the toggle is simply left unwired if the layout has no view with
        // this id.
        ivTogglePassword?.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                ivTogglePassword.setImageResource(R.drawable.ic_eye) // eye open
            } else {
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                ivTogglePassword.setImageResource(R.drawable.ic_eye_off) // eye closed
            }
            // Changing the transformation method can move the cursor, so it is put back at the end
            // of the text. For example, with 8 characters typed, the selection becomes 8.
            etPassword.setSelection(etPassword.text.length)
        }

        btnSubmit = findViewById(R.id.btnLoginSubmit)
        btnForgot = findViewById(R.id.btnLoginForgot)
        btnRegister = findViewById(R.id.btnLoginRegister)
        tvStatus = findViewById(R.id.tvLoginStatus)
        tvConfigServer = findViewById(R.id.tvConfigServer)

        btnSubmit.setOnClickListener { ejecutarLogin() }
        btnForgot.setOnClickListener { mostrarDialogoOlvidePassword() }
        btnRegister.setOnClickListener { mostrarDialogoRegistro() }
        tvConfigServer.setOnClickListener { mostrarDialogoConfigServidor() }
    }

    private fun ejecutarLogin() {
        val email = etEmail.text.toString().trim()
        // The password is trimmed like the email, so leading or trailing spaces are never sent to
        // the server.
        val password = etPassword.text.toString().trim()

        if (email.isEmpty() || password.isEmpty()) {
            mostrarError("Por favor ingresa tu correo y contrasena.")
            return
        }

        // The button is disabled while the request is in flight so repeated taps cannot enqueue
        // duplicate logins. Both onResponse and onFailure re-enable it and restore its label.
        btnSubmit.isEnabled = false
        btnSubmit.text = "Validando acceso..."
        // Any earlier error is hidden so a stale message does not stay on screen during the new
        // attempt.
        tvStatus.visibility = View.GONE

        val req = LoginRequest(email, password)
        val api = RetrofitClient.getService(this)
        api.login(req).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                btnSubmit.isEnabled = true
                btnSubmit.text = "Iniciar Sesion"

                if (response.isSuccessful) {
                    val body = response.body()
                    // A 2xx status alone is not enough: the body must exist and carry a non-empty
                    // token. Anything else is reported as an invalid authentication reply.
                    if (body != null && !body.token.isNullOrEmpty()) {
                        // Guardar sesión
                        sessionManager.saveAuth(body.token, email)
                        Toast.makeText(this@LoginActivity, "Bienvenido a Nexus Contactos", Toast.LENGTH_SHORT).show()
                        abrirMainActivity()
                    } else {
                        mostrarError("Respuesta de autenticacion invalida.")
                    }
                } else {
                    // An OkHttp error body can be consumed only once, so its text is read here
                    // into errBody and parsed from that string.
                    val errBody = response.errorBody()?.string()
                    try {
                        // The error text is parsed with the same LoginResponse shape. A malformed
                        // body throws, and a null result fails on the field access below. Both
                        // cases fall into the catch block.
                        val errResp = Gson().fromJson(errBody, LoginResponse::class.java)
                        // The order sets priority: a blocked account beats a remaining-attempts
                        // count, and the server's error text or a generic message is shown only
                        // when neither is present. For example, bloqueado false with
                        // intentosRestantes 2 shows "Te quedan 2 intento(s)".
                        if (errResp.bloqueado) {
                            mostrarError("Cuenta bloqueada por seguridad (4 intentos fallidos). Revisa tu correo.")
                        } else if (errResp.intentosRestantes != null) {
                            mostrarError("Credenciales incorrectas. Te quedan ${errResp.intentosRestantes} intento(s) antes del bloqueo.")
                        } else {
                            mostrarError(errResp.error ?: "Error de autenticacion.")
                        }
                    } catch (e: Exception) {
                        // 429 is HTTP Too Many Requests. It gets its own message only when the
                        // error body could not be parsed above.
                        if (response.code() == 429) {
                            mostrarError("Limite de intentos alcanzado desde tu red. Espera 15 minutos.")
                        } else {
                            mostrarError("Credenciales invalidas o error en el servidor.")
                        }
                    }
                }
            }

            // Retrofit calls this for transport failures such as no connection or a timeout. HTTP
            // error statuses go to onResponse instead.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                btnSubmit.isEnabled = true
                btnSubmit.text = "Iniciar Sesion"
                // The message includes the configured base URL so the user can see which address
                // was unreachable and change it through the server dialog.
                AlertDialog.Builder(this@LoginActivity)
                    .setTitle("Sin conexion con el servidor")
                    .setMessage("No se pudo contactar al servidor (${sessionManager.getBaseUrl()}). Deseas ingresar en Modo Offline?")
                    .setPositiveButton("Modo Offline") { _, _ ->
                        sessionManager.saveAuth("token_offline_local", if (email.isEmpty()) "offline@local" else email)
                        // Offline mode stores a fixed local token with the entered email, so the
                        // next launch sees a session and skips this screen.
                        abrirMainActivity()
                    }
                    .setNegativeButton("Reintentar", null)
                    .show()
            }
        })
    }

    private fun mostrarDialogoOlvidePassword() {
        val input = EditText(this).apply {
            hint = "tucorreo@dominio.com"
            // The dialog is prefilled with the login field's email so the user does not have to
            // retype it.
            setText(etEmail.text.toString().trim())
        }
        AlertDialog.Builder(this)
            .setTitle("Recuperar Contrasena")
            .setMessage("Ingresa tu correo. Si existe en el sistema, te enviaremos las instrucciones de restablecimiento.")
            .setView(input)
            .setPositiveButton("Enviar") { _, _ ->
                val emailRecup = input.text.toString().trim()
                // Blank input just closes the dialog without sending any request.
                if (emailRecup.isNotEmpty()) {
                    solicitarRecuperacion(emailRecup)
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun solicitarRecuperacion(email: String) {
        Toast.makeText(this, "Enviando solicitud...", Toast.LENGTH_SHORT).show()
        val api = RetrofitClient.getService(this)
        api.olvidePassword(OlvidePasswordRequest(email)).enqueue(object : Callback<OlvidePasswordResponse> {
            override fun onResponse(call: Call<OlvidePasswordResponse>, response: Response<OlvidePasswordResponse>) {
                // Any non-2xx status is shown as an unregistered email, whatever status code the
                // server returned.
                if (response.isSuccessful) {
                    AlertDialog.Builder(this@LoginActivity)
                        .setTitle("Notificacion Enviada")
                        .setMessage("Se ha enviado un enlace de recuperacion a tu correo electronico.")
                        .setPositiveButton("Entendido", null)
                        .show()
                } else {
                    Toast.makeText(this@LoginActivity, "El correo no se encuentra registrado.", Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<OlvidePasswordResponse>, t: Throwable) {
                Toast.makeText(this@LoginActivity, "Error al contactar servidor: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun mostrarDialogoRegistro() {
        val input = EditText(this).apply {
            hint = "tucorreo@dominio.com"
            setText(etEmail.text.toString().trim())
        }
        AlertDialog.Builder(this)
            .setTitle("Registro de Usuario")
            .setMessage("Ingresa tu correo para generar tu cuenta. Te enviaremos la contrasena generada a tu bandeja de entrada.")
            .setView(input)
            .setPositiveButton("Registrar") { _, _ ->
                val emailReg = input.text.toString().trim()
                if (emailReg.isNotEmpty()) {
                    ejecutarRegistro(emailReg)
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Sends a registration request for the given email. Success opens a dialog that leads back to
     * the login form, and any non-2xx status or network failure is shown as a toast.
     */
    private fun ejecutarRegistro(email: String) {
        Toast.makeText(this, "Registrando usuario...", Toast.LENGTH_SHORT).show()
        val api = RetrofitClient.getService(this)
        api.registro(RegistroRequest(email)).enqueue(object : Callback<RegistroResponse> {
            override fun onResponse(call: Call<RegistroResponse>, response: Response<RegistroResponse>) {
                if (response.isSuccessful) {
                    AlertDialog.Builder(this@LoginActivity)
                        .setTitle("Registro Exitoso")
                        .setMessage("Tu cuenta ha sido creada. Revisa tu correo electronico para obtener la contrasena e iniciar sesion.")
                        .setPositiveButton("Iniciar Sesion") { _, _ ->
                            etEmail.setText(email)
                            // Accepting copies the registered email into the login field and
                            // focuses the password field, ready for the password that arrives by
                            // mail.
                            etPassword.requestFocus()
                        }
                        .show()
                } else {
                    // Every non-2xx status maps to this one message, so the toast cannot tell a
                    // duplicate email from an invalid one.
                    Toast.makeText(this@LoginActivity, "El correo ya se encuentra registrado o es invalido.", Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<RegistroResponse>, t: Throwable) {
                Toast.makeText(this@LoginActivity, "Error de red: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun mostrarDialogoConfigServidor() {
        val input = EditText(this).apply {
            // The input starts with the current base URL so small edits are easy.
            setText(sessionManager.getBaseUrl())
        }
        AlertDialog.Builder(this)
            .setTitle("Direccion del Servidor / VPS")
            .setMessage("Ejemplos:\n- Emulador PC: http://10.0.2.2:4000/\n- Wi-Fi PC: http://192.168.1.X:4000/\n- VPS Produccion: https://api.example/")
            .setView(input)
            .setPositiveButton("Guardar") { _, _ ->
                val nuevaUrl = input.text.toString().trim()
                if (nuevaUrl.isNotEmpty()) {
                    sessionManager.saveBaseUrl(nuevaUrl)
                    // resetInstance is called only after saveBaseUrl, so the stored address is
                    // already the new one by the time the reset runs.
                    RetrofitClient.resetInstance()
                    // The toast reads the URL back from SessionManager, so it shows the value as
                    // stored rather than the raw input.
                    Toast.makeText(this, "Servidor configurado: ${sessionManager.getBaseUrl()}", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Restaurar Default") { _, _ ->
                sessionManager.saveBaseUrl("https://api.example/")
                RetrofitClient.resetInstance()
                Toast.makeText(this, "Restaurado a default: https://api.example/", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    private fun mostrarError(msg: String) {
        // This is the shared error display for validation and login responses. The message stays
        // visible until the next submit hides it.
        tvStatus.text = msg
        tvStatus.visibility = View.VISIBLE
    }

    private fun abrirMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK together with CLEAR_TASK makes MainActivity the root of a fresh task, so Back
        // from it cannot return to this screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        // finish() also ends this instance, which matters for the early return in onCreate, where
        // no layout was ever set.
        finish()
    }
}
