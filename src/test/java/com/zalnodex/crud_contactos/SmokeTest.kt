package com.zalnodex.crud_contactos

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun arranca() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("Iniciar Sesion", a.findViewById<Button>(R.id.btnLoginSubmit).text.toString())
    }
}
