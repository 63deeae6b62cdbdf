/*
 * Replays a file of channel calls against MainActivity, printing each answer, the report
 * notification and the bound view. A loopback ReceiptPrinter on printerPort catches whatever
 * printBytes sends. It asserts nothing.
 */
package ke.co.jihami.app

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import printer.ReceiptPrinter

import java.io.File

/**
 * Not a test: the start that README gives. Robolectric launches MainActivity, and the Dart side is
 * played from a calls file (-Dcalls), one `channel method {json arguments}` a line.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = ReportHost()
        ReceiptPrinter(System.getProperty("printerPort", "9100").toInt()).use { printer ->
            for (line in File(System.getProperty("calls", "example/calls.txt")).readLines().map { it.trim() }) {
                if (line.isEmpty() || line.startsWith("#")) continue
                // Splitting into at most three parts keeps spaces inside the JSON, so
                // "universal_pos_printer printBytes {"port": 9100}" gives the channel, the method
                // and the JSON, and a line with no JSON gets an empty map.
                val parts = line.split(Regex("\\s+"), 3)
                val json = JSONObject(parts.getOrElse(2) { "{}" })
                val arguments = json.keys().asSequence().associateWith {
                    // JSON holds no raw bytes, so a bytes value is written as a string and sent as
                    // its UTF-8 encoding.
                    if (it == "bytes") json.getString(it).toByteArray() else json.get(it)
                }
                println("> $line")
                println("  answer: ${activity.call(parts[0], parts[1], arguments).await().text}")
                host.forward()
                println("  notification: ${host.shown()}")
                println("  bound client: ${host.bound()}")
            }
            // The loop ends at the first 500 ms wait that brings no new job.
            while (true) println("printer received: ${String(printer.nextJob(500) ?: break)}")
        }
    }
}
