/*
 * Checks, under Robolectric, the channels that MainActivity registers: installAPK streams an APK
 * into a PackageInstaller session and passes on the installer's confirmation request, bad paths
 * fail, and canScheduleExactAlarms reports AlarmManager's answer. RecordingSession replaces the
 * session shadow so that the tests can read back the written bytes and the receiver given to
 * commit.
 */
package ke.co.jihami.app

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowPackageInstaller

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream

/** Robolectric's session drops what is written to it; this one keeps it. */
@Implements(PackageInstaller.Session::class)
class RecordingSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Both fields live in the companion, so every session and every test shares them: written must
     * be reset before an install, and statusReceiver holds the receiver from the last commit.
     */
    companion object { val written = ByteArrayOutputStream(); var statusReceiver: IntentSender? = null }

    @Implementation
    public override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        object : FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
            // Only the one-byte write is overridden because FilterOutputStream's array writes pass
            // every byte through it, so each byte lands both in written and in the real session
            // stream.
            override fun write(b: Int) { written.write(b); out.write(b) }
        }

    @Implementation
    public override fun commit(statusReceiver: IntentSender) { Companion.statusReceiver = statusReceiver; super.commit(statusReceiver) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSession::class])
class AppChannelsTest {
    private val installer = "com.jihami.app/installer"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startRegistersTheChannelsAndThePrinterPlugin() {
        // An unknown method gets "not implemented" only from a registered handler, while a channel
        // with no handler answers MissingPluginException, so this tells the two apart.
        for (channel in listOf(installer, "flutter.native/helper", "ke.co.jihami.mobile/report_service", "universal_pos_printer")) {
            assertEquals(channel, "not implemented", activity.call(channel, "noSuchMethod").text)
        }
    }

    @Test
    fun installApkWritesTheFileIntoASessionForTheOwnPackage() {
        // The bytes cycle through all 256 values, so a short, shifted or reordered copy fails
        // assertArrayEquals.
        val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(70000) { it.toByte() }) }
        RecordingSession.written.reset()
        // text is read right after call with no await, so installAPK must answer before it
        // returns.
        assertEquals("success Installation initiated silently", activity.call(installer, "installAPK", mapOf("apkPath" to apk.path)).text)
        assertArrayEquals(apk.readBytes(), RecordingSession.written.toByteArray())
        assertEquals("ke.co.jihami.app", activity.packageManager.packageInstaller.allSessions.single().appPackageName)
    }

    @Test
    fun installApkShowsTheConfirmationTheInstallerAsksFor() {
        val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(10)) }
        activity.call(installer, "installAPK", mapOf("apkPath" to apk.path))
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Acts as the system installer: a pending-user-action status carrying the confirmation
        // intent is sent to the receiver the app gave to commit.
        RecordingSession.statusReceiver!!.sendIntent(activity, 0, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm), null, null)
        // Idling delivers that broadcast before the started activity is checked.
        shadowOf(activity.mainLooper).idle()
        assertEquals(confirm.action, shadowOf(activity.application).nextStartedActivity?.action)
    }

    @Test
    fun installApkRejectsAMissingPathOrFile() {
        assertTrue(activity.call(installer, "installAPK").text!!.startsWith("error INVALID_ARGUMENT"))
        assertTrue(activity.call(installer, "installAPK", mapOf("apkPath" to "/no/such.apk")).text!!.startsWith("error FILE_NOT_FOUND"))
        assertEquals(0, activity.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun canScheduleExactAlarmsAnswersWhatAlarmManagerSays() {
        for (allowed in listOf(true, false)) {
            ShadowAlarmManager.setCanScheduleExactAlarms(allowed)
            assertEquals("success $allowed", activity.call("flutter.native/helper", "canScheduleExactAlarms").text)
        }
    }
}
