/*
 * Installs an APK whose path Dart sends through the "installAPK" call on a method channel, by
 * streaming the file into a PackageInstaller session for this app's own package. setupChannel
 * registers the handler. installAPK checks that the file exists, then installViaPackageInstaller
 * writes and commits the session. The reply to Dart goes back as soon as the session is committed.
 * The installer later reports status to InstallStatusReceiver through a broadcast PendingIntent,
 * and the receiver opens the confirmation screen when the status asks for user action.
 */
package ke.co.jihami.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileInputStream

class InstallApkHandler {
    companion object {
        private const val CHANNEL = "com.jihami.app/installer"

        /**
         * Any method name other than installAPK gets notImplemented. A missing apkPath argument is
         * answered with INVALID_ARGUMENT before the file system is touched.
         */
        fun setupChannel(flutterEngine: FlutterEngine, context: Context) {
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
                .setMethodCallHandler { call, result ->
                    if (call.method == "installAPK") {
                        val apkPath = call.argument<String>("apkPath")
                        if (apkPath != null) {
                            installAPK(apkPath, context, result)
                        } else {
                            result.error("INVALID_ARGUMENT", "apkPath is null", null)
                        }
                    } else {
                        result.notImplemented()
                    }
                }
        }

        private fun installAPK(apkPath: String, context: Context, result: MethodChannel.Result) {
            try {
                val file = File(apkPath)
                // Only existence is checked here, so a directory passes this check and fails later
                // when FileInputStream opens it, surfacing as PACKAGE_INSTALLER_ERROR.
                if (!file.exists()) {
                    result.error("FILE_NOT_FOUND", "APK file not found at $apkPath", null)
                    return
                }
                installViaPackageInstaller(context, file, result)
            } catch (e: Exception) {
                result.error("INSTALL_ERROR", "Failed to install APK: ${e.message}", e.toString())
            }
        }

        private fun installViaPackageInstaller(context: Context, apkFile: File, result: MethodChannel.Result) {
            // Declared outside the try so the catch can abandon a session that was opened but not
            // committed; it stays null if createSession or openSession throws, and then nothing is
            // abandoned.
            var session: PackageInstaller.Session? = null
            try {
                val packageInstaller = context.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                // The session names this app's package, so the APK is expected to carry the same
                // package name.
                params.setAppPackageName(context.packageName)
                val sessionId = packageInstaller.createSession(params)
                session = packageInstaller.openSession(sessionId)

                val inputStream = FileInputStream(apkFile)
                // "package" names the stream within the session; it starts at offset 0, with the
                // file length as the expected size.
                val outputStream = session.openWrite("package", 0, apkFile.length())
                // The nested use blocks close both streams even if a write throws; the session's
                // write stream must be closed before commit.
                inputStream.use { input ->
                    outputStream.use { output ->
                        val buffer = ByteArray(65536)
                        var bytesRead: Int
                        // Copies in 64 KiB chunks until read returns -1 at end of file.
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                        }
                    }
                }

                val intent = Intent(context, InstallStatusReceiver::class.java)
                // Using sessionId as the request code keeps each session's PendingIntent distinct.
                // FLAG_MUTABLE lets the installer fill in the session's status.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    intent,
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                // The outcome arrives later at InstallStatusReceiver, not here.
                session.commit(pendingIntent.intentSender)
                session.close()
                // Success only means the session was committed; the final install status is never
                // sent back to Dart.
                result.success("Installation initiated silently")
            } catch (e: Exception) {
                session?.abandon()
                result.error("PACKAGE_INSTALLER_ERROR", "Silent install failed: ${e.message}", e.toString())
            }
        }
    }
}

/** Shows the confirmation that the installer asks for before it installs a committed session. */
class InstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so only an explicit
        // pending-user-action status opens the confirmation; success and failure statuses are
        // ignored.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            // NEW_TASK is required because a receiver's context is not an activity.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
