/*
 * Tests the TCP socket module against a real loopback ServerSocket, driving it through its JS
 * entries and checking its shared state (_socket, _isConnected, _closeCallback). Every callback
 * pushes into a blocking queue, and next() waits up to five seconds for the next item, so the
 * asynchronous connect, reads and close can be checked in order. A test opens a connection,
 * registers the handlers and then acts through the server's side of the socket. After each test,
 * closeModule closes the module if it is still open and waits for its state to clear, because all
 * tests share that state.
 */
package uts.sdk.modules.wttoTCPSocket

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IndexTest {
    /**
     * Port 0 lets the system pick a free port. The five-second accept timeout makes a connect that
     * never arrives fail the test instead of hanging it.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
    private val options = ConnectOptionsJSONObject("127.0.0.1", server.localPort)
    private val connected = LinkedBlockingQueue<Any>()
    private val errors = LinkedBlockingQueue<String>()
    private val messages = LinkedBlockingQueue<ByteArray>()
    private val closes = LinkedBlockingQueue<Any>()

    private fun callback(body: (args: Array<out Any?>) -> Unit) = object : UTSCallback() {
        override fun invoke(vararg args: Any?) = body(args)
    }

    /**
     * Turns each received number back into a byte, so chunks can be compared with what the peer
     * sent.
     */
    private val messageHandler = callback { (data) ->
        messages.add((data as UTSArray<*>).map { (it as Number).toByte() }.toByteArray())
    }

    /**
     * This is volatile because the close handler may run on another thread while closeModule reads
     * the flag on the test thread.
     */
    @Volatile private var sawClose = false
    private val closeHandler = callback {
        sawClose = true
        closes.add(true)
    }

    /**
     * If nothing arrives within five seconds, poll gives null and the !! fails the test.
     */
    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(5, TimeUnit.SECONDS)!!

    private fun connect(options: ConnectOptionsJSONObject = this.options) = connectByJs(
        options,
        callback { connected.add(true) },
        callback { (err) -> errors.add((err as Err).errMsg) },
    )

    // Connects as the host does, registers the handlers once connected and gives the server's side.
    private fun open(): Socket {
        connect()
        val peer = server.accept().apply { soTimeout = 5000 }
        connected.next()
        onMessageByJs(messageHandler)
        onCloseByJs(closeHandler)
        return peer
    }

    // A test that saw the module close leaves it so. The close clears the handlers only after
    // calling the close handler, so the next test waits until it has, lest its handler be cleared.
    @AfterEach
    fun closeModule() {
        if (!sawClose) {
            val closed = LinkedBlockingQueue<Any>()
            onCloseByJs(callback { closed.add(true) })
            closeByJs()
            closed.next()
        }
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        // Waits up to five seconds for the close to clear both the close callback and the socket,
        // so the next test starts from a clear module.
        while (_closeCallback != null || _socket != null) {
            assertTrue(System.nanoTime() < deadline)
            Thread.sleep(1)
        }
        server.close()
    }

    @Test
    fun connectNeedsAddressAndPortThenReachesServer() {
        // A null address or a null port is refused through the error callback before any socket is
        // made, and the connected callback is never called.
        connect(ConnectOptionsJSONObject("127.0.0.1", null))
        connect(ConnectOptionsJSONObject(null, server.localPort))
        assertEquals("address和port不能为空", errors.next())
        assertEquals("address和port不能为空", errors.next())
        assertNull(_socket)
        assertTrue(connected.isEmpty())

        open()
        assertTrue(_isConnected)
    }

    @Test
    fun failedConnectReachesErrorCallbackAndCloses() {
        // Binding a server and closing it at once leaves a port that nothing listens on, so the
        // connect is refused.
        val port = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The close handler is set by hand because a failed connect never reaches open().
        onCloseByJs(closeHandler)
        connect(ConnectOptionsJSONObject("127.0.0.1", port))
        assertEquals("java.net.ConnectException: Connection refused", errors.next())
        closes.next()
        assertFalse(_isConnected)
        assertTrue(connected.isEmpty())
    }

    @Test
    fun writeSendsEachNumberNarrowedToAByte() {
        val peer = open()
        // toByte keeps the low eight bits, so 255 becomes -1 and 256 becomes 0.
        writeByJs(UTSArray<Number>().apply { addAll(listOf(1, 255, 256)) })
        assertArrayEquals(byteArrayOf(1, -1, 0), peer.getInputStream().readNBytes(3))
    }

    @Test
    fun writeStringSendsUtf8() {
        val peer = open()
        // In UTF-8, é takes two bytes, so "hé" is three bytes.
        writeStringByJs("hé")
        assertArrayEquals("hé".toByteArray(Charsets.UTF_8), peer.getInputStream().readNBytes(3))
    }

    @Test
    fun receivedDataReachesHandlerInChunksOfAtMost1024() {
        val peer = open()
        // The 3000 bytes may arrive split in any way, so chunks are gathered until all of them
        // have come, and each chunk must hold 1 to 1024 bytes.
        val sent = ByteArray(3000) { it.toByte() }
        peer.getOutputStream().write(sent)
        val received = ByteArrayOutputStream()
        while (received.size() < sent.size) {
            val chunk = messages.next()
            assertTrue(chunk.size in 1..1024)
            received.write(chunk)
        }
        assertArrayEquals(sent, received.toByteArray())
    }

    @Test
    fun closeTellsHandlerOnceAndEndsTheStream() {
        val peer = open()
        closeByJs()
        closes.next()
        // A read of -1 shows the module closed its socket. The 300 ms poll then checks that the
        // close handler ran only once.
        assertEquals(-1, peer.getInputStream().read())
        assertNull(closes.poll(300, TimeUnit.MILLISECONDS))
        assertTrue(errors.isEmpty())
    }

    @Test
    fun peerEndingTheStreamClosesTheModule() {
        // The peer closing normally gives the module's read an end of stream, which closes the
        // module without reporting an error.
        open().close()
        closes.next()
        assertFalse(_isConnected)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun readErrorReachesErrorCallbackAndCloses() {
        val peer = open()
        // A linger time of zero makes close send a reset, so the module's read fails with a
        // SocketException instead of seeing an end of stream.
        peer.setSoLinger(true, 0)
        peer.close()
        assertTrue(errors.next().startsWith("java.net.SocketException"))
        closes.next()
        assertFalse(_isConnected)
    }

    @Test
    fun reconnectKeepsTheNewConnectionOpen() {
        val oldPeer = open()
        // Connecting again while a connection is open ends the old peer's stream, and the new
        // socket must still send and receive.
        connect()
        val peer = server.accept().apply { soTimeout = 5000 }
        connected.next()
        assertEquals(-1, oldPeer.getInputStream().read())
        // The message handler is registered again before the data flows. The empty closes queue
        // shows that replacing the old connection reached no close handler.
        onMessageByJs(messageHandler)
        writeStringByJs("again")
        assertArrayEquals("again".toByteArray(), peer.getInputStream().readNBytes(5))
        peer.getOutputStream().write(byteArrayOf(7, 8))
        assertArrayEquals(byteArrayOf(7, 8), messages.next())
        assertTrue(errors.isEmpty())
        assertTrue(closes.isEmpty())
    }
}
