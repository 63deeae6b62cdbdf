// Stand-in for a network receipt printer, a device that can't be had here. It listens on a
// loopback port and keeps the bytes of each connection as one job, as a printer prints each one.
package printer

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class ReceiptPrinter(port: Int = 0) : AutoCloseable {
    private val server = ServerSocket(port, 8, InetAddress.getLoopbackAddress())
    private val jobs = LinkedBlockingQueue<ByteArray>()
    val port: Int get() = server.localPort

    init {
        Thread {
            while (!server.isClosed) {
                try {
                    server.accept().use { jobs.add(it.getInputStream().readBytes()) }
                } catch (e: Exception) {
                    // closed
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /** The next job received, or null when none arrives within the wait. */
    fun nextJob(waitMillis: Long = 5000): ByteArray? = jobs.poll(waitMillis, TimeUnit.MILLISECONDS)

    override fun close() = server.close()
}
