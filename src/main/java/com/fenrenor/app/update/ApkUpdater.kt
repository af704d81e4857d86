package com.fenrenor.app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.ApkInfo
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * Sistema de actualizaciones en segundo plano.
 *
 * Cuando el backend responde con una versión nueva ([ensureUpdate]):
 *   1. Descarga el APK al almacenamiento interno (en un hilo propio, sin bloquear nada).
 *   2. Lo verifica (paquete legible + misma versión + misma firma con la que está instalada).
 *   3. Lanza el instalador si el usuario está mirando la app, o lo deja listo para la siguiente
 *      apertura (cuando todo esto pasó en segundo plano).
 *
 * Para instalar el usuario tiene que aceptar el diálogo del sistema. Si falta el permiso
 * "instalar apps desconocidas" se abren los ajustes para concederlo. Si la firma no coincide o
 * no se puede abrir el instalador, se abre la página de descarga del servidor como plan B.
 */
object ApkUpdater {

    private const val TAG = "ApkUpdater"
    private const val PREFS = "fenrenor_update"
    private const val KEY_READY_VERSION = "ready_version"

    enum class ApkCheck { OK, INVALID, SIGNATURE_MISMATCH }

    /** Scope propio para las descargas: vive toda la app y nunca bloquea la UI. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** True mientras la actividad principal está visible. */
    @Volatile
    var appVisible: Boolean = false

    @Volatile
    private var permissionRequested = false

    @Volatile
    private var promptedVersion: String? = null

    /** Versión instalada (versionName). */
    fun installedVersion(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull().orEmpty()

    /** versionCode instalado, o 0 si no se puede leer. */
    fun installedVersionCode(context: Context): Long = runCatching {
        val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode else pkg.versionCode.toLong()
    }.getOrDefault(0L)

    /**
     * Comprueba la versión que ofrece el backend:
     *  - si es más nueva que la instalada, se descarga en segundo plano;
     *  - si no hay update (o el pendiente ya quedó obsoleto), se limpia lo residual.
     */
    fun ensureUpdate(context: Context, apk: ApkInfo?) {
        apk ?: return
        val version = apk.version?.trim().orEmpty()
        if (version.isEmpty()) return
        val codeFromServer = apk.versionCode?.toLongOrNull() ?: 0L
        val url = apkUrl(apk).takeIf { it.isNotEmpty() } ?: return
        if (isNewer(context, version, codeFromServer)) {
            download(context, version, url, codeFromServer)
        } else {
            // Sin update válida: un pendiente ya instalado/obsoleto sobra.
            dropStalePending(context)
        }
    }

    /**
     * Descarga la versión indicada en segundo plano y la instala (o deja lista la instalación).
     * No bloquea el hilo de llamada.
     */
    fun download(context: Context, version: String, url: String, versionCode: Long = 0L) {
        if (version.isBlank() || url.isBlank()) return
        scope.launch {
            try {
                if (!isNewer(context, version, versionCode)) return@launch
                val target = apkFile(context, version)
                if (!(target.exists() && target.length() > 0L)) {
                    downloadTo(target, url) ?: return@launch
                }
                when (verifyApk(context, target, version)) {
                    ApkCheck.OK -> {
                        saveReadyVersion(context, version, versionCode)
                        Log.i(TAG, "APK $version verificado y listo para instalar")
                        // Con la app visible se abre el instalador; si no, queda en espera
                        // para cuando se vuelva a abrir.
                        if (appVisible) promptInstall(context)
                    }
                    ApkCheck.SIGNATURE_MISMATCH -> {
                        target.delete()
                        clearPending(context)
                        Log.w(TAG, "Firma distinta a la instalada: hace falta reinstalar la app")
                        openDownloadPage(context)
                    }
                    ApkCheck.INVALID -> {
                        target.delete()
                        clearPending(context)
                        Log.w(TAG, "El APK descargado no es válido (versión $version)")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "No se pudo descargar la actualización: ${e.message}")
            }
        }
    }

    /** Lanza el instalador del sistema si hay una versión lista. */
    fun promptInstallIfReady(context: Context) {
        val version = readyVersion(context) ?: return
        if (!isPendingNewer(context, version)) { clearPending(context); return }
        promptInstall(context)
    }

    /** Abre el diálogo de instalación oficial de Android con el APK pendiente. */
    fun promptInstall(context: Context) {
        val version = readyVersion(context) ?: return
        if (!isPendingNewer(context, version)) { clearPending(context); return }
        val file = apkFile(context, version)
        if (!(file.exists() && file.length() > 0L)) return

        // Permiso para instalar apps "desconocidas" (solo se pide una vez por sesión).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            if (permissionRequested) return
            permissionRequested = true
            Log.i(TAG, "Falta el permiso para instalar apps desconocidas")
            runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            return
        }

        // No mostrar el diálogo dos veces para la misma versión en la misma sesión.
        if (promptedVersion == version) return
        promptedVersion = version

        // Método preferido: instalación por sesión. Si falla, se cae al Intent clásico.
        if (installWithSession(context, file)) return
        if (installWithIntent(context, file)) return

        Log.w(TAG, "No se pudo abrir el instalador; se abre la descarga")
        openDownloadPage(context)
    }

    /** Instala vía PackageInstaller (sesión). Devuelve false si el sistema lo rechaza. */
    private fun installWithSession(context: Context, file: File): Boolean {
        var session: PackageInstaller.Session? = null
        return try {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            val sessionId = installer.createSession(params)
            session = installer.openSession(sessionId)

            session.openWrite("fenrenor.apk", 0, file.length()).use { out ->
                file.inputStream().use { input -> input.copyTo(out, 64 * 1024) }
                session.fsync(out)
            }

            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            val callback = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(context, ApkInstallReceiver::class.java),
                flags
            )
            session.commit(callback.intentSender)
            Log.i(TAG, "Instalador abierto (PackageInstaller)")
            true
        } catch (e: Exception) {
            Log.w(TAG, "PackageInstaller falló: ${e.message}")
            // A failed session is dropped from the installer and its handle released.
            session?.run { abandon(); close() }
            false
        }
    }

