/*
 * Drives WebViewCallbackTask through each of its modes under Robolectric: request and auth
 * callbacks routed to a delegate's impl, a loader followed by a posted runnable, and a key fetch
 * from a local HTTP server that wakes a waiting thread. Recorder keeps every callback's arguments
 * so each test compares whole call lists, and both key-fetch tests share fetchKey.
 */
package app.webauth

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import c4.t
import com.sun.net.httpserver.HttpServer
import g4.d_2
import k1.a_2
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebViewCallbackTaskTest {
    /**
     * Stores each call as a list of its arguments, with the ResultHolder reduced to its value, so
     * a test can see which delegate the holder came from.
     */
    private class Recorder<D> : WebViewCallbacks<D> {
        val calls = mutableListOf<List<Any?>>()

        override fun handleRequest(delegate: D, view: WebView?, realm: String?, account: String?, args: String?, holder: ResultHolder) {
            calls += listOf(delegate, view, realm, account, args, holder.value)
        }

        override fun handleAuth(delegate: D, view: WebView?, handler: HttpAuthHandler?, clientId: String?, nonce: String?, holder: ResultHolder) {
            calls += listOf(delegate, view, handler, clientId, nonce, holder.value)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val view = WebView(app)
    private val clientCalls = Recorder<ClientDelegate>()
    private val authCalls = Recorder<AuthDelegate>()
    private val client = ClientDelegate(clientCalls)
    private val auth = AuthDelegate(authCalls)

    @Test
    fun requestCallbacksReachEachDelegatesImpl() {
        // Modes 0 and 2 reach handleRequest, and the expected holder values are 3 for
        // ClientDelegate and 4 for AuthDelegate.
        WebViewCallbackTask(client, view, "realm", "account", "args", 0).run()
        WebViewCallbackTask(auth, view, "realm", "account", "args", 2).run()
        assertEquals(listOf(listOf(client, view, "realm", "account", "args", 3)), clientCalls.calls)
        assertEquals(listOf(listOf(auth, view, "realm", "account", "args", 4)), authCalls.calls)
    }

    @Test
    fun authCallbacksReachEachDelegatesImpl() {
        val handler = HttpAuthHandler()
        // Modes 1 and 3 reach handleAuth, and the same handler instance must arrive unchanged.
        WebViewCallbackTask(client, view, handler, "id", "nonce", 1).run()
        WebViewCallbackTask(auth, view, handler, "id", "nonce", 3).run()
        assertEquals(listOf(listOf(client, view, handler, "id", "nonce", 3)), clientCalls.calls)
        assertEquals(listOf(listOf(auth, view, handler, "id", "nonce", 4)), authCalls.calls)
    }

    @Test
    fun loaderRunsThenRunnableIsPosted() {
        val loaded = mutableListOf<Any?>()
        var ran = false
        val loader = object : d_2 {
            override fun a(context: Context, names: Array<String>?) {
                loaded.addAll(listOf(context, names))
            }
        }
        val runnable = object : t {
            override fun run() {
                ran = true
            }
        }
        // The expected list shows that the loader gets app rather than the ContextWrapper, gets
        // null names, and runs at once.
        WebViewCallbackTask(loader, ContextWrapper(app), Handler(Looper.getMainLooper()), runnable).run()
        assertEquals(listOf(app, null), loaded)
        assertFalse(ran)
        // The main looper is paused, so a posted runnable runs only when the looper is idled,
        // which is why ran is false before this line.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ran)
    }

    private fun fetchKey(ok: Boolean): String? {
        // Port 0 lets the system pick a free port, which is read back from server.address.port to
        // build the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            val body = """{"kid1":"key one","kid2":"key two"}""".toByteArray()
            it.sendResponseHeaders(if (ok) 200 else 500, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        server.start()
        try {
            val lock = ReentrantLock()
            val condition = lock.newCondition()
            // The preset "earlier" shows whether the task overwrote the result or left it alone.
            val result = Ref.ObjectRef<String?>().apply { element = "earlier" }
            val url = URL("http://127.0.0.1:${server.address.port}/keys")
            // The task's thread starts while this thread holds the lock, and await gives the lock
            // up while it waits. await returns false after 10 seconds with no signal, and that
            // fails the test.
            lock.withLock {
                Thread(WebViewCallbackTask(url, result, "kid2", lock, condition, 5)).start()
                assertTrue(condition.await(10, TimeUnit.SECONDS))
            }
            return result.element
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun keyFetchHandsTheEntryToTheWaiter() {
        assertEquals("key two", fetchKey(true))
    }

    @Test
    fun failedKeyFetchKeepsTheEarlierValueLogsAndStillWakesTheWaiter() {
        // An HTTP 500 still has to signal the waiter, because fetchKey asserts the await, but the
        // result keeps "earlier" and one line is logged under a_2's name.
        assertEquals("earlier", fetchKey(false))
        assertEquals(1, ShadowLog.getLogsForTag(a_2::class.java.name).size)
    }
}
