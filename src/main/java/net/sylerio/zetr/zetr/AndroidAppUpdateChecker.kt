/*
 * Polls a JSON version manifest once a minute and, when its "android" entry carries a higher
 * version code than the running app, publishes that entry through a state flow, clearing it
 * otherwise. A caller watching updateInfo can then call downloadAndInstall. That method copies the
 * advertised APK into the cache directory and hands it to the system installer through a
 * FileProvider URI, flagging progress in isDownloading. The polling loop starts in init and runs
 * until the supplied scope is cancelled, so an outside call to checkNow can overlap with it.
 */
package net.sylerio.zetr.zetr

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The system property naming the address of version.json, e.g. a local file server's. */
const val UPDATE_URL_PROPERTY = "zetr.update.url"

/**
 * The property is read on every access, so setting it at runtime takes effect on the next check.
 */
private val VERSION_JSON_URL: String
    get() = System.getProperty(UPDATE_URL_PROPERTY) ?: "https://updates.example/download/version.json"

private const val CHECK_INTERVAL_MS = 60_000L

private const val UPDATE_NOTIFICATION_ID = 9001

private const val UPDATE_CHANNEL_ID = "zetr_updates"

class AndroidAppUpdateChecker(
    private val context: Context,
    private val currentVersionCode: Int,
    private val scope: CoroutineScope,
) : AppUpdateChecker {

    private val json = Json { ignoreUnknownKeys = true }

    private val _updateInfo = MutableStateFlow<AppVersionInfo?>(null)
    override val updateInfo: StateFlow<AppVersionInfo?> = _updateInfo.asStateFlow()

    private val _isDownloading = MutableStateFlow(false)
    override val isDownloading: StateFlow<Boolean> = _isDownloading.asStateFlow()

    /**
     * Each pass checks before it delays, so the first check runs as soon as the scope dispatches
     * the coroutine.
     */
    init {
        scope.launch {
            while (true) {
                checkNow()
                delay(CHECK_INTERVAL_MS)
            }
        }
    }

    override suspend fun checkNow() {
        withContext(Dispatchers.IO) {
            runCatching {
                val bytes = URL(VERSION_JSON_URL).readBytes()
                // A missing "android" object or any missing field returns early and leaves the
                // previous updateInfo untouched rather than clearing it.
                val obj = json.parseToJsonElement(String(bytes)).jsonObject["android"]?.jsonObject ?: return@withContext
                val availableCode = obj["versionCode"]?.jsonPrimitive?.int ?: return@withContext
                val versionName = obj["versionName"]?.jsonPrimitive?.content ?: return@withContext
                val apkUrl = obj["apkUrl"]?.jsonPrimitive?.content ?: return@withContext
                // Example: a manifest versionCode of 12 against an installed 11 publishes the
                // update, while 11 or lower sets the flow to null.
                if (availableCode > currentVersionCode) {
                    _updateInfo.value = AppVersionInfo(availableCode, versionName, apkUrl)
                } else {
                    _updateInfo.value = null
                }
            }
            // Network and parse errors are ignored silently
        }
    }

    override fun downloadAndInstall() {
        // With no pending update nothing is downloaded.
        val info = _updateInfo.value ?: return
        scope.launch(Dispatchers.IO) {
            _isDownloading.value = true
            runCatching {
                val cacheDir = context.cacheDir.resolve("downloads").also { it.mkdirs() }
                // The file name is fixed, so each download overwrites the previous one.
                val apkFile = cacheDir.resolve("zetr-update.apk")
                URL(info.apkUrl).openStream().use { input ->
                    apkFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                // Builds the install intent and starts the activity on the main thread.
                withContext(Dispatchers.Main) {
                    val apkUri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        apkFile,
                    )
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(apkUri, "application/vnd.android.package-archive")
                        // The read grant lets the installer open the FileProvider URI, and
                        // NEW_TASK is required because the context may not be an activity.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                }
            }
            // This runs after runCatching, so the flag is reset whether the download and launch
            // succeeded or failed.
            _isDownloading.value = false
        }
    }

    companion object {
        fun currentVersionCode(context: Context): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Calling toInt keeps only the low 32 bits of longVersionCode.
                context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            }
    }
}