    /** Instala vía Intent ACTION_VIEW con un URI content:// del FileProvider. */
    private fun installWithIntent(context: Context, file: File): Boolean {
        return try {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.apkupdate", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Log.i(TAG, "Instalador abierto (Intent)")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Intent de instalación falló: ${e.message}")
            false
        }
    }

    // region Descarga y verificación

    /** Descarga [url] a [target] (vía .tmp + rename). Devuelve el archivo o null. */
    private fun downloadTo(target: File, url: String): File? {
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, "${target.name}.tmp")
        try {
            val request = Request.Builder().url(url).build()
            ApiClient.httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Descarga del APK falló: HTTP ${response.code}")
                    return null
                }
                val body = response.body ?: return null
                val expectedLength = body.contentLength()
                body.byteStream().use { input ->
                    FileOutputStream(tmp).use { output -> input.copyTo(output, 64 * 1024) }
                }
                if (expectedLength > 0 && tmp.length() != expectedLength) {
                    Log.w(TAG, "Descarga incompleta: ${tmp.length()}/$expectedLength bytes")
                    tmp.delete()
                    return null
                }
            }
            if (tmp.length() <= 0L) { tmp.delete(); return null }
            if (target.exists()) target.delete()
            if (!tmp.renameTo(target)) { tmp.delete(); return null }
            return target
        } catch (e: Exception) {
            tmp.delete()
            Log.w(TAG, "Error descargando el APK: ${e.message}")
            return null
        }
    }

    /**
     * Verifica el APK descargado antes de instalarlo:
     *  1. Es un paquete leíble.
     *  2. Su versión (si la declara) coincide con la pedida.
     *  3. Está firmado con el mismo certificado que la app instalada (imprescindible para
     *     actualizarla sin desinstalar).
     */
    private fun verifyApk(context: Context, file: File, expectedVersion: String): ApkCheck {
        val pm = context.packageManager
        val archive = runCatching { pm.getPackageArchiveInfo(file.absolutePath, signatureFlags()) }
            .getOrNull() ?: return ApkCheck.INVALID

        val archiveVersion = archive.versionName
        if (!archiveVersion.isNullOrBlank() && archiveVersion != expectedVersion) {
            Log.w(TAG, "El APK declara ${archive.versionName}, se esperaba $expectedVersion")
            return ApkCheck.INVALID
        }

        val installed = runCatching { pm.getPackageInfo(context.packageName, signatureFlags()) }
            .getOrNull() ?: return ApkCheck.INVALID

        val installedSigners = signers(installed)
        val archiveSigners = signers(archive)
        if (installedSigners == null || installedSigners != archiveSigners) {
            return ApkCheck.SIGNATURE_MISMATCH
        }
        return ApkCheck.OK
    }

    private fun signatureFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    /** Conjunto (como Set, orden-independiente) de certificados que firmaron el paquete. */
    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): Set<String>? {
        val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        }
        return sigs?.map { it.toCharsString() }?.toSet()
    }

    // endregion

    // region Estado pendiente (aplicada en un 2.º plano)

    private fun readyVersion(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_READY_VERSION, null)?.takeIf { it.isNotBlank() }

    private const val KEY_READY_CODE = "ready_code"

    private fun readyVersionCode(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_READY_CODE, 0L)

    private fun saveReadyVersion(context: Context, version: String, versionCode: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_READY_VERSION, version)
            .putLong(KEY_READY_CODE, versionCode)
            .apply()
    }

    fun clearPending(context: Context) {
        readyVersion(context)?.let { apkFile(context, it).delete() }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_READY_VERSION).remove(KEY_READY_CODE).apply()
    }

    /** Descarta el pendiente si ya no es más nuevo que la versión instalada. */
    private fun dropStalePending(context: Context) {
        val version = readyVersion(context) ?: return
        if (!isPendingNewer(context, version)) clearPending(context)
    }

    /** True si la versión pendiente (con el versionCode guardado) es más nueva que la instalada. */
    private fun isPendingNewer(context: Context, version: String) =
        isNewer(context, version, readyVersionCode(context))

    /**
     * True si la versión ofrecida es estrictamente más nueva que la instalada. Compara por
     * versionCode cuando se conocen ambos; si no, compara los números de versionName.
     */
    private fun isNewer(context: Context, version: String, versionCode: Long): Boolean {
        val installedCode = installedVersionCode(context)
        return if (versionCode > 0L && installedCode > 0L) {
            versionCode > installedCode
        } else {
            compareVersions(version, installedVersion(context)) > 0
        }
    }

    /** Comparador numérico de versiones "MAJOR.MINOR[.PATCH]" (sin depender del formato exacto). */
    private fun compareVersions(a: String, b: String): Int {
        fun parts(v: String) = v.split('.', '-', '_').mapNotNull { it.toIntOrNull() }
        val pa = parts(a)
        val pb = parts(b)
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    // endregion

    /** Plan B: abre la página de descarga del servidor en el navegador (una sola vez por sesión). */
    @Volatile
    private var downloadPageOpened = false
    private fun openDownloadPage(context: Context) {
        if (downloadPageOpened) return
        downloadPageOpened = true
        val base = ApiClient.BASE_URL.removeSuffix("/api/").removeSuffix("/api").trimEnd('/')
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("$base/download-apk"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    private fun apkUrl(apk: ApkInfo): String {
        val raw = apk.url?.trim().orEmpty().ifBlank { apk.file?.trim().orEmpty() }
        if (raw.isEmpty()) return ""
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw
        val base = ApiClient.BASE_URL.removeSuffix("/api/").removeSuffix("/api").trimEnd('/')
        return "$base/${raw.trimStart('/')}"
    }

    private fun apkFile(context: Context, version: String): File {
        val safe = version.filter { it.isLetterOrDigit() || it == '.' || it == '-' }.ifBlank { "latest" }
        return File(File(context.filesDir, "updates"), "fenrenor-$safe.apk")
    }
}
