/*
 * Lets the user edit or delete one contact, pre-filling the form from intent extras and keeping
 * the cedula fixed as the record key. Saving checks the fields on the device and then sends the
 * update through Retrofit. On a server success the local database is updated too; on a network
 * failure the change is written locally and queued as an "editar" operation for later sync.
 * Deleting asks for confirmation first and follows the same pattern with an "eliminar" operation.
 * Every completed path sets RESULT_OK before finishing, while a server-side error keeps the screen
 * open.
 */
package com.zalnodex.crud_contactos

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditarActivity : AppCompatActivity() {

    private lateinit var tvCC: TextView
    private lateinit var etNombres: EditText
    private lateinit var etApellidos: EditText
    private lateinit var etContacto: EditText
    private lateinit var etDireccion: EditText
    private lateinit var etFechaNac: EditText
    private lateinit var etProfesion: EditText
    private lateinit var btnGuardar: Button
    private lateinit var btnEliminar: Button
    private lateinit var btnCancelar: Button

    private lateinit var dbHelper: LocalDatabaseHelper
    /**
     * Key used for the duplicate-phone check, the update call and the delete call. It is read once
     * in onCreate, shown read-only, and stays "" when the extra is missing.
     */
    private var ccOriginal: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editar)

        dbHelper = LocalDatabaseHelper(this)

        tvCC = findViewById(R.id.tvCC)
        etNombres = findViewById(R.id.etNombres)
        etApellidos = findViewById(R.id.etApellidos)
        etContacto = findViewById(R.id.etContacto)
        etDireccion = findViewById(R.id.etDireccion)
        etFechaNac = findViewById(R.id.etFechaNac)
        etProfesion = findViewById(R.id.etProfesion)
        btnGuardar = findViewById(R.id.btnGuardar)
        btnEliminar = findViewById(R.id.btnEliminar)
        btnCancelar = findViewById(R.id.btnCancelar)

        // Recuperar datos recibidos en el intent
        ccOriginal = intent.getStringExtra("cc") ?: ""
        tvCC.text = "Cedula: $ccOriginal"
        
        // A missing extra becomes an empty field. On save, an empty optional field turns into null
        // and an empty required field is rejected.
        etNombres.setText(intent.getStringExtra("nombres") ?: "")
        etApellidos.setText(intent.getStringExtra("apellidos") ?: "")
        etContacto.setText(intent.getStringExtra("contacto") ?: "")
        etDireccion.setText(intent.getStringExtra("direccion") ?: "")
        etFechaNac.setText(intent.getStringExtra("fecha_nacimiento") ?: "")
        etProfesion.setText(intent.getStringExtra("profesion") ?: "")

        btnGuardar.setOnClickListener {
            ejecutarGuardarCambios()
        }

        btnEliminar.setOnClickListener {
            mostrarConfirmacionEliminar()
        }

        btnCancelar.setOnClickListener {
            finish()
        }
    }

    /**
     * The checks run in order, and the first one that fails shows a dialog and returns, so no
     * request is sent unless all of them pass.
     */
    private fun ejecutarGuardarCambios() {
        val nombres = etNombres.text.toString().trim()
        val apellidos = etApellidos.text.toString().trim()
        val contacto = etContacto.text.toString().trim()
        val direccion = etDireccion.text.toString().trim()
        val fechaNac = etFechaNac.text.toString().trim()
        val profesion = etProfesion.text.toString().trim()

        // 1. Validaciones
        if (nombres.isEmpty() || apellidos.isEmpty() || contacto.isEmpty()) {
            mostrarAlerta("Campos Requeridos", "Nombres, Apellidos y Telefono son obligatorios.")
            return
        }

        // Accepts digits only, 7 to 15 of them: "3001234567" passes, while "300 123 4567" and
        // "123456" fail.
        if (!contacto.matches(Regex("^[0-9]{7,15}$"))) {
            mostrarAlerta("Telefono Invalido", "El telefono debe contener solo numeros (entre 7 y 15 digitos).")
            return
        }

        // Rejects a digit anywhere in either field, so "Ana2" fails, but spaces and accented
        // letters pass.
        if (nombres.matches(Regex(".*[0-9].*")) || apellidos.matches(Regex(".*[0-9].*"))) {
            mostrarAlerta("Texto Invalido", "Los nombres y apellidos no pueden contener numeros.")
            return
        }

        // Buscar si el telefono ya existe en otro registro distinto
        if (dbHelper.existeTelefono(contacto, ccOriginal)) {
            mostrarAlerta("Telefono Duplicado", "Ya tienes otro contacto registrado con ese numero telefonico.")
            return
        }

        // 2. Empaquetar actualizado
        val contactoActualizado = Contacto(
            cc = ccOriginal,
            nombres = nombres,
            apellidos = apellidos,
            contacto = contacto,
            direccion = if (direccion.isEmpty()) null else direccion,
            fecha_nacimiento = if (fechaNac.isEmpty()) null else fechaNac,
            profesion = if (profesion.isEmpty()) null else profesion
        )

        // Disabling the button keeps repeated taps from sending the same update twice while the
        // call is pending. Both callbacks re-enable it.
        btnGuardar.isEnabled = false
        btnGuardar.text = "Actualizando..."

        val apiService = RetrofitClient.getService(this)

        // 3. Llamada al Servidor
        apiService.actualizarContacto(ccOriginal, contactoActualizado).enqueue(object : Callback<Contacto> {
            // Only a non-2xx HTTP response reaches the else branch. The local row is written only
            // after the server accepts the change, so a rejected update leaves it as it was.
            override fun onResponse(call: Call<Contacto>, response: Response<Contacto>) {
                btnGuardar.isEnabled = true
                btnGuardar.text = "Guardar"

                if (response.isSuccessful) {
                    dbHelper.guardarContactoLocal(contactoActualizado)
                    Toast.makeText(this@EditarActivity, "Contacto actualizado correctamente.", Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                } else {
                    // The error body is read and parsed as ApiErrorResponse. If it is missing, is
                    // not valid JSON, or has an empty error field, the generic message stays.
                    val errorJson = response.errorBody()?.string()
                    var mensajeError = "Error al actualizar contacto."
                    try {
                        val errorRes = Gson().fromJson(errorJson, ApiErrorResponse::class.java)
                        if (errorRes != null && !errorRes.error.isNullOrEmpty()) mensajeError = errorRes.error
                    } catch(e: Exception) {}
                    mostrarAlerta("Aviso del Servidor", mensajeError)
                }
            }

            // Any transport failure, such as having no connection, is treated as offline. The
            // local row is written first, then the same Contacto object is queued, so the later
            // sync sends exactly the data now shown locally.
            override fun onFailure(call: Call<Contacto>, t: Throwable) {
                // MODO OFFLINE: Actualizar localmente y encolar operacion
                btnGuardar.isEnabled = true
                btnGuardar.text = "Guardar"

                dbHelper.guardarContactoLocal(contactoActualizado)
                dbHelper.encolarOperacion("editar", contactoActualizado)

                Toast.makeText(
                    this@EditarActivity,
                    "Modo Offline: Cambios guardados localmente. Se sincronizaran al volver el internet.",
                    Toast.LENGTH_LONG
                ).show()
                setResult(RESULT_OK)
                finish()
            }
        })
    }

    private fun mostrarConfirmacionEliminar() {
        AlertDialog.Builder(this)
            .setTitle("Confirmar Eliminacion")
            .setMessage("Estas seguro de que deseas eliminar este contacto?")
            .setPositiveButton("Si, eliminar") { _, _ ->
                ejecutarEliminarContacto()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Mirrors the save flow, except that a server rejection is reported only with a toast and the
     * local record is kept.
     */
    private fun ejecutarEliminarContacto() {
        btnEliminar.isEnabled = false
        btnEliminar.text = "Eliminando..."

        val apiService = RetrofitClient.getService(this)

        apiService.eliminarContacto(ccOriginal).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                btnEliminar.isEnabled = true
                btnEliminar.text = "Eliminar"

                if (response.isSuccessful) {
                    dbHelper.eliminarContactoLocal(ccOriginal)
                    Toast.makeText(this@EditarActivity, "Contacto eliminado correctamente.", Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                } else {
                    Toast.makeText(this@EditarActivity, "Error al eliminar en el servidor.", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                // MODO OFFLINE: Eliminar localmente y encolar operacion
                btnEliminar.isEnabled = true
                btnEliminar.text = "Eliminar"

                dbHelper.eliminarContactoLocal(ccOriginal)
                // The queued Contacto is built positionally from ccOriginal and the current,
                // untrimmed text of the names, surnames and phone fields.
                dbHelper.encolarOperacion("eliminar", Contacto(ccOriginal, etNombres.text.toString(), etApellidos.text.toString(), etContacto.text.toString()))

                Toast.makeText(
                    this@EditarActivity,
                    "Modo Offline: Contacto eliminado localmente. Se sincronizara con el servidor al reconectar.",
                    Toast.LENGTH_LONG
                ).show()
                setResult(RESULT_OK)
                finish()
            }
        })
    }

    /**
     * Shared by the validation checks and the server-error path; its single button only closes the
     * dialog.
     */
    private fun mostrarAlerta(titulo: String, mensaje: String) {
        AlertDialog.Builder(this)
            .setTitle(titulo)
            .setMessage(mensaje)
            .setPositiveButton("Aceptar", null)
            .show()
    }
}
