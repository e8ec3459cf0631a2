package io.weldaria.sdk.install

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Environment
import io.weldaria.sdk.isValidUrl
import io.weldaria.sdk.install.utils.listeners.InstallationListener
import io.weldaria.sdk.utils.enums.InstallationFailure
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Manages the Weldaria setup process: downloads the
 * Weldaria Plugin and starts the installation process.
 */
class WeldariaInstallManager {

    private lateinit var context: Context
    private lateinit var downloadUrl: String
    private var downloadId: Long = -1L
    private lateinit var apkName: String
    private lateinit var downloadManager: DownloadManager

    companion object {
        var installationListener: InstallationListener? = null

    }

    fun start(
        setContext: Context,
        setDownloadUrl: String,
        setApkName: String,
        setListener: InstallationListener
    ) {
        context = setContext
        downloadUrl = setDownloadUrl
        apkName = setApkName
        installationListener = setListener
        if (!isValidUrl(setDownloadUrl)) {
            installationListener?.onInstallationFailed(InstallationFailure.DownloadedFileNotFound)
            return
        }
        installWeldariaPackage()

    }

    /**
     * control the downloading mechanism of the Weldaria APK file.
     * It first checks if the APK file has already been downloaded to the device by calling the [hasDownloaded] function.
     * If the file has been downloaded, it calls the [installDownloadedApk] function to install the file.
     * If the file has not been downloaded, it calls the [downloadApk] function to initiate the download process.
     * This function ensures that the Weldaria APK file is downloaded and installed when necessary.
     */
    private fun installWeldariaPackage() {
        if (hasDownloaded()) installDownloadedApk()
        else downloadApk()
    }


    /**
     * Returns a [File] object representing the APK file to be downloaded.
     */
    private fun getFile() =
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName)

    /**
     * Checks if the APK file has already been downloaded to the device.
     * Returns `true` if the APK file exists and is a regular file, `false` otherwise.
     */
    fun hasDownloaded(): Boolean {
        val file = getFile()
        return file.exists() && file.isFile
    }

    /**
     * Initiates the download of the APK file for Weldaria from the specified [downloadUrl].
     * It uses the DownloadManager system service to download the file and reports the progress of the download to the installation listener.
     * The downloaded APK file is saved to the device's external files directory under the "Downloads" folder.
     */
    private fun downloadApk() {
        val uri = Uri.parse(downloadUrl)
        val request = DownloadManager.Request(uri).apply {
            setMimeType("application/vnd.android.package-archive")
            setTitle("Payment Plugin")
            setDescription("File is downloading...")
            setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                apkName
            )
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        }
        downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadId = downloadManager.enqueue(request)
        installationListener?.onDownloadStart()
        observeDownloadingFiles(downloadId)
        CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                val query = DownloadManager.Query().apply { setFilterById(downloadId) }
                val cursor = downloadManager.query(query)
                cursor.moveToFirst()
                // Stop polling once the download row can no longer be read
                val bytesDownloaded = try {
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                } catch (e: Throwable) {
                    cursor.close()
                    return@launch
                }
                val totalBytes =
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val percent = try {
                    ((bytesDownloaded * 100) / totalBytes).toInt()
                } catch (e: Throwable) {
                    0
                }
                installationListener?.onDownloadProgressChange(percent)
                delay(100)
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                cursor.close()
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) break
            }
        }
    }

    private fun observeDownloadingFiles(downloadId: Long) {
        val onComplete: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (downloadId == id) {
                    context.unregisterReceiver(this)
                    if (hasDownloaded()) installDownloadedApk()
                    else installationListener?.onDownloadFailed()
                }
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) context.registerReceiver(
            onComplete,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            Context.RECEIVER_EXPORTED
        )
        else context.registerReceiver(
            onComplete,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )

    }


    /**
     * This function installs the downloaded APK file onto the device.
     * It creates a new session using the PackageInstaller API and writes the APK file to the session.
     * Then, it creates a PendingIntent and commits the session which triggers the installation.
     */
    internal fun installDownloadedApk() {
        val file = getFile()
        if (!hasDownloaded()) {
            installationListener?.onInstallationFailed(InstallationFailure.DownloadedFileNotFound)
            return
        }
        val packageInstaller =
            context.applicationContext.packageManager.packageInstaller
        val contentResolver = context.applicationContext.contentResolver
        val apkInput = contentResolver.openInputStream(Uri.fromFile(file))
        apkInput?.use { input ->
            val params =
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            val sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)
            val apkOutput = session.openWrite(apkName, 0, file.length())
            apkOutput.use { output ->
                input.copyTo(output)
                session.fsync(output)
            }
            val intent = Intent(context.applicationContext, FirebaseInstallReceiver::class.java)
            intent.putExtra(
                "apkName",
                apkName
            )
            var flags: Int = PendingIntent.FLAG_UPDATE_CURRENT
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) flags =
                PendingIntent.FLAG_MUTABLE or flags

            val pendingIntent = PendingIntent.getBroadcast(
                context.applicationContext,
                sessionId,
                intent,
                flags
            )
            session.commit(pendingIntent.intentSender)
            session.close()
        }
    }

    /**
     * Cancels the download of the Weldaria APK file.
     * If the download manager is initialized, it removes the download from the manager.
     */
    fun cancelDownload() {
        if (::downloadManager.isInitialized) downloadManager.remove(downloadId)
    }

    class FirebaseInstallReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    installationListener?.onInstallationStart()
                    val receivedIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        ?: run {
                            installationListener?.onInstallationFailed(InstallationFailure.InstallFailed("Unexpected"))
                            return
                        }
                    context.startActivity(receivedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }

                PackageInstaller.STATUS_SUCCESS -> {
                    installationListener?.onInstallationCompleted()
                }

                PackageInstaller.STATUS_FAILURE,
                PackageInstaller.STATUS_FAILURE_ABORTED,
                PackageInstaller.STATUS_FAILURE_BLOCKED,
                PackageInstaller.STATUS_FAILURE_CONFLICT,
                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
                PackageInstaller.STATUS_FAILURE_STORAGE -> {
                    handleFailedInstall(context, intent)
                }

                PackageInstaller.STATUS_FAILURE_INVALID -> {
                    handleFailedInstall(context, intent)
                }

                else -> {
                    installationListener?.onInstallationFailed(InstallationFailure.InstallFailed("Unexpected"))
                }
            }
        }

        private fun handleFailedInstall(context: Context, intent: Intent) {
            val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
            installationListener?.onInstallationFailed(InstallationFailure.InstallFailed(message))
            val extras = intent.extras
            if (extras != null) {
                val apkName = extras.getString("apkName")
                if (apkName != null) {
                    val file =
                        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName)
                    file.delete()
                }
            }
        }
    }


}
