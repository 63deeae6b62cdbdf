/*
 * Shows the progress of a report built elsewhere, driven by intents whose action picks the step:
 * start, progress, complete, error or cancel. Each step rewrites the one notification with id
 * NOTIFICATION_ID on a low-importance channel created in onCreate. Start makes the service
 * foreground. Complete and error post a final dismissible notification and detach it before
 * stopping, so it stays visible, while cancel removes it. Progress and the generating flag are
 * kept in fields that a bound client in the same process can read through LocalBinder.
 */
package ke.co.jihami.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

class ReportGenerationService : Service() {
    companion object {
        const val CHANNEL_ID = "report_generation_channel"
        /**
         * Shared by startForeground and every later notify, so each update replaces the same
         * notification rather than adding a new one.
         */
        const val NOTIFICATION_ID = 1001

        const val ACTION_START_GENERATION = "START_GENERATION"
        const val ACTION_UPDATE_PROGRESS = "UPDATE_PROGRESS"
        const val ACTION_COMPLETE = "COMPLETE"
        const val ACTION_ERROR = "ERROR"
        const val ACTION_CANCEL = "CANCEL_TASK"

        const val EXTRA_TASK_ID = "TASK_ID"
        const val EXTRA_PROGRESS = "PROGRESS"
        const val EXTRA_MAX_PROGRESS = "MAX_PROGRESS"
        const val EXTRA_FILE_PATH = "FILE_PATH"
        const val EXTRA_ERROR_MESSAGE = "ERROR_MESSAGE"
    }

    private var notificationManager: NotificationManager? = null
    private var isGenerating = false
    private var currentProgress = 0
    private var maxProgress = 100

    private val binder = LocalBinder()

    /**
     * Returns the service instance itself, so it works only for clients in the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): ReportGenerationService = this@ReportGenerationService
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action matches no branch and changes nothing.
        when (intent?.action) {
            ACTION_START_GENERATION -> {
                val taskId = intent.getStringExtra(EXTRA_TASK_ID) ?: "unknown"
                // Required promptly after startForegroundService; it starts with an empty bar of 0
                // out of 100.
                startForeground(NOTIFICATION_ID, createNotification("Starting report generation...", 0, 100))
                isGenerating = true
                Log.d("ReportService", "Started report generation for task: $taskId")
            }
            ACTION_UPDATE_PROGRESS -> {
                val progress = intent.getIntExtra(EXTRA_PROGRESS, 0)
                val max = intent.getIntExtra(EXTRA_MAX_PROGRESS, 100)
                updateProgress(progress, max)
            }
            ACTION_COMPLETE -> {
                val filePath = intent.getStringExtra(EXTRA_FILE_PATH)
                completeGeneration(filePath)
            }
            ACTION_ERROR -> {
                val errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE)
                handleError(errorMessage ?: "Unknown error")
            }
            ACTION_CANCEL -> {
                isGenerating = false
                // REMOVE clears the progress notification at once, unlike the detach used on
                // complete and error.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // NOT_STICKY stops the system from recreating the service after it is killed, so a lost
        // run is not resumed.
        return START_NOT_STICKY
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (O); on older versions the channel id
        // is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Report Generation",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shows progress for background report generation"
                setShowBadge(false)
            }
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * setProgress(max, progress, false) draws a determinate bar, and ongoing keeps the user from
     * swiping it away while work runs.
     */
    private fun createNotification(message: String, progress: Int, max: Int): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Generating Report")
            .setContentText(message)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setOngoing(true)
            .setProgress(max, progress, false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)

        return builder.build()
    }

    private fun updateProgress(progress: Int, max: Int) {
        currentProgress = progress
        maxProgress = max
        // Integer division truncates: 37 of 120 gives 3700 / 120 = 30%. A max of zero or below
        // shows 0% instead of dividing.
        val percentage = if (max > 0) (progress * 100 / max) else 0
        val notification = createNotification("Processing... $percentage%", progress, max)
        notificationManager?.notify(NOTIFICATION_ID, notification)
        Log.d("ReportService", "Progress updated: $progress/$max ($percentage%)")
    }

    private fun completeGeneration(filePath: String?) {
        isGenerating = false
        // A null path gives the neutral "Report completed" text.
        val message = if (filePath != null) "Report generated successfully!" else "Report completed"
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Report Ready")
            .setContentText(message)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setOngoing(false)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        notificationManager?.notify(NOTIFICATION_ID, builder.build())

        // DETACH leaves the final notification posted after the service stops; REMOVE would erase
        // the result the user is meant to see.
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
        Log.d("ReportService", "Report generation completed")
    }

    /**
     * Mirrors completeGeneration, but with failure text: the notification is dismissible,
     * detached, and then the service stops.
     */
    private fun handleError(errorMessage: String) {
        isGenerating = false
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Report Generation Failed")
            .setContentText(errorMessage)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setOngoing(false)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        notificationManager?.notify(NOTIFICATION_ID, builder.build())

        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
        Log.e("ReportService", "Report generation failed: $errorMessage")
    }

    /**
     * Read by bound clients through LocalBinder. Values keep the last update until the service is
     * destroyed.
     */
    fun isGenerating(): Boolean = isGenerating
    fun getCurrentProgress(): Int = currentProgress
    fun getMaxProgress(): Int = maxProgress
}
