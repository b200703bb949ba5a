/*
 * Main contacts screen that requires a stored session, loads the contact list from the server and
 * falls back to the local database when the request fails. A successful load replaces the local
 * copy with the server list and then sends any queued offline operations, whose count is shown on
 * the pending button. The `isOnline` flag, set by the last load attempt, decides whether searches
 * go to the server or to the local database. Results from the add and edit screens trigger a fresh
 * load, and logout or a 401 response clears the session and returns to login.
 */
package com.zalnodex.crud_contactos

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    private lateinit var sessionManager: SessionManager
    private lateinit var dbHelper: LocalDatabaseHelper
    private lateinit var tvUserEmail: TextView
    private lateinit var tvNetworkStatus: TextView
    private lateinit var btnSyncPending: Button
    private lateinit var btnLogout: Button
    private lateinit var etBuscar: EditText
    private lateinit var lvContactos: ListView
    private lateinit var btnAgregar: Button

    private lateinit var adapter: ContactoAdapter
    /**
     * Last full list shown, from either the server or the local database; filtered results are
     * never stored here, so clearing the search restores this list.
     */
    private var listaContactos: List<Contacto> = emptyList()
    /**
     * Starts true, so a search typed before the first load finishes tries the server; only
     * `cargarContactos` sets it true and only `cargarModoOffline` sets it false.
     */
    private var isOnline = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before the layout because the session check needs it; if that check fails, the
        // activity finishes before any view or `dbHelper` is initialised.
        sessionManager = SessionManager(this)

        // Validación de sesión al abrir pantalla
        if (!sessionManager.isLoggedIn()) {
            redirigirALogin()
            return
        }

        setContentView(R.layout.activity_main)
        dbHelper = LocalDatabaseHelper(this)

        tvUserEmail = findViewById(R.id.tvUserEmail)
        tvNetworkStatus = findViewById(R.id.tvNetworkStatus)
        btnSyncPending = findViewById(R.id.btnSyncPending)
        btnLogout = findViewById(R.id.btnLogout)
        etBuscar = findViewById(R.id.etBuscar)
        lvContactos = findViewById(R.id.lvContactos)
        btnAgregar = findViewById(R.id.btnAgregar)

        // Mostrar correo de la sesión actual
        tvUserEmail.text = sessionManager.getUserEmail() ?: "usuario@correo.example"

        // Configurar Adaptador del ListView
        adapter = ContactoAdapter(emptyList())
        // The adapter starts empty and is filled when the asynchronous load in `cargarContactos`
        // returns.
        lvContactos.adapter = adapter

        // Shows the locally stored pending count right away, without waiting for the network.
        actualizarBadgePendientes()
        cargarContactos()

        // Navegación a registro
        btnAgregar.setOnClickListener {
            val intent = Intent(this, AgregarActivity::class.java)
            // Request code 1 is not checked later; `onActivityResult` reloads for any `RESULT_OK`.
            startActivityForResult(intent, 1)
        }

        // Botón de sincronización manual
        btnSyncPending.setOnClickListener {
            mostrarDialogoPendientes()
        }

        // Botón de cerrar sesión con diálogo de confirmación
        btnLogout.setOnClickListener {
            mostrarDialogoLogout()
        }

        // Escuchar cambios en la barra de búsqueda en tiempo real
        etBuscar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit, and an empty or all-space text restores the full list in
                // `filtrarContactos`.
                val texto = s?.toString()?.trim() ?: ""
                filtrarContactos(texto)
            }
        })

        // Evento de clic en filas de la lista: redirigir hacia EditarActivity
        lvContactos.setOnItemClickListener { _, _, position, _ ->
            if (position < adapter.count) {
                // The `position < adapter.count` check above keeps this cast within the adapter's
                // current list.
                val contacto = adapter.getItem(position) as Contacto
                val intent = Intent(this, EditarActivity::class.java).apply {
                    putExtra("cc", contacto.cc)
                    putExtra("nombres", contacto.nombres)
                    putExtra("apellidos", contacto.apellidos)
                    putExtra("contacto", contacto.contacto)
                    // Nullable fields are sent as empty strings, so the edit screen always
                    // receives a non-null `String` for these keys.
                    putExtra("direccion", contacto.direccion ?: "")
                    putExtra("fecha_nacimiento", contacto.fecha_nacimiento ?: "")
                    putExtra("profesion", contacto.profesion ?: "")
                }
                startActivityForResult(intent, 2)
            }
        }
    }

    private fun cargarContactos() {
        actualizarBadgePendientes()
        val api = RetrofitClient.getService(this)
        // Retrofit on Android runs these callbacks on the main thread, which is why they update
        // views directly.
        api.obtenerContactos().enqueue(object : Callback<List<Contacto>> {
            override fun onResponse(call: Call<List<Contacto>>, response: Response<List<Contacto>>) {
                if (response.isSuccessful) {
                    isOnline = true
                    tvNetworkStatus.text = "Estado: Online"
                    tvNetworkStatus.setTextColor(Color.parseColor("#10B981"))

                    val remotos = response.body() ?: emptyList()
                    // Sincronizar base de datos local
                    dbHelper.reemplazarContactos(remotos)
                    listaContactos = remotos

                    // Refrescar adaptador
                    adapter.actualizarLista(listaContactos)

                    // Tratar de sincronizar automáticamente cualquier dato pendiente si hay internet
                    if (dbHelper.contarPendientes() > 0) {
                        sincronizarPendientesConServidor()
                    }

                } else if (response.code() == 401) {
                    // Sesión expirada
                    sessionManager.clearSession()
                    Toast.makeText(this@MainActivity, "Sesion expirada (30 min). Inicia sesion de nuevo.", Toast.LENGTH_LONG).show()
                    redirigirALogin()
                } else {
                    // Any other unsuccessful status, for example 500, is handled like a network
                    // failure and shows the code in the status text.
                    cargarModoOffline("Error de servidor (${response.code()})")
                }
            }

            override fun onFailure(call: Call<List<Contacto>>, t: Throwable) {
                cargarModoOffline("Sin conexion con el servidor")
            }
        })
    }

    private fun cargarModoOffline(motivo: String) {
        // From here on, searches use only the local database until a later load succeeds.
        isOnline = false
        tvNetworkStatus.text = "Estado: Modo Offline ($motivo)"
        tvNetworkStatus.setTextColor(Color.parseColor("#F59E0B"))

        listaContactos = dbHelper.obtenerContactos()
        adapter.actualizarLista(listaContactos)
        // Called after the list is read so the badge matches the local state shown.
        actualizarBadgePendientes()

        Toast.makeText(this, "Operando en Modo Offline. Contactos locales: ${listaContactos.size}", Toast.LENGTH_SHORT).show()
    }

    private fun filtrarContactos(query: String) {
        // An empty query restores `listaContactos` without any request.
        if (query.isEmpty()) {
            adapter.actualizarLista(listaContactos)
            return
        }

        if (isOnline) {
            // Intentar búsqueda remota
            val api = RetrofitClient.getService(this)
            api.buscarContactos(query).enqueue(object : Callback<List<Contacto>> {
                override fun onResponse(call: Call<List<Contacto>>, response: Response<List<Contacto>>) {
                    if (response.isSuccessful) {
                        val resultados = response.body() ?: emptyList()
                        // Remote results are shown but not saved to `listaContactos` or the local
                        // table.
                        adapter.actualizarLista(resultados)
                    } else {
                        // Fallback local
                        adapter.actualizarLista(dbHelper.buscarContactos(query))
                    }
                }

                override fun onFailure(call: Call<List<Contacto>>, t: Throwable) {
                    // Fallback local
                    adapter.actualizarLista(dbHelper.buscarContactos(query))
                }
            })
        } else {
            // Buscar directamente localmente offline
            adapter.actualizarLista(dbHelper.buscarContactos(query))
        }
    }

    /**
     * Sends the whole pending queue in one request. Only a successful response clears it, and the
     * cached list is replaced only when the body carries `contactos`. Error statuses and failures
     * leave the queue and the list unchanged and show nothing.
     */
    private fun sincronizarPendientesConServidor() {
        val pendientes = dbHelper.obtenerOperacionesPendientes()
        // An empty queue sends nothing, which also makes the manual button a no-op in that case.
        if (pendientes.isEmpty()) return

        val api = RetrofitClient.getService(this)
        val req = SincronizarRequest(pendientes)
        api.sincronizar(req).enqueue(object : Callback<SincronizarResponse> {
            override fun onResponse(call: Call<SincronizarResponse>, response: Response<SincronizarResponse>) {
                if (response.isSuccessful) {
                    // Vaciar cache local de pendientes
                    dbHelper.limpiarPendientes()
                    actualizarBadgePendientes()

                    // Recargar lista fresca del servidor
                    val actualizados = response.body()?.contactos
                    if (actualizados != null) {
                        dbHelper.reemplazarContactos(actualizados)
                        listaContactos = actualizados
                        adapter.actualizarLista(listaContactos)
                    }
                    Toast.makeText(this@MainActivity, "Sincronizacion completada con exito.", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<SincronizarResponse>, t: Throwable) {
                // Se mantiene en cola local hasta recuperar internet
            }
        })
    }

    private fun actualizarBadgePendientes() {
        val count = dbHelper.contarPendientes()
        // For example, three queued operations show "Pendientes [3]" in amber; zero shows
        // "Pendientes [0]" in slate.
        btnSyncPending.text = "Pendientes [$count]"
        if (count > 0) {
            btnSyncPending.setTextColor(Color.parseColor("#F59E0B"))
        } else {
            btnSyncPending.setTextColor(Color.parseColor("#64748B"))
        }
    }

    private fun mostrarDialogoPendientes() {
        val count = dbHelper.contarPendientes()
        val pendientes = dbHelper.obtenerOperacionesPendientes()

        // The count, not the list size, decides which dialog is shown.
        if (count == 0) {
            AlertDialog.Builder(this)
                .setTitle("Modulo de Pendientes")
                .setMessage("No tienes registros pendientes por sincronizar. Todos tus contactos estan guardados en PostgreSQL.")
                .setPositiveButton("Aceptar", null)
                .show()
            return
        }

        val resumen = StringBuilder()
        resumen.append("Tienes $count operacion(es) guardada(s) localmente:\n\n")
        pendientes.forEachIndexed { i, op ->
            val icono = op.tipo.uppercase()
            // Numbering is one-based: the operation at index 0 appears as "1." followed by its
            // type in upper case, the contact's names and its CC.
            resumen.append("${i + 1}. [$icono] ${op.contacto.nombres} (CC: ${op.contacto.cc})\n")
        }
        resumen.append("\nAl volver el internet se enviaran a la base de datos.")

        AlertDialog.Builder(this)
            .setTitle("Pendientes de Sincronizacion")
            .setMessage(resumen.toString())
            .setPositiveButton("Sincronizar Ahora") { _, _ ->
                Toast.makeText(this, "Iniciando sincronizacion...", Toast.LENGTH_SHORT).show()
                // Manual sync is attempted whatever `isOnline` says; if the request fails, the
                // dialog simply closes and the queue stays.
                sincronizarPendientesConServidor()
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    private fun mostrarDialogoLogout() {
        AlertDialog.Builder(this)
            .setTitle("Cerrar Sesion")
            .setMessage("Deseas salir de tu cuenta?")
            .setPositiveButton("Si, salir") { _, _ ->
                sessionManager.clearSession()
                Toast.makeText(this, "Sesion cerrada.", Toast.LENGTH_SHORT).show()
                redirigirALogin()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun redirigirALogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // These flags clear the task, so Back from login cannot return to this screen; `finish()`
        // then also ends this instance.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both request codes, 1 and 2, reload when they return `RESULT_OK`; a cancelled result
        // leaves the list as it is.
        if (resultCode == RESULT_OK) {
            // Recargar la lista
            cargarContactos()
        }
    }
}
