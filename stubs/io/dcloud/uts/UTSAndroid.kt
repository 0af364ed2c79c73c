// Stand-in for the app host's UTS runtime (io.dcloud.uts), which no registry serves: only what the
// module calls, so that it runs outside the app.
package io.dcloud.uts

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object UTSAndroid {
    // A pool that grows as needed, so that a connection's read loop runs beside the other blocks; its
    // threads are daemons, so that a program can end.
    private val threads = Executors.newCachedThreadPool { task -> Thread(task).apply { isDaemon = true } }

    /**
     * This stub ignores the name, so every dispatcher runs its blocks on the shared pool. In the
     * UTS runtime, "main" instead runs blocks on the Android main thread.
     */
    fun getDispatcher(name: String): UTSDispatcher = UTSDispatcher(threads)
}

class UTSDispatcher(private val threads: ExecutorService) {
    fun async(block: () -> Unit) {
        threads.execute(block)
    }
}
