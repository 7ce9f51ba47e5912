package c4

// The runnable that WebViewCallbackTask's mode 4 posts; the caller supplies it.
interface t : Runnable
