package uts.sdk.modules.wttoTCPSocket

// What connect() is given.
class ConnectOptions(val address: String?, val port: Number?)

// The options object as the app's JavaScript hands it to connectByJs.
class ConnectOptionsJSONObject(val address: String? = null, val port: Number? = null)

// The error that the error callbacks receive.
class Err(val errMsg: String)
