package g4

import android.content.Context

// The loader that WebViewCallbackTask's mode 4 runs; the caller supplies it.
interface d_2 {
    fun a(context: Context, names: Array<String>?)
}
