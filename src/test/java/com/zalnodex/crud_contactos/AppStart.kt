package com.zalnodex.crud_contactos

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start, not a test (run by start.sh, outside the test run): Robolectric hosts the app,
 * the server setting points at the address given as -Dserver.url, and the manifest's launcher
 * activity opens; what its screen shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Used when no -Dserver.url is given.
        SessionManager(app).saveBaseUrl(System.getProperty("server.url") ?: "http://127.0.0.1:4000/")
        // Drops any service built on a former address.
        RetrofitClient.resetInstance()
        // The activity comes from the manifest's launcher entry, so the start follows whatever it
        // names.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(launcher.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(clase, launcher).setup().get()
        println("${activity.javaClass.simpleName} (servidor: ${SessionManager(app).getBaseUrl()})")
        mostrar(activity.window.decorView, "")
    }

    private fun mostrar(vista: View, sangria: String) {
        // Hidden views and everything under them are left out.
        if (vista.visibility != View.VISIBLE) return
        // An id without a resource name prints none instead of failing.
        val id = if (vista.id > 0) runCatching { vista.resources.getResourceEntryName(vista.id) }.getOrNull() else null
        // An empty field shows its hint in brackets.
        val texto = (vista as? TextView)?.let { t -> t.text.ifEmpty { t.hint?.let { "[$it]" } ?: "" } } ?: ""
        // Views with neither id nor text print nothing, but their children are still visited.
        if (id != null || texto.isNotEmpty()) println("$sangria${vista.javaClass.simpleName} ${id ?: ""} $texto")
        if (vista is ViewGroup) (0 until vista.childCount).forEach { mostrar(vista.getChildAt(it), "$sangria  ") }
    }
}
