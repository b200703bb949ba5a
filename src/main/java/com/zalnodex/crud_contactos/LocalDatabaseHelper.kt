/*
 * Keeps an on-device SQLite copy of the contacts together with a queue of pending contact
 * operations, both in one database file opened through SQLiteOpenHelper. The contactos table is
 * keyed by cc, so the cache holds at most one row per cc and supports bulk replacement, listing,
 * partial search, cc and phone checks, upsert and delete. The pendientes table gets a new
 * autoincrement row on every enqueue, so several operations for the same cc coexist. Callers read
 * that queue in insertion order, and clearing it removes every row at once.
 */
package com.zalnodex.crud_contactos

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The file is created or upgraded lazily, on the first access to readableDatabase or
 * writableDatabase, not when the helper is constructed.
 */
class LocalDatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    // Constantes de tablas
    companion object {
        private const val DATABASE_NAME = "contactos_local.db"
        /**
         * Raising this value makes onUpgrade run on existing installs, which wipes both tables.
         */
        private const val DATABASE_VERSION = 1

        private const val TABLE_CONTACTOS = "contactos"
        private const val TABLE_PENDIENTES = "pendientes"

        // Columnas
        private const val COL_ID = "id"
        /**
         * Holds whatever operation label the caller passes to encolarOperacion; nothing here
         * checks its value.
         */
        private const val COL_TIPO = "tipo"
        private const val COL_CC = "cc"
        private const val COL_NOMBRES = "nombres"
        private const val COL_APELLIDOS = "apellidos"
        private const val COL_CONTACTO = "contacto"
        private const val COL_DIRECCION = "direccion"
        private const val COL_FECHA_NAC = "fecha_nacimiento"
        private const val COL_PROFESION = "profesion"
    }

    // Crea las tablas si la BD se crea por primera vez
    override fun onCreate(db: SQLiteDatabase) {
        // Tabla de contactos en caché
        val createContactosTable = """
            CREATE TABLE $TABLE_CONTACTOS (
                $COL_CC TEXT PRIMARY KEY,
                $COL_NOMBRES TEXT NOT NULL,
                $COL_APELLIDOS TEXT NOT NULL,
                $COL_CONTACTO TEXT NOT NULL,
                $COL_DIRECCION TEXT,
                $COL_FECHA_NAC TEXT,
                $COL_PROFESION TEXT
            )
        """.trimIndent()

        // Tabla de operaciones pendientes
        val createPendientesTable = """
            CREATE TABLE $TABLE_PENDIENTES (
                $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_TIPO TEXT NOT NULL,
                $COL_CC TEXT NOT NULL,
                $COL_NOMBRES TEXT,
                $COL_APELLIDOS TEXT,
                $COL_CONTACTO TEXT,
                $COL_DIRECCION TEXT,
                $COL_FECHA_NAC TEXT,
                $COL_PROFESION TEXT
            )
        """.trimIndent()

        // Runs only when the database file does not exist yet, so later schema changes need a
        // version bump to take effect.
        db.execSQL(createContactosTable)
        db.execSQL(createPendientesTable)
    }

    // Se ejecuta si se cambia la versión de la BD
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Dropping discards the cached contacts and any operations still queued; onCreate then
        // rebuilds both tables empty.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_CONTACTOS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_PENDIENTES")
        onCreate(db)
    }

    // CACHÉ DE CONTACTOS

    // Borra todo y guarda la lista recibida
    fun reemplazarContactos(contactos: List<Contacto>) {
        val db = writableDatabase
        // The delete and all inserts form one unit: if an exception escapes before
        // setTransactionSuccessful, endTransaction rolls back and the previous cache stays intact.
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM $TABLE_CONTACTOS") // Borra caché anterior

            for (c in contactos) {
                val cv = ContentValues().apply {
                    put(COL_CC, c.cc)
                    put(COL_NOMBRES, c.nombres)
                    put(COL_APELLIDOS, c.apellidos)
                    put(COL_CONTACTO, c.contacto)
                    put(COL_DIRECCION, c.direccion)
                    put(COL_FECHA_NAC, c.fecha_nacimiento)
                    put(COL_PROFESION, c.profesion)
                }
                // Reemplaza si ya existe ese CC
                db.insertWithOnConflict(TABLE_CONTACTOS, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun obtenerContactos(): List<Contacto> {
        val lista = mutableListOf<Contacto>()
        // Ordered by nombres using SQLite's default binary collation, so uppercase initials sort
        // before lowercase ones.
        val cursor = readableDatabase.query(
            TABLE_CONTACTOS, null, null, null, null, null, "$COL_NOMBRES ASC"
        )
        cursor.use {
            while (it.moveToNext()) {
                // Nullable columns (direccion, fecha_nacimiento, profesion) come back as null from
                // getString when unset.
                lista.add(Contacto(
                    cc = it.getString(it.getColumnIndexOrThrow(COL_CC)),
                    nombres = it.getString(it.getColumnIndexOrThrow(COL_NOMBRES)),
                    apellidos = it.getString(it.getColumnIndexOrThrow(COL_APELLIDOS)),
                    contacto = it.getString(it.getColumnIndexOrThrow(COL_CONTACTO)),
                    direccion = it.getString(it.getColumnIndexOrThrow(COL_DIRECCION)),
                    fecha_nacimiento = it.getString(it.getColumnIndexOrThrow(COL_FECHA_NAC)),
                    profesion = it.getString(it.getColumnIndexOrThrow(COL_PROFESION))
                ))
            }
        }
        return lista
    }

    // Busca contactos en el caché local (soporta coincidencias parciales)
    fun buscarContactos(q: String): List<Contacto> {
        val lista = mutableListOf<Contacto>()
        val db = readableDatabase
        val query = """
        SELECT * FROM $TABLE_CONTACTOS 
        WHERE $COL_NOMBRES LIKE ? OR $COL_APELLIDOS LIKE ? OR $COL_CC LIKE ? OR $COL_CONTACTO LIKE ?
        ORDER BY $COL_NOMBRES ASC
    """.trimIndent()

        // The term is trimmed and wrapped for a substring match, so "  ana " becomes "%ana%" and
        // matches "Mariana". Any % or _ typed by the user act as LIKE wildcards, and SQLite's LIKE
        // ignores case only for ASCII letters.
        val busqueda = "%${q.trim()}%"
        // The same pattern fills all four placeholders, so a match in any of nombres, apellidos,
        // cc or contacto returns the row.
        val cursor = db.rawQuery(query, arrayOf(busqueda, busqueda, busqueda, busqueda))
        cursor.use {
            while (it.moveToNext()) {
                lista.add(Contacto(
                    cc = it.getString(it.getColumnIndexOrThrow(COL_CC)),
                    nombres = it.getString(it.getColumnIndexOrThrow(COL_NOMBRES)),
                    apellidos = it.getString(it.getColumnIndexOrThrow(COL_APELLIDOS)),
                    contacto = it.getString(it.getColumnIndexOrThrow(COL_CONTACTO)),
                    direccion = it.getString(it.getColumnIndexOrThrow(COL_DIRECCION)),
                    fecha_nacimiento = it.getString(it.getColumnIndexOrThrow(COL_FECHA_NAC)),
                    profesion = it.getString(it.getColumnIndexOrThrow(COL_PROFESION))
                ))
            }
        }
        return lista
    }

    // Verifica si el CC o el teléfono ya existen en el caché local
    fun existeCc(cc: String): Boolean {
        val db = readableDatabase
        // cc is the primary key, so the count is 0 or 1.
        val cursor = db.query(TABLE_CONTACTOS, arrayOf(COL_CC), "$COL_CC = ?", arrayOf(cc), null, null, null)
        val existe = cursor.count > 0
        cursor.close()
        return existe
    }

    fun existeTelefono(telefono: String, excluirCc: String? = null): Boolean {
        val db = readableDatabase
        // An empty excluirCc is treated like null. Otherwise the row with that cc is skipped, so a
        // contact's own number does not count as taken.
        val cursor = if (excluirCc.isNullOrEmpty()) {
            db.query(TABLE_CONTACTOS, arrayOf(COL_CC), "$COL_CONTACTO = ?", arrayOf(telefono), null, null, null)
        } else {
            db.query(TABLE_CONTACTOS, arrayOf(COL_CC), "$COL_CONTACTO = ? AND $COL_CC != ?", arrayOf(telefono, excluirCc), null, null, null)
        }
        val existe = cursor.count > 0
        cursor.close()
        return existe
    }

    // Guarda o reemplaza un contacto en el caché local
    fun guardarContactoLocal(c: Contacto) {
        val db = writableDatabase
        val cv = ContentValues().apply {
            put(COL_CC, c.cc)
            put(COL_NOMBRES, c.nombres)
            put(COL_APELLIDOS, c.apellidos)
            put(COL_CONTACTO, c.contacto)
            put(COL_DIRECCION, c.direccion)
            put(COL_FECHA_NAC, c.fecha_nacimiento)
            put(COL_PROFESION, c.profesion)
        }
        // Works as an upsert: an existing row with the same cc is deleted and the new values are
        // inserted in its place.
        db.insertWithOnConflict(TABLE_CONTACTOS, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun eliminarContactoLocal(cc: String) {
        val db = writableDatabase
        // Deleting a cc that is not cached affects no rows and raises no error.
        db.delete(TABLE_CONTACTOS, "$COL_CC = ?", arrayOf(cc))
    }

    // COLA DE ACCIONES PENDIENTES

    // Guarda la operación en la cola de pendientes
    fun encolarOperacion(tipo: String, c: Contacto) {
        val db = writableDatabase
        val cv = ContentValues().apply {
            put(COL_TIPO, tipo)
            put(COL_CC, c.cc)
            put(COL_NOMBRES, c.nombres)
            put(COL_APELLIDOS, c.apellidos)
            put(COL_CONTACTO, c.contacto)
            put(COL_DIRECCION, c.direccion)
            put(COL_FECHA_NAC, c.fecha_nacimiento)
            put(COL_PROFESION, c.profesion)
        }
        // Always appends a new row and never replaces an existing one, so an edit followed by a
        // delete of the same cc stays as two ordered entries.
        db.insert(TABLE_PENDIENTES, null, cv)
    }

    fun obtenerOperacionesPendientes(): List<OperacionPendiente> {
        val lista = mutableListOf<OperacionPendiente>()
        val cursor = readableDatabase.query(
            TABLE_PENDIENTES, null, null, null, null, null, "$COL_ID ASC" // Las procesa en orden de inserción
        )
        cursor.use {
            while (it.moveToNext()) {
                val operacion = OperacionPendiente(
                    tipo = it.getString(it.getColumnIndexOrThrow(COL_TIPO)),
                    contacto = Contacto(
                        cc = it.getString(it.getColumnIndexOrThrow(COL_CC)),
                        nombres = it.getString(it.getColumnIndexOrThrow(COL_NOMBRES)) ?: "",
                        apellidos = it.getString(it.getColumnIndexOrThrow(COL_APELLIDOS)) ?: "",
                        contacto = it.getString(it.getColumnIndexOrThrow(COL_CONTACTO)) ?: "",
                        direccion = it.getString(it.getColumnIndexOrThrow(COL_DIRECCION)),
                        fecha_nacimiento = it.getString(it.getColumnIndexOrThrow(COL_FECHA_NAC)),
                        profesion = it.getString(it.getColumnIndexOrThrow(COL_PROFESION))
                    )
                )
                lista.add(operacion)
            }
        }
        return lista
    }

    // Vacía la cola de pendientes
    fun limpiarPendientes() {
        // Deletes every queued row in one statement. Because of AUTOINCREMENT, later ids keep
        // counting up from the previous highest value instead of restarting.
        writableDatabase.execSQL("DELETE FROM $TABLE_PENDIENTES")
    }

    fun contarPendientes(): Int {
        val cursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE_PENDIENTES", null)
        var count = 0
        // COUNT(*) yields exactly one row. The moveToFirst guard only keeps count at 0 if no row
        // comes back.
        if (cursor.moveToFirst()) { count = cursor.getInt(0) }
        cursor.close()
        return count
    }
}
