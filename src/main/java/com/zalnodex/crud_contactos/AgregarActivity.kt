/*
 * Collects a new contact from a form, checks it in a fixed order and sends it with
 * ApiService.agregarContacto. Required fields are checked first, then digit-only formats, then
 * duplicate cédula or phone in the local database. A failing check shows a dialog and stops. A
 * successful response stores the contact locally and closes the screen with RESULT_OK. A server
 * error shows the message from the error body. A network failure stores the contact locally,
 * queues a "crear" operation and also closes with RESULT_OK.
 */
package com.zalnodex.crud_contactos

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AgregarActivity : AppCompatActivity() {

    /**
     * The local store rejects duplicates before the request is sent, and it keeps the contact
     * after either outcome of the request.
     */
    private lateinit var dbHelper: LocalDatabaseHelper

    private lateinit var etCC: EditText
    private lateinit var etNombres: EditText
    private lateinit var etApellidos: EditText
    private lateinit var etContacto: EditText
    private lateinit var etDireccion: EditText
    private lateinit var etFechaNac: EditText
    private lateinit var etProfesion: EditText
    private lateinit var btnGuardar: Button
    private lateinit var btnCancelar: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agregar)

        // Inicializar la base de datos local
        dbHelper = LocalDatabaseHelper(this)

        // Mapear vistas de la interfaz
        etCC = findViewById(R.id.etCC)
        etNombres = findViewById(R.id.etNombres)
        etApellidos = findViewById(R.id.etApellidos)
        etContacto = findViewById(R.id.etContacto)
        etDireccion = findViewById(R.id.etDireccion)
        etFechaNac = findViewById(R.id.etFechaNac)
        etProfesion = findViewById(R.id.etProfesion)
        btnGuardar = findViewById(R.id.btnGuardar)
        btnCancelar = findViewById(R.id.btnCancelar)

        // Acciones de los botones
        btnGuardar.setOnClickListener {
            // Each tap re-reads and re-validates every field. The button is disabled while a
            // request is pending, so this button cannot start a second request.
            ejecutarGuardarContacto()
        }

        btnCancelar.setOnClickListener {
            finish() // Cerrar la pantalla y volver atrás
        }
    }

    /**
     * Returns early at the first failed check. The values are trimmed first, so " 1234 " is
     * checked and sent as "1234".
     */
    private fun ejecutarGuardarContacto() {
        // Obtener los valores de los campos requeridos
        val cc = etCC.text.toString().trim()
        val nombres = etNombres.text.toString().trim()
        val apellidos = etApellidos.text.toString().trim()
        val contacto = etContacto.text.toString().trim()

        // Validación de campos obligatorios
        if (cc.isEmpty() || nombres.isEmpty() || apellidos.isEmpty() || contacto.isEmpty()) {
            mostrarAlerta("Campos Requeridos", "Cedula, Nombres, Apellidos y Telefono son campos obligatorios.")
            return
        }

        // VALIDACIÓN 1: La cédula debe ser estrictamente numérica
        if (!cc.matches(Regex("^[0-9]{4,15}$"))) {
            // The pattern is anchored, so "1234" passes, while "123" (only 3 digits) and "12a45"
            // (contains a letter) fail.
            mostrarAlerta("Cedula Invalida", "La cedula debe contener solo numeros (entre 4 y 15 digitos).")
            return
        }

        // VALIDACIÓN 2: El teléfono debe ser estrictamente numérico
        if (!contacto.matches(Regex("^[0-9]{7,15}$"))) {
            // "3001234567" (10 digits) passes; "300-1234" fails on the dash and "123456" fails on
            // its length.
            mostrarAlerta("Telefono Invalido", "El telefono debe contener solo numeros (entre 7 y 15 digitos).")
            return
        }

        // VALIDACIÓN 3: Evitar números en nombres y apellidos
        if (nombres.matches(Regex(".*[0-9].*")) || apellidos.matches(Regex(".*[0-9].*"))) {
            // matches needs the whole string to match, so the .* on each side makes this true when
            // any digit appears anywhere, as in "Ana2".
            mostrarAlerta("Texto Invalido", "Los nombres y apellidos no pueden contener numeros.")
            return
        }

        // VALIDACIÓN 4: Evitar duplicados localmente
        if (dbHelper.existeCc(cc)) {
            // Duplicates are checked only against the local database. A rejection from the server
            // is handled in the else branch of onResponse.
            mostrarAlerta("Cedula Ya Registrada", "Ya tienes un contacto registrado con esa cedula en el sistema.")
            return
        }

        if (dbHelper.existeTelefono(contacto)) {
            mostrarAlerta("Telefono Ya Registrado", "Ya tienes un contacto registrado con ese numero telefonico.")
            return
        }

        // Crear el objeto Contacto con campos opcionales (si están vacíos, se envía null)
        val direccion = etDireccion.text.toString().trim().takeIf { it.isNotEmpty() }
        // takeIf turns an empty trimmed field into null, so blank optional fields are sent as null
        // rather than "".
        val fechaNac = etFechaNac.text.toString().trim().takeIf { it.isNotEmpty() }
        val profesion = etProfesion.text.toString().trim().takeIf { it.isNotEmpty() }

        // The same object is sent to the server and written locally, so the stored copy matches
        // what was sent.
        val nuevoContacto = Contacto(
            cc = cc,
            nombres = nombres,
            apellidos = apellidos,
            contacto = contacto,
            direccion = direccion,
            fecha_nacimiento = fechaNac,
            profesion = profesion
        )

        // Deshabilitar botón mientras se guarda
        btnGuardar.isEnabled = false
        // onResponse and onFailure both re-enable the button, so every finished call restores it.
        btnGuardar.text = "Guardando..."

        // enqueue runs the call asynchronously. On Android, Retrofit delivers these callbacks on
        // the main thread, which lets them touch views directly.
        val api = RetrofitClient.getService(this)
        api.agregarContacto(nuevoContacto).enqueue(object : Callback<Contacto> {
            override fun onResponse(call: Call<Contacto>, response: Response<Contacto>) {
                btnGuardar.isEnabled = true
                btnGuardar.text = "Guardar"

                // isSuccessful means HTTP 2xx. The response body is ignored, and the locally built
                // nuevoContacto is stored instead.
                if (response.isSuccessful) {
                    dbHelper.guardarContactoLocal(nuevoContacto) // Guardar también en local
                    Toast.makeText(this@AgregarActivity, "Contacto guardado correctamente.", Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    // The error body may be null, and string() consumes it. Gson returns null for
                    // a null body and throws for invalid JSON, and both cases leave the default
                    // message.
                    val errorJson = response.errorBody()?.string()
                    var mensajeError = "Error al guardar contacto."
                    try {
                        val errorResponse = Gson().fromJson(errorJson, ApiErrorResponse::class.java)
                        // For example, a body {"error":"x"} replaces the default text, while {} or
                        // {"error":""} keeps it.
                        if (!errorResponse?.error.isNullOrEmpty()) {
                            mensajeError = errorResponse.error
                        }
                    } catch (e: Exception) {}
                    mostrarAlerta("Aviso del Servidor", mensajeError)
                }
            }

            // Called for transport problems such as having no connection, not for HTTP error
            // codes.
            override fun onFailure(call: Call<Contacto>, t: Throwable) {
                btnGuardar.isEnabled = true
                btnGuardar.text = "Guardar"

                // Guardar localmente y encolar para sincronizar
                dbHelper.guardarContactoLocal(nuevoContacto)
                // Queues this contact under "crear" so that it can be sent later; onResponse never
                // queues.
                dbHelper.encolarOperacion("crear", nuevoContacto)

                Toast.makeText(this@AgregarActivity, "Modo Offline: Contacto guardado localmente. Se guardara en la base de datos al volver la conexion.", Toast.LENGTH_LONG).show()
                // The same result code is returned here as on a server save.
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    /**
     * The dialog's Aceptar button only dismisses it, and the form stays filled so the user can
     * correct it.
     */
    private fun mostrarAlerta(titulo: String, mensaje: String) {
        AlertDialog.Builder(this)
            .setTitle(titulo)
            .setMessage(mensaje)
            .setPositiveButton("Aceptar", null)
            .show()
    }
}
