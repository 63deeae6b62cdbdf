/*
 * Plays the Dart side and the Android host for the tests and Launch. call delivers a method call
 * into the engine's messenger and returns an Answer that records the reply as text. ReportHost
 * hands the intents the app started to one ReportGenerationService, then reads back its
 * notification and bound state. Replies posted from another thread need await, and forward must
 * follow every call that starts the service.
 */
package ke.co.jihami.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side: one answer to one call, kept as the text that the tests and Launch read. */
class Answer : MethodChannel.Result {
    var text: String? = null

    override fun success(result: Any?) { text = "success $result" }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { text = "error $errorCode: $errorMessage" }
    override fun notImplemented() { text = "not implemented" }

    /** Waits, bounded, for an answer that a background thread posts to the main looper. */
    fun await(): Answer {
        // The five-second bound leaves text null, rather than hanging, when a handler never
        // answers.
        val end = System.currentTimeMillis() + 5000
        while (text == null && System.currentTimeMillis() < end) {
            // Idling runs what is queued on the main looper, where printBytes posts its answer,
            // and the sleep gives the background thread time between rounds.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return this
    }
}

/**
 * flutterEngine is set only in onCreate, so the activity must already be set up before call is
 * used.
 */
fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null): Answer =
    Answer().also { flutterEngine!!.dartExecutor.binaryMessenger.deliver(channel, MethodCall(method, arguments), it) }

/** Does the host's part for the report service: each intent the app started goes to one ServiceController. */
class ReportHost {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * create runs once, so the same service instance, with its state, receives every forwarded
     * command, with start ids counting 1, 2, 3.
     */
    private val controller = Robolectric.buildService(ReportGenerationService::class.java).create()
    private var startId = 0
    val service: ReportGenerationService get() = controller.get()

    fun forward() {
        // Consumes every started-service intent recorded since the last forward, in order, and
        // returns once none is left.
        while (true) service.onStartCommand(shadowOf(app).nextStartedService ?: return, 0, ++startId)
    }

    fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(ReportGenerationService.NOTIFICATION_ID)

    /** "title / text / progress of max", or "none". */
    fun shown(): String = notification()?.extras?.run {
        "${getCharSequence(Notification.EXTRA_TITLE)} / ${getCharSequence(Notification.EXTRA_TEXT)} / " +
            "${getInt(Notification.EXTRA_PROGRESS)} of ${getInt(Notification.EXTRA_PROGRESS_MAX)}"
    } ?: "none"

    /** What a bound client reads through LocalBinder. */
    fun bound(): String = (service.onBind(android.content.Intent()) as ReportGenerationService.LocalBinder).getService()
        .run { "generating=${isGenerating()} progress=${getCurrentProgress()} of ${getMaxProgress()}" }
}
