/*
 * Drives printBytes through the channel against a loopback ReceiptPrinter. The tests check that
 * the bytes arrive unchanged, that a missing bytes argument is rejected without any connection,
 * and that a port with no listener gives PRINT_ERROR.
 */
package ke.co.jihami.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import printer.ReceiptPrinter

@RunWith(RobolectricTestRunner::class)
class PrinterPluginTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The host is always the loopback address, and each test adds its own port and, unless it
     * leaves them out, bytes.
     */
    private fun print(vararg arguments: Pair<String, Any?>) =
        activity.call("universal_pos_printer", "printBytes", mapOf("host" to "127.0.0.1", *arguments)).await().text!!

    @Test
    fun printBytesSendsTheBytesUnchanged() = ReceiptPrinter().use { printer ->
        val receipt = byteArrayOf(0x1b, 0x40) + "Total 250.00\n".toByteArray() + byteArrayOf(0x1d, 0x56, 0x00)
        assertEquals("success true", print("port" to printer.port, "bytes" to receipt))
        assertArrayEquals(receipt, printer.nextJob())
    }

    @Test
    fun printBytesWithoutBytesSendsNothing() = ReceiptPrinter().use { printer ->
        assertTrue(print("port" to printer.port).startsWith("error INVALID_ARGUMENT"))
        // A 200 ms wait is enough here, since no connection should be made at all.
        assertNull(printer.nextJob(200))
    }

    @Test
    fun printBytesReportsAPrinterThatIsNotListening() {
        // The printer is closed as soon as its port is read, so nothing listens there when
        // printBytes connects.
        val port = ReceiptPrinter().use { it.port }
        assertTrue(print("port" to port, "bytes" to byteArrayOf(0x0a)).startsWith("error PRINT_ERROR"))
    }
}
