// Does the app host's part: builds the options and the callbacks and calls the module's JS entries.
// mvn -q compile exec:java -Dexec.args="ADDRESS PORT", then type lines: "bytes 1 2 255", "close" or text.
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import uts.sdk.modules.wttoTCPSocket.*

fun callback(body: (args: Array<out Any?>) -> Unit) = object : UTSCallback() {
    // Spreads the arguments array into the body, so a lambda can take the first argument apart as
    // (data) or (err).
    override fun invoke(vararg args: Any?) = body(args)
}

fun main(args: Array<String>) {
    val options = ConnectOptionsJSONObject(args.getOrNull(0), args.getOrNull(1)?.toInt())
    val connected = CountDownLatch(1)
    val closed = CountDownLatch(1)
    onMessageByJs(callback { (data) ->
        val numbers = data as UTSArray<*>
        // Each number is narrowed to a byte, and the bytes are read as UTF-8 text.
        val text = String(ByteArray(numbers.size) { (numbers[it] as Number).toByte() }, Charsets.UTF_8)
        println("message: $numbers $text")
    })
    onCloseByJs(callback {
        println("closed")
        closed.countDown()
    })
    connectByJs(options, callback {
        println("connected")
        connected.countDown()
    }, callback { (err) ->
        println("error: ${(err as Err).errMsg}")
        // An error before the connect callback ends the process, because main would otherwise wait
        // on connected forever. Later errors are only printed.
        if (connected.count > 0) exitProcess(1)
    })
    connected.await()
    // This is a daemon thread, so a readln that is still blocked does not keep the process alive
    // after the close.
    thread(isDaemon = true) {
        for (line in generateSequence(::readlnOrNull)) {
            when {
                line.startsWith("bytes ") ->
                    writeByJs(UTSArray<Number>().apply { line.split(" ").drop(1).forEach { add(it.toInt()) } })
                line == "close" -> closeByJs()
                else -> writeStringByJs(line + "\n")
            }
        }
        // The end of input also closes the module, which releases the wait on closed.
        closeByJs()
    }
    closed.await()
}
