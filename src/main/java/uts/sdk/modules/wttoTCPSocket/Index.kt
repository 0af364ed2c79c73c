/*
 * Keeps one TCP client connection in file-level state that every function here shares. connect
 * opens the socket on the "io" dispatcher, stores the socket and its output stream, and reports
 * success; it then reads chunks and hands each to the message callback until the connection ends.
 * write and writeString send through the stored stream on the same dispatcher and report failures
 * to the error callback. close stops the read loop through _isConnected, closes the socket, fires
 * the close callback and drops all callbacks, so onMessage and onClose must be registered again
 * after each close. The ByJs functions adapt UTSCallback arguments and forward to these.
 */
package uts.sdk.modules.wttoTCPSocket

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import java.io.OutputStream
import java.net.Socket

/**
 * Set only once the socket and stream are stored. The read loop polls it, and the catch and
 * end-of-stream paths combine it with the socket identity to tell whether this connection is still
 * current.
 */
var _isConnected = false
var _errorCallback: ((err: Err) -> Unit)? = null
var _closeCallback: (() -> Unit)? = null
var _messageCallback: ((data: UTSArray<Number>) -> Unit)? = null
var _socket: Socket? = null
var _outputStream: OutputStream? = null

fun connect(options: ConnectOptions, connectedCallback: () -> Unit, errorCallback: (err: Err) -> Unit) {
    val address = options.address
    val port = options.port
    if (address == null || port == null) {
        errorCallback(Err("address和port不能为空"))
        return
    }
    // The error callback is installed for write and close only after connectedCallback; errors of
    // the connect and the read loop go to errorCallback itself.
    _errorCallback = null
    UTSAndroid.getDispatcher("io").async {
        var socket: Socket? = null
        try {
            // An earlier connection is torn down here without close(), so its close callback never
            // fires. Its read loop then fails or ends with a socket that no longer matches
            // _socket, and it stays silent.
            if (_isConnected) {
                _isConnected = false
                _socket?.close()
                _closeCallback = null
                _messageCallback = null
                _socket = null
            }
            // Blocks until connected; a failure here leaves socket null, so the catch reports it.
            socket = Socket(address, port.toInt())
            _socket = socket
            _outputStream = socket.getOutputStream()
            val inputStream = socket.getInputStream()
            _isConnected = true
            // 通知连接完成
            connectedCallback()
            // 设置错误回调
            _errorCallback = errorCallback
            val buffer = ByteArray(1024)
            var bytesRead = inputStream.read(buffer)
            // Loop ends when close() clears _isConnected or read() returns -1 at end of stream; at
            // end of stream the peer has closed the connection, so it is closed here too.
            // Each chunk is at most 1024 bytes and need not match the peer's write boundaries.
            while (_isConnected && bytesRead != -1) {
                // The buffer is reused, so only the bytes just read are copied: a 300-byte read
                // yields a 300-element array.
                val data = ByteArray(bytesRead)
                System.arraycopy(buffer, 0, data, 0, bytesRead)
                _messageCallback?.invoke(UTSArray.fromNative(data))
                bytesRead = inputStream.read(buffer)
            }
            if (_isConnected && socket === _socket) close()
        } catch (e: Throwable) {
            // A socket that close() or a reconnect has taken over is no longer this connection's.
            if (socket == null || (_isConnected && socket === _socket)) {
                errorCallback(Err(e.toString()))
                close()
            }
        }
    }
}

/**
 * Runs later on the io dispatcher. If the socket's close throws, the remaining steps are skipped,
 * and the error callback is still set to receive the error.
 */
fun close() {
    UTSAndroid.getDispatcher("io").async {
        try {
            _isConnected = false
            _socket?.close()
            _closeCallback?.invoke()
            _closeCallback = null
            _messageCallback = null
            _errorCallback = null
            _socket = null
        } catch (e: Throwable) {
            _errorCallback?.invoke(Err(e.toString()))
        }
    }
}

fun write(data: UTSArray<Number>) {
    // State is checked on the caller's thread, before the asynchronous send.
    if (_socket == null || !_isConnected) {
        _errorCallback?.invoke(Err("TCP Socket客户端未运行"))
        return
    }
    // A missing stream ends the call silently, without an error.
    if (_outputStream == null) {
        return
    }
    UTSAndroid.getDispatcher("io").async {
        try {
            // Each element is narrowed with toByte, keeping its low 8 bits, so 255 is sent as 0xFF
            // and 256 as 0.
            val data_array = ByteArray(data.length.toInt())
            data.forEach { item, index ->
                data_array[index.toInt()] = data[index].toByte()
            }
            _outputStream?.write(data_array)
            _outputStream?.flush()
        } catch (e: Throwable) {
            _errorCallback?.invoke(Err(e.toString()))
        }
    }
}

fun writeString(data: String) {
    if (_socket == null || !_isConnected) {
        _errorCallback?.invoke(Err("TCP Socket客户端未运行"))
        return
    }
    if (_outputStream == null) {
        return
    }
    UTSAndroid.getDispatcher("io").async {
        try {
            // With UTF-8 encoding, "é" becomes two bytes.
            _outputStream?.write(data.toByteArray(Charsets.UTF_8))
            _outputStream?.flush()
        } catch (e: Throwable) {
            _errorCallback?.invoke(Err(e.toString()))
        }
    }
}

fun onMessage(callback: (data: UTSArray<Number>) -> Unit) {
    _messageCallback = callback
}

fun onClose(callback: () -> Unit) {
    _closeCallback = callback
}

// JS 调用入口：将 UTSCallback 转为函数类型后调用
fun connectByJs(options: ConnectOptionsJSONObject, connectedCallback: UTSCallback, errorCallback: UTSCallback) {
    val options1 = ConnectOptions(options.address, options.port)
    // The wrapper is cached on fnJS, so later calls with the same UTSCallback reuse the same
    // function.
    val connectedCallback1 = (connectedCallback.fnJS ?: run {
        connectedCallback.fnJS = fun() {
            connectedCallback()
        }
        connectedCallback.fnJS
    }) as () -> Unit
    val errorCallback1 = (errorCallback.fnJS ?: run {
        errorCallback.fnJS = fun(err: Err) {
            errorCallback(err)
        }
        errorCallback.fnJS
    }) as (err: Err) -> Unit
    connect(options1, connectedCallback1, errorCallback1)
}

// JS 调用入口
fun closeByJs() {
    close()
}

// JS 调用入口
fun writeByJs(data: UTSArray<Number>) {
    write(data)
}

// JS 调用入口
fun writeStringByJs(data: String) {
    writeString(data)
}

// JS 调用入口：将 UTSCallback 转为函数类型后调用
fun onMessageByJs(callback: UTSCallback) {
    val callback1 = (callback.fnJS ?: run {
        callback.fnJS = fun(data: UTSArray<Number>) {
            callback(data)
        }
        callback.fnJS
    }) as (data: UTSArray<Number>) -> Unit
    onMessage(callback1)
}

// JS 调用入口：将 UTSCallback 转为函数类型后调用
fun onCloseByJs(callback: UTSCallback) {
    val callback1 = (callback.fnJS ?: run {
        callback.fnJS = fun() {
            callback()
        }
        callback.fnJS
    }) as () -> Unit
    onClose(callback1)
}
