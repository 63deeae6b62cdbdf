/*
 * Hosts the Flutter UI and attaches native features to its engine: a POS printer plugin, the APK
 * installer channel, and two method channels of its own. One channel reports whether exact alarms
 * can be scheduled. The other turns Dart calls into intents for ReportGenerationService, each
 * carrying a task id and action-specific extras. Only startReportGeneration starts the service
 * with startForegroundService, matching the startForeground call the service makes for that
 * action. The progress, complete, error and cancel calls use plain startService.
 */
package ke.co.jihami.app

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private val CHANNEL = "flutter.native/helper"
    private val REPORT_CHANNEL = "ke.co.jihami.mobile/report_service"
    private val PROGRESS_CHANNEL = "ke.co.jihami.mobile/progress_events"

    /**
     * super runs first so the engine's standard setup is done before the hand-written plugin and
     * channels are added.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Register the POS printer plugin
        flutterEngine.plugins.add(UniversalPOSPrinterPlugin())

        // Set up the installer plugin channel
        InstallApkHandler.setupChannel(flutterEngine, this)

        // Set up the channel for exact alarms
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "canScheduleExactAlarms" -> {
                        // Answered synchronously; see canScheduleExactAlarms for the version
                        // split.
                        result.success(canScheduleExactAlarms())
                    }
                    else -> result.notImplemented()
                }
            }

        // Set up the report generation service channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, REPORT_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "startReportGeneration" -> {
                        // A missing taskId becomes "unknown", so the call still reaches the
                        // service, which uses the id only in its start log.
                        val taskId = call.argument<String>("taskId") ?: "unknown"
                        startReportGeneration(taskId)
                        // Each known method replies success(null) right after sending its intent,
                        // without waiting for the service to act on it.
                        result.success(null)
                    }
                    "updateProgress" -> {
                        val taskId = call.argument<String>("taskId") ?: "unknown"
                        // With no numbers given, the defaults of 0 and 100 show an empty bar out
                        // of 100.
                        val progress = call.argument<Int>("progress") ?: 0
                        val max = call.argument<Int>("max") ?: 100
                        updateProgress(taskId, progress, max)
                        result.success(null)
                    }
                    "completeTask" -> {
                        val taskId = call.argument<String>("taskId") ?: "unknown"
                        // filePath stays nullable; a null is passed through and makes the service
                        // show "Report completed" instead of its success text.
                        val filePath = call.argument<String>("filePath")
                        completeTask(taskId, filePath)
                        result.success(null)
                    }
                    "handleError" -> {
                        val taskId = call.argument<String>("taskId") ?: "unknown"
                        // A missing message becomes "Unknown error", which is what the service's
                        // failure notification shows.
                        val errorMessage = call.argument<String>("errorMessage") ?: "Unknown error"
                        handleError(taskId, errorMessage)
                        result.success(null)
                    }
                    "cancelTask" -> {
                        // Cancel sends only the id; the service drops its notification and stops,
                        // whatever the id is.
                        val taskId = call.argument<String>("taskId") ?: "unknown"
                        cancelTask(taskId)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    private fun startReportGeneration(taskId: String) {
        val intent = Intent(this, ReportGenerationService::class.java)
        intent.action = ReportGenerationService.ACTION_START_GENERATION
        intent.putExtra(ReportGenerationService.EXTRA_TASK_ID, taskId)
        // startForegroundService obliges the service to call startForeground soon, which it does
        // for ACTION_START_GENERATION.
        startForegroundService(intent)
        Log.d("MainActivity", "Started report generation service for task: $taskId")
    }

    private fun updateProgress(taskId: String, progress: Int, max: Int) {
        val intent = Intent(this, ReportGenerationService::class.java)
        intent.action = ReportGenerationService.ACTION_UPDATE_PROGRESS
        intent.putExtra(ReportGenerationService.EXTRA_TASK_ID, taskId)
        intent.putExtra(ReportGenerationService.EXTRA_PROGRESS, progress)
        intent.putExtra(ReportGenerationService.EXTRA_MAX_PROGRESS, max)
        // Uses plain startService; if the service is not running, this creates it without making
        // it foreground.
        startService(intent)
    }

    private fun completeTask(taskId: String, filePath: String?) {
        val intent = Intent(this, ReportGenerationService::class.java)
        intent.action = ReportGenerationService.ACTION_COMPLETE
        intent.putExtra(ReportGenerationService.EXTRA_TASK_ID, taskId)
        intent.putExtra(ReportGenerationService.EXTRA_FILE_PATH, filePath)
        startService(intent)
    }

    private fun handleError(taskId: String, errorMessage: String) {
        val intent = Intent(this, ReportGenerationService::class.java)
        intent.action = ReportGenerationService.ACTION_ERROR
        intent.putExtra(ReportGenerationService.EXTRA_TASK_ID, taskId)
        intent.putExtra(ReportGenerationService.EXTRA_ERROR_MESSAGE, errorMessage)
        startService(intent)
    }

    private fun cancelTask(taskId: String) {
        val intent = Intent(this, ReportGenerationService::class.java)
        intent.action = ReportGenerationService.ACTION_CANCEL
        intent.putExtra(ReportGenerationService.EXTRA_TASK_ID, taskId)
        startService(intent)
    }

    /**
     * Below Android 12 (S) exact alarms need no runtime grant, so true is returned. From S on,
     * AlarmManager reports whether the grant is currently held.
     */
    private fun canScheduleExactAlarms(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.canScheduleExactAlarms()
        } else {
            true
        }
    }
}
