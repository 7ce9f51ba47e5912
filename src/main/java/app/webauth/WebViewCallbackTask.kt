/*
 * Wraps one of several deferred callbacks in a Runnable so it can be handed to another thread and
 * run later. Each constructor puts its arguments into the same five untyped fields, and run()
 * casts them back according to mode, so what a field holds depends on which constructor built the
 * task. Modes 0 to 3 pass WebView callbacks, together with a new ResultHolder, to a delegate's
 * impl. Mode 4 runs the loader and then posts a runnable. Any other mode fetches a JSON key set
 * over HTTP and hands one entry to a thread waiting on a condition.
 */
package app.webauth

import android.content.Context
import android.os.Handler
import android.util.Log
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import c4.t
import g4.d_2
import k1.a_2
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class WebViewCallbackTask : Runnable {
    // Selects which of the bundled callbacks run() performs.
    val mode: Int
    /**
     * Holds a delegate, the loader or a URL, depending on mode.
     */
    val target: Any?
    val context: Any?
    val value: Serializable?
    val extra: Any?
    val handler: Any?

    constructor(target: Any?, context: Any?, value: String?, extra: Serializable?, handler: Any?, mode: Int) {
        // In modes 0 and 2, run() reads handler back as a String. In the key-fetch mode it expects
        // a URL, an ObjectRef, the key id, a ReentrantLock and a Condition, in that order.
        this.mode = mode
        this.target = target
        this.context = context
        this.value = value
        this.extra = extra
        this.handler = handler
    }

    /**
     * Builds modes 1 and 3, keeping clientId and nonce in the fields that run() passes on after
     * the HttpAuthHandler.
     */
    constructor(client: WebViewClient?, webview: WebView?, handler: HttpAuthHandler?, clientId: String?, nonce: String?, mode: Int) {
        this.mode = mode
        target = client
        context = webview
        this.handler = handler
        value = clientId
        extra = nonce
    }

    constructor(loader: d_2?, context: Context?, handler: Handler?, runnable: t?) {
        // Because value is set to null here, mode 4 always passes a null array to the loader.
        mode = 4
        target = loader
        this.context = context
        value = null
        extra = handler
        this.handler = runnable
    }

    override fun run() {
        when (mode) {
            0 -> {
                // ClientDelegate modes build ResultHolder(3), while AuthDelegate modes use
                // ResultHolder(4).
                val delegate = target as ClientDelegate
                delegate.impl.handleRequest(
                    delegate,
                    context as WebView?,
                    value as String?,
                    extra as String?,
                    handler as String?,
                    ResultHolder(3)
                )
            }
            1 -> {
                val delegate = target as ClientDelegate
                delegate.impl.handleAuth(
                    delegate,
                    context as WebView?,
                    handler as HttpAuthHandler?,
                    value as String?,
                    extra as String?,
                    ResultHolder(3)
                )
            }
            2 -> {
                val delegate = target as AuthDelegate
                delegate.impl.handleRequest(
                    delegate,
                    context as WebView?,
                    value as String?,
                    extra as String?,
                    handler as String?,
                    ResultHolder(4)
                )
            }
            3 -> {
                val delegate = target as AuthDelegate
                delegate.impl.handleAuth(delegate, context as WebView?, handler as HttpAuthHandler?, value as String?, extra as String?, ResultHolder(4))
            }
            4 -> {
                val loader = target as d_2
                // The context must not be null, or !! throws. The runnable is posted only after a
                // returns.
                loader.a((context as Context?)!!.applicationContext, value as Array<String>?)
                (extra as Handler?)!!.post(handler as Runnable)
            }
            else -> {
                // Reads the key set, stores the entry for the key id and wakes the waiting thread.
                val condition = handler as Condition
                val url = target as URL
                val result = context as Ref.ObjectRef<String?>
                val kid = value as String?
                val lock = extra as ReentrantLock
                // openConnection does not connect, so network errors surface inside the try when
                // the stream is read.
                val conn = url.openConnection() as HttpURLConnection
                try {
                    val inputStream = conn.inputStream
                    val response = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).readText()
                    inputStream.close()
                    val obj = JSONObject(response)
                    // optString does not throw when kid is absent, so the catch handles only fetch
                    // or parse failures.
                    result.element = obj.optString(kid)
                } catch (e: Exception) {
                    Log.d(a_2::class.java.name, e.message ?: "Error getting public key")
                } finally {
                    conn.disconnect()
                    // Signalling in finally wakes the waiter even after a failure, when result
                    // still holds its earlier value. The lock must be held to call signal.
                    lock.withLock { condition.signal() }
                }
            }
        }
    }
}
