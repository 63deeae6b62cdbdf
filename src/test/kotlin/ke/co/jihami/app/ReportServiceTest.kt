/*
 * Steps one report task through the report_service channel and checks what ReportGenerationService
 * shows after start, progress, completion, error and cancel, and what a bound client reads. Every
 * call goes through report, which expects the synchronous answer "success null" and then forwards
 * the started intents to ReportHost's single service. That makes each step visible before the next
 * assertion.
 */
package ke.co.jihami.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportServiceTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val host = ReportHost()

    private fun report(method: String, vararg arguments: Pair<String, Any?>) {
        // Every call carries taskId t1, and any extra pairs join the same map.
        assertEquals("success null", activity.call("ke.co.jihami.mobile/report_service", method, mapOf("taskId" to "t1", *arguments)).text)
        host.forward()
    }

    /**
     * True once the service has called stopSelf.
     */
    private fun stopped() = shadowOf(host.service).isStoppedBySelf

    @Test
    fun startShowsTheForegroundNotification() {
        report("startReportGeneration")
        assertEquals("Generating Report / Starting report generation... / 0 of 100", host.shown())
        assertEquals("report_generation_channel", host.notification()!!.channelId)
        assertEquals(ReportGenerationService.NOTIFICATION_ID, shadowOf(host.service).lastForegroundNotificationId)
    }

    @Test
    fun updateProgressShowsTheIntegerPercent() {
        report("startReportGeneration")
        report("updateProgress", "progress" to 37, "max" to 150)
        // 37 of 150 is 24.67%, shown as 24%, so the percent is truncated to an integer.
        assertEquals("Generating Report / Processing... 24% / 37 of 150", host.shown())
        report("updateProgress", "progress" to 5, "max" to 0)
        // A max of 0 gives 0% instead of a division error, and the bar still gets 5 of 0.
        assertEquals("Generating Report / Processing... 0% / 5 of 0", host.shown())
    }

    @Test
    fun completeTaskLeavesTheFinalNotificationShowing() {
        report("startReportGeneration")
        report("completeTask", "filePath" to "/reports/sales.pdf")
        assertEquals("Report Ready / Report generated successfully! / 0 of 0", host.shown())
        assertTrue(stopped())
        // Without filePath, the completion text becomes "Report completed".
        report("completeTask")
        assertEquals("Report Ready / Report completed / 0 of 0", host.shown())
    }

    @Test
    fun handleErrorShowsTheMessageAndStops() {
        report("startReportGeneration")
        report("handleError", "errorMessage" to "Disk full")
        assertEquals("Report Generation Failed / Disk full / 0 of 0", host.shown())
        assertTrue(stopped())
    }

    @Test
    fun cancelTaskEndsTheTask() {
        report("startReportGeneration")
        report("cancelTask")
        // Unlike completion and error, cancelling leaves no notification at all.
        assertEquals("none", host.shown())
        assertTrue(stopped())
        assertFalse(host.service.isGenerating())
    }

    @Test
    fun aBoundClientReadsTheLastState() {
        report("startReportGeneration")
        // The bound view matches the notification: start sets 0 of 100, and an update replaces
        // both numbers.
        assertEquals("generating=true progress=0 of 100", host.bound())
        report("updateProgress", "progress" to 37, "max" to 150)
        assertEquals("generating=true progress=37 of 150", host.bound())
    }
}
