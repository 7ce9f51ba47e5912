package k1

// Tags the log line of WebViewCallbackTask's key fetch with its class name.
class a_2
