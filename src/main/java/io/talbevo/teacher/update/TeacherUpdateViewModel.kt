/*
 * Checks a remote JSON manifest for a newer app build, publishes the resulting update policy as a
 * StateFlow, and downloads, verifies and hands the APK to the Android installer. Checks run at
 * construction, once a minute from a monitor coroutine, and on resume after at least 30 seconds.
 * Each successful fetch is cached in SharedPreferences, so an offline check can still evaluate the
 * last manifest. A per-second ticker re-evaluates the policy against a monotonic trusted clock
 * that is rebased on each check, so mandatory status can switch on while the app runs. The
 * verified file waits in pendingInstaller until an activity able to install it is available.
 */
package io.talbevo.teacher.update

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request

class TeacherUpdateViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * Redirects are not followed, so a 3xx answer fails the status-200 checks in both requests
     * instead of being fetched from elsewhere.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    private val preferences = application.getSharedPreferences("masar_teacher_updates", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(TeacherUpdateUiState())
    val state: StateFlow<TeacherUpdateUiState> = _state.asStateFlow()

    /**
     * Per-second policy loop; startTicker replaces it, and a check that finds no update cancels
     * it.
     */
    private var ticker: Job? = null
    private var activeCheckMonitor: Job? = null
    private var pendingInstaller: File? = null
    /**
     * MIN_VALUE marks never checked; onHostResumed tests it explicitly, because now minus
     * MIN_VALUE would overflow.
     */
    private var lastCheckElapsed = Long.MIN_VALUE
    /**
     * Together with trustedClockElapsed this is the trusted clock: a wall-clock base and the
     * elapsedRealtime at which it was taken, so trustedNow keeps advancing even if the device time
     * is set back.
     */
    private var trustedClockBase = System.currentTimeMillis()
    private var trustedClockElapsed = SystemClock.elapsedRealtime()
    /**
     * Last value written under LAST_TRUSTED_TIME, which persistTrustedTime uses to throttle
     * unforced writes.
     */
    private var lastTrustedPersisted = preferences.getLong(LAST_TRUSTED_TIME, 0L)

    /**
     * The monitor first waits a full interval, so startup performs only this one check.
     */
    init {
        checkForUpdates()
        startActiveCheckMonitor()
    }

    /**
     * A deferred download (destroyed activity or missing permission) is installed first and skips
     * the check; this is how returning from the unknown-sources settings screen continues the
     * install. Otherwise a check runs if none has run or the last began at least 30 s ago:
     * resuming 25 s after a check does nothing, while 31 s triggers one.
     */
    fun onHostResumed(activity: Activity) {
        val pending = pendingInstaller
        if (pending != null && pending.exists() && canInstallPackages(activity)) {
            launchInstaller(activity, pending)
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (lastCheckElapsed == Long.MIN_VALUE || now - lastCheckElapsed >= RESUME_CHECK_INTERVAL_MS) {
            checkForUpdates()
        }
    }

    fun dismiss() {
        // With no policy yet, or a mandatory one, nothing changes; checkForUpdates and the ticker
        // clear the flag again on a new release or a switch to mandatory.
        val policy = _state.value.policy ?: return
        if (!policy.mandatory) {
            _state.update { it.copy(dismissed = true) }
        }
    }

    fun retryCheck() {
        checkForUpdates()
    }

    fun beginUpdate(activity: Activity) {
        // Needs a manifest from an earlier check and ignores calls while a download is running.
        val manifest = _state.value.manifest ?: return
        if (_state.value.downloading) return
        // Held weakly, so that an activity destroyed during the download (on rotation, say) is
        // neither kept in memory nor asked to install; the file then stays pending for the next
        // resume.
        val host = WeakReference(activity)
        viewModelScope.launch {
            _state.update { it.copy(downloading = true, dismissed = false, progress = 0, errorMessage = null) }
            runCatching {
                downloadVerifiedApk(manifest)
            }.onSuccess { file ->
                pendingInstaller = file
                _state.update { it.copy(downloading = false, progress = 100, errorMessage = null) }
                host.get()?.takeUnless(Activity::isDestroyed)?.let { requestInstall(it, file) }
            }.onFailure { throwable ->
                _state.update {
                    // A null or blank message falls back to the generic text; the messages thrown
                    // by downloadVerifiedApk are shown as they are.
                    it.copy(
                        downloading = false,
                        progress = null,
                        errorMessage = throwable.message.orEmpty()
                            .takeIf(String::isNotBlank)
                            ?: "تعذر تنزيل التحديث. تحقق من الإنترنت وحاول مجددًا."
                    )
                }
            }
        }
    }

    private fun checkForUpdates() {
        // Skipped while a check or download runs, so the monitor and resumes do not replace the
        // manifest mid-download. The timestamp is taken before the network call, so the resume
        // window counts from the start of a check.
        if (_state.value.checking || _state.value.downloading) return
        lastCheckElapsed = SystemClock.elapsedRealtime()
        viewModelScope.launch {
            _state.update { it.copy(checking = true) }
            // Fetch failures are captured, not thrown, so an offline check continues with the
            // cached copy.
            val online = runCatching { fetchManifest() }
            // Fall back to the last manifest fetched successfully when offline.
            val manifest = online.getOrNull() ?: readCachedManifest()
            // No manifest, or one whose versionCode is not above 8, resets the state to defaults
            // and stops the ticker. The cache is removed only when the server actually answered,
            // so a network failure never wipes the offline fallback.
            if (manifest == null || manifest.versionCode <= 8) {
                if (online.isSuccess) {
                    preferences.edit { remove(CACHED_MANIFEST) }
                }
                ticker?.cancel()
                _state.update { TeacherUpdateUiState(checking = false) }
                return@launch
            }

            if (online.isSuccess) {
                // Only fresh manifests are cached; the text from toJson must parse again for
                // readCachedManifest to use it.
                preferences.edit { putString(CACHED_MANIFEST, manifest.toJson().toString()) }
            }
            establishTrustedClock(manifest)
            val policy = TeacherUpdateManifestParser.evaluate(manifest, trustedNow())
            _state.update {
                // Dismissal survives only a re-check of the same versionCode with an optional
                // policy; a new versionCode or a mandatory policy shows the prompt again.
                val newRelease = it.manifest?.versionCode != manifest.versionCode
                val dismissed = if (policy.mandatory || newRelease) false else it.dismissed
                it.copy(
                    checking = false,
                    manifest = manifest,
                    policy = policy,
                    dismissed = dismissed,
                    errorMessage = null
                )
            }
            startTicker()
        }
    }

    private fun startActiveCheckMonitor() {
        if (activeCheckMonitor != null) return
        // Launched once per ViewModel; the loop ends when viewModelScope is cancelled as the
        // ViewModel is cleared.
        activeCheckMonitor = viewModelScope.launch {
            while (isActive) {
                delay(ACTIVE_CHECK_INTERVAL_MS)
                checkForUpdates()
            }
        }
    }

    private suspend fun fetchManifest(): TeacherUpdateManifest = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("https://updates.example/downloads/teacher/android/latest.json")
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")
            .header("User-Agent", "Classroom-Teacher/1.0.7 Android")
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code != 200) {
                throw IllegalArgumentException("تعذر التحقق من التحديث (${response.code})")
            }
            // The declared length rejects large bodies before reading; an unknown length is -1 and
            // passes, so the size read is checked again below.
            val contentLength = response.body?.contentLength() ?: -1L
            if (contentLength > MAX_MANIFEST_BYTES) {
                throw IllegalArgumentException("ملف التحديث غير صالح")
            }
            val body = response.body?.bytes()
                ?: throw IllegalStateException("ملف التحديث فارغ")
            if (body.size > MAX_MANIFEST_BYTES) {
                throw IllegalArgumentException("ملف التحديث غير صالح")
            }
            // Decoded as UTF-8; a parse exception propagates to the runCatching in
            // checkForUpdates.
            TeacherUpdateManifestParser.parse(body.toString(Charsets.UTF_8))
        }
    }

    private fun readCachedManifest(): TeacherUpdateManifest? {
        val cached = preferences.getString(CACHED_MANIFEST, null) ?: return null
        // A corrupt cached string yields null, which checkForUpdates treats like having no
        // manifest.
        return runCatching { TeacherUpdateManifestParser.parse(cached) }.getOrNull()
    }

    // The trusted clock never runs behind the latest persisted or server-provided time.
    private fun establishTrustedClock(manifest: TeacherUpdateManifest) {
        val persisted = preferences.getLong(LAST_TRUSTED_TIME, 0L)
        val evaluated = TeacherUpdateManifestParser.evaluate(manifest)
        // Example in ms: device clock 1,000, persisted 5,000 and evaluated.trustedNow 4,000 give a
        // base of 5,000, which the forced write then stores.
        trustedClockBase = maxOf(System.currentTimeMillis(), persisted, evaluated.trustedNow)
        trustedClockElapsed = SystemClock.elapsedRealtime()
        persistTrustedTime(trustedClockBase, force = true)
    }

    /**
     * Base plus monotonic time elapsed since it was set, never below the device clock. With base
     * 5,000 set at elapsed 100, at elapsed 400 this gives 5,300 unless the device clock already
     * reads more.
     */
    private fun trustedNow(): Long =
        maxOf(
            System.currentTimeMillis(),
            trustedClockBase + (SystemClock.elapsedRealtime() - trustedClockElapsed).coerceAtLeast(0L)
        )

    /**
     * Cancels any earlier ticker so only one runs; the loop stops once the manifest has been
     * cleared.
     */
    private fun startTicker() {
        ticker?.cancel()
        ticker = viewModelScope.launch {
            while (isActive) {
                delay(1_000)
                val manifest = _state.value.manifest ?: return@launch
                val now = trustedNow()
                val wasMandatory = _state.value.policy?.mandatory == true
                val policy = TeacherUpdateManifestParser.evaluate(manifest, now)
                // The moment the policy turns mandatory is written at once instead of waiting out
                // the throttle.
                val forcePersist = policy.mandatory && !wasMandatory
                persistTrustedTime(policy.trustedNow, forcePersist)
                _state.update {
                    it.copy(policy = policy, dismissed = if (policy.mandatory) false else it.dismissed)
                }
            }
        }
    }

    /**
     * An existing file is reused only if its size and SHA-256 both match the manifest. New data
     * goes to a .part file that is renamed into place only after the size and hash checks pass;
     * any failure deletes the partial file and rethrows.
     */
    private suspend fun downloadVerifiedApk(manifest: TeacherUpdateManifest): File = withContext(Dispatchers.IO) {
        val directory = File(getApplication<Application>().cacheDir, "teacher-updates")
        directory.mkdirs()
        val file = File(directory, TeacherUpdateManifestParser.artifactName(manifest))
        if (file.isFile && file.length() == manifest.size && sha256(file) == manifest.sha256) {
            return@withContext file
        }
        val partial = File(directory, "${file.name}.part")
        // A leftover partial from an interrupted run is removed, because writing always starts
        // from byte zero.
        partial.delete()
        val request = Request.Builder()
            .url(manifest.downloadUrl)
            .header("Accept", "application/vnd.android.package-archive")
            .header("Cache-Control", "no-cache")
            .header("User-Agent", "Classroom-Teacher/1.0.7 Android")
            .build()
        try {
            client.newCall(request).execute().use { response ->
                if (response.code != 200) {
                    throw IllegalArgumentException("تعذر تنزيل التحديث (${response.code})")
                }
                // Checked before any body byte is read or written.
                if (!TeacherUpdateManifestParser.isTrustedReleaseUrl(response.request.url.toString())) {
                    throw IllegalArgumentException("رابط التحديث غير موثوق")
                }
                val contentLength = response.body?.contentLength() ?: -1L
                // Upper bound of 300 MiB for any update package.
                if (contentLength > TEACHER_UPDATE_MAX_BYTES) {
                    throw IllegalArgumentException("حجم التحديث غير صالح")
                }
                // A known length must equal manifest.size exactly; an unknown length (-1) is
                // enforced by counting bytes while reading.
                if (contentLength >= 0L && contentLength != manifest.size) {
                    throw IllegalArgumentException("حجم التحديث غير مطابق")
                }
                val digest = MessageDigest.getInstance("SHA-256")
                var written = 0L
                val stream = response.body?.byteStream()
                    ?: throw IllegalStateException("ملف التحديث فارغ")
                stream.use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            written += count
                            // Aborts as soon as the stream passes either limit, so an oversized
                            // body is never written in full.
                            if (written > manifest.size || written > TEACHER_UPDATE_MAX_BYTES) {
                                throw IllegalArgumentException("حجم التحديث غير صالح")
                            }
                            digest.update(buffer, 0, count)
                            output.write(buffer, 0, count)
                            // Integer percent: 3,000,000 of 12,000,000 bytes gives 25. This is
                            // updated once per buffer read.
                            _state.update { it.copy(progress = ((written * 100L) / manifest.size).toInt().coerceIn(0, 100)) }
                        }
                    }
                }
                // A stream shorter than declared is rejected before hashing.
                if (written != manifest.size) {
                    throw IllegalArgumentException("لم يكتمل تنزيل التحديث")
                }
                val actualHash = digest.digest().toHex()
                if (actualHash != manifest.sha256) {
                    throw IllegalArgumentException("تعذر التحقق من سلامة التحديث")
                }
                // Any file with the target name is removed before the verified partial takes its
                // place.
                file.delete()
                if (!partial.renameTo(file)) {
                    throw IllegalArgumentException("تعذر تجهيز ملف التحديث")
                }
                file
            }
        } catch (failure: Throwable) {
            partial.delete()
            throw failure
        }
    }

    /**
     * Without permission, the file stays in pendingInstaller while the settings page for this
     * package opens; onHostResumed installs it once the user returns with permission granted. If
     * that page cannot be opened, the flag is cleared and an error is shown instead.
     */
    private fun requestInstall(activity: Activity, file: File) {
        if (!canInstallPackages(activity)) {
            _state.update { it.copy(needsInstallPermission = true) }
            try {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            } catch (_: Throwable) {
                _state.update {
                    it.copy(
                        needsInstallPermission = false,
                        errorMessage = "تعذر فتح إعداد السماح بالتثبيت على هذا الجهاز."
                    )
                }
            }
            return
        }
        launchInstaller(activity, file)
    }

    private fun launchInstaller(activity: Activity, file: File) {
        // Handed to the installer once; cancelling it leaves resumes to check for updates again.
        pendingInstaller = null
        try {
            // The authority must match a FileProvider that exposes cacheDir/teacher-updates; the
            // read grant lets the installer open the content URI.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            _state.update { it.copy(needsInstallPermission = false, errorMessage = null) }
        } catch (_: Throwable) {
            _state.update {
                it.copy(errorMessage = "تعذر فتح مثبت أندرويد. حاول تنزيل التحديث مرة أخرى.")
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun canInstallPackages(activity: Activity): Boolean =
        activity.packageManager.canRequestPackageInstalls()

    private fun persistTrustedTime(value: Long, force: Boolean = false) {
        // Unforced writes need at least one minute of advance over the last stored value: with
        // last 60,000, a value of 100,000 is skipped and 120,000 is written. Forced writes always
        // go through and reset the baseline.
        if (!force && value - lastTrustedPersisted < TRUSTED_TIME_WRITE_INTERVAL_MS) return
        lastTrustedPersisted = value
        preferences.edit { putLong(LAST_TRUSTED_TIME, value) }
    }

    /**
     * Streams the file through the digest in buffer-sized chunks, so the whole APK is never held
     * in memory.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().toHex()
    }

    /**
     * Two lowercase hex digits per byte, so comparisons with manifest.sha256 are case-sensitive.
     */
    private fun ByteArray.toHex(): String = joinToString("") { byte -> "%02x".format(byte) }

    companion object {
        /**
         * 128 KiB, enforced on both the declared length and the bytes actually read.
         */
        private const val MAX_MANIFEST_BYTES = 128 * 1024
        private const val CACHED_MANIFEST = "cached_manifest"
        private const val LAST_TRUSTED_TIME = "last_trusted_time"
        private const val RESUME_CHECK_INTERVAL_MS = 30_000L
        private const val ACTIVE_CHECK_INTERVAL_MS = 60_000L
        private const val TRUSTED_TIME_WRITE_INTERVAL_MS = 60_000L
    }
}
