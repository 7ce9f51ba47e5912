package app.webauth

import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.webkit.WebViewClient

// The caller's handling of the WebView callbacks that WebViewCallbackTask carries to a delegate.
interface WebViewCallbacks<D> {
    fun handleRequest(delegate: D, view: WebView?, realm: String?, account: String?, args: String?, holder: ResultHolder)

    fun handleAuth(delegate: D, view: WebView?, handler: HttpAuthHandler?, clientId: String?, nonce: String?, holder: ResultHolder)
}

open class ClientDelegate(val impl: WebViewCallbacks<ClientDelegate>) : WebViewClient()

open class AuthDelegate(val impl: WebViewCallbacks<AuthDelegate>) : WebViewClient()
