/*
 * Checks the server's version.json for a newer build and, if the user accepts, downloads the APK
 * and opens the system installer. check fetches and parses the JSON and then calls offer, which
 * shows a dialog. download checks the install permission and queues a DownloadManager job. A
 * broadcast receiver waits for that job and then calls install. Only one receiver is kept at a
 * time, and release must run when the activity is destroyed so that the receiver is unregistered.
 */
package com.fenriza.contadorlive

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File

import org.json.JSONObject

/**
 * Compara la versión instalada con /version.json del servidor y, si hay una más nueva,
 * baja el APK con DownloadManager y abre el instalador.
 */
class Updater(private val activity: Activity, private val api: Api, private val prefs: Prefs) {
    private var receiver: BroadcastReceiver? = null

    /**
     * @param silent true consulta solo si pasó al menos un día desde la anterior.
     * @param onStatus escribe el resultado a la vista. En silencio no se informan los fallos de red.
     */
    fun check(silent: Boolean, onStatus: (String) -> Unit = {}) {
        // 24 * 3600_000 ms is 86,400,000 ms, or one day. A silent call within a day of the last
        // successful read returns without making a request.
        if (silent && System.currentTimeMillis() - prefs.lastUpdateCheck < 24 * 3600_000L) return
        onStatus("Buscando actualizaciones...")
        api.request("GET", "/version.json") { result ->
            result.onSuccess { body ->
                prefs.lastUpdateCheck = System.currentTimeMillis()
                val v = runCatching { JSONObject(body) }.getOrNull()
                if (v == null) { onStatus("No se pudo leer la versión"); return@onSuccess }
                // optInt yields 0 when version_code is missing or not a number, so such a response
                // is reported as up to date.
                if (v.optInt("version_code") > BuildConfig.VERSION_CODE) offer(v)
                else onStatus("Versión ${BuildConfig.VERSION_NAME} · estás al día ✅")
            }
            // Unreadable JSON is reported even in silent mode; only network failures are hidden
            // there.
            if (result.isFailure && !silent) onStatus("No se pudo buscar: ${result.exceptionOrNull()?.message}")
        }
    }

    private fun offer(v: JSONObject) {
        val notes = v.optString("notes").let { if (it.isBlank()) "" else "\n\n$it" }
        AlertDialog.Builder(activity)
            .setTitle("Hay una versión nueva")
            .setMessage("Versión ${v.optString("version_name")} (tienes la ${BuildConfig.VERSION_NAME}).$notes")
            .setPositiveButton("Actualizar") { _, _ ->
                val url = prefs.server.trimEnd('/') + v.optString("url", "/app.apk")
                if (isOnServer(url)) download(url)
            }
            .setNegativeButton("Más tarde", null)
            .show()
    }

    private fun isOnServer(url: String): Boolean {
        val base = Uri.parse(prefs.server)
        val target = Uri.parse(url)
        return target.scheme.equals(base.scheme, ignoreCase = true) &&
            target.host.equals(base.host, ignoreCase = true) &&
            target.port == base.port &&
            target.userInfo == null
    }

    private fun download(url: String) {
        // Sin permiso para instalar apps, se ofrece abrir los ajustes.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity)
                .setMessage("Para actualizar, permite que Extensible Live instale apps. Luego vuelve y pulsa Actualizar otra vez.")
                .setPositiveButton("Abrir ajustes") { _, _ ->
                    activity.startActivity(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                    )
                }
                .show()
            return
        }
        val dest = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return, "ExtensibleLive.apk")
        // Removes any earlier file so the new download lands at the same path that install reads.
        dest.delete()
        val id = (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(
            DownloadManager.Request(Uri.parse(url))
                .setTitle("Extensible Live")
                .setDescription("Descargando actualización")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(dest))
        )
        // Unregisters any previous receiver before this one takes its place.
        release()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // The completion broadcast arrives for every DownloadManager job, so only the one
                // with this id goes on to install.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return
                release()
                install(dest)
            }
        }
        this.receiver = receiver
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else
            activity.registerReceiver(receiver, filter)
    }

    /** Deja de esperar la descarga; la actividad lo llama al destruirse. */
    fun release() {
        // Clearing the field after unregistering means later calls do nothing, since unregistering
        // a receiver that isn't registered throws.
        receiver?.let { activity.unregisterReceiver(it) }
        receiver = null
    }

    private fun install(file: File) {
        // If the download finished without producing the file, no installer is opened.
        if (!file.exists()) return
        // The authority must match a FileProvider declared as the package name plus ".files". The
        // read grant lets the installer open the content URI.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
