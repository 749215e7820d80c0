/*
 * Wraps the server's HTTP API: REST calls, a live WebSocket feed and image downloads, all over one
 * shared OkHttp client. Each REST call and socket connection reads the room and PIN from Prefs at
 * the moment it is made, so changed settings apply from the next request on. request is the single
 * REST path, and obj and arr parse its text into JSON. Network work runs on OkHttp threads, and
 * every callback is handed to the main looper through one Handler.
 */
package com.fenriza.contadorlive

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.HashMap
import java.util.concurrent.TimeUnit

/** Cliente REST y WebSocket del servidor, autenticado con sala y PIN. */
class Api(private val prefs: Prefs) {

    /**
     * code is the HTTP status, or 0 when no response arrived at all.
     */
    class ApiError(val code: Int, message: String) : Exception(message)

    private val json = "application/json".toMediaType()
    /**
     * The ping interval keeps the liveState socket alive and makes a dead connection fail, which
     * starts its reconnect.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    private val main = Handler(Looper.getMainLooper())

    private fun url(path: String) = prefs.server.trimEnd('/') + path

    /** Petición REST. Entrega String del cuerpo (vacío si no lo hay) o ApiError con mensaje
     *  limpio. Se garantiza la entrega en el hilo principal. */
    fun request(method: String, path: String, body: Any? = null, cb: (Result<String>) -> Unit) {
        // A null body stays a null request body, as GET requires. Any other object is sent as its
        // toString() with the JSON content type.
        val reqBody = body?.toString()?.toRequestBody(json)
        val req = Request.Builder()
            .url(url(path))
            .header("X-Room", prefs.room)
            .header("X-Pin", prefs.pin)
            .method(method, reqBody)
            .build()
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { cb(Result.failure(ApiError(0, "Sin conexión con el servidor"))) }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the OkHttp thread, before the result is posted.
                val text = response.body?.string() ?: ""
                val result = if (response.isSuccessful) Result.success(text)
                else {
                    // Error bodies are tried as JSON with a "detail" field. If that field is
                    // absent or the body is not JSON, a 404 reads "Error 404".
                    val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull().orEmpty()
                    Result.failure(ApiError(response.code, detail.ifEmpty { "Error ${response.code}" }))
                }
                main.post { cb(result) }
            }
        })
    }

    /**
     * A success whose text is not a valid JSON object becomes a failure through mapCatching, so cb
     * always receives a single Result.
     */
    fun obj(method: String, path: String, body: Any? = null, cb: (Result<JSONObject>) -> Unit) =
        request(method, path, body) { r -> cb(r.mapCatching { JSONObject(it) }) }

    fun arr(path: String, cb: (Result<JSONArray>) -> Unit) =
        request("GET", path, null) { r -> cb(r.mapCatching { JSONArray(it) }) }

    /** WebSocket /ws con reconexión automática. onState recibe el estado, por mensaje.
     *  Devuelve un cerrador. Cada conexión manda room/pin por query. */
    fun liveState(onState: (JSONObject) -> Unit, onConnected: (Boolean) -> Unit): () -> Unit {
        // These are shared by connect, the listener and the returned closer. Setting closed stops
        // any further reconnect.
        var closed = false
        var socket: WebSocket? = null
        fun connect() {
            if (closed) return
            val q = "room=${enc(prefs.room)}&pin=${enc(prefs.pin)}"
            // Only the first "http" is replaced, which turns http into ws and https into wss.
            val wsUrl = url("/ws?$q").replaceFirst("http", "ws")
            socket = http.newWebSocket(Request.Builder().url(wsUrl).build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        main.post { onConnected(true) }
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Frames that are not a JSON object are dropped without calling onState.
                        val m = runCatching { JSONObject(text) }.getOrNull() ?: return
                        main.post { onState(m) }
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        main.post { onConnected(false) }
                        // The retry runs after 3 s on the main thread. connect checks closed
                        // again, so a retry scheduled before closing does nothing.
                        if (!closed) main.postDelayed({ connect() }, 3000)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        main.post { onConnected(false) }
                        if (!closed) main.postDelayed({ connect() }, 3000)
                    }
                })
        }
        connect()
        // closed is set before close(1000), so the onClosed that follows does not schedule a
        // reconnect.
        return {
            closed = true
            socket?.close(1000, null)
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Carga de imagen con caché de Bitmap por URL. No la pinta si la View se reutilizó. */
    private val images = HashMap<String, Bitmap?>()
    fun loadImage(view: ImageView, imageUrl: String) {
        // The tag records the URL the view currently wants. A late download for an older URL is
        // cached but not shown.
        view.tag = imageUrl
        view.setImageDrawable(null)
        if (imageUrl.isBlank()) return
        // A failed decode is stored as null, so that URL shows nothing later without another
        // download. Network failures store nothing and are retried on the next call.
        if (images.containsKey(imageUrl)) {
            view.setImageBitmap(images[imageUrl])
            return
        }
        http.newCall(Request.Builder().url(imageUrl).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                val bmp = response.body?.bytes()?.let {
                    runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull()
                }
                main.post {
                    // The cache is written on the main thread, the same thread where loadImage
                    // reads it.
                    images[imageUrl] = bmp
                    if (view.tag == imageUrl) view.setImageBitmap(bmp)
                }
            }
        })
    }
}
