/*
 * Queries a version endpoint on a worker thread, offers a dialog when the remote build is newer,
 * then downloads the APK on another thread and hands it to the system installer. The path runs
 * check, showDialog, startDownload, doDownload and notifyInstall. Two pieces of object state link
 * these steps. pending holds an update while the install-unknown-apps permission is missing, and
 * the caller must invoke retryPending after returning from settings. downloading stops a second
 * download from starting while one is running.
 */
package com.torvofen.ebook

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 应用内自动升级。
 *
 * 流程：
 *   1) 拉公开端点 /api/app/version/，enabled 且 version_code > 当前 → 弹更新框；
 *   2) 后台线程下载 APK，通知栏显示下载进度；
 *   3) 校验包版本号后由通知/自动拉起系统安装器（FileProvider content:// URI）；
 *   4) force=true 时弹窗不可取消。
 *
 * check() 在 manual=false 时静默（失败/已是最新不提示）；manual=true 时给出反馈
 * （已是最新/检查失败）。检查本身走后台线程，不阻塞 UI。
 */
object UpdateChecker {

    /**
     * The JVM system property ebook.update overrides the endpoint; the built-in default is used
     * when it is unset.
     */
    private val VERSION_API = System.getProperty("ebook.update", "https://updates.example/api/app/version/")

    /**
     * code is compared first with BuildConfig.VERSION_CODE and later with the version code read
     * from the downloaded archive.
     */
    private class UpdateInfo(
        val code: Int, val name: String, val url: String,
        val changelog: String, val force: Boolean
    )

    /**
     * @param manual false=静默（无新版/失败不提示）；true=给反馈（已是最新/检查失败）
     */
    fun check(activity: Activity, manual: Boolean = false) {
        // 创建通知渠道（进度通知+安装通知用）。
        try {
            // Creating a channel that already exists is harmless, so this runs on every check;
            // failures are ignored and the later notify calls catch their own errors.
            val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "版本更新", NotificationManager.IMPORTANCE_HIGH)
            )
        } catch (_: Throwable) { }

        // Network access stays off the UI thread; every piece of user feedback is posted back
        // through runOnUiThread.
        thread {
            try {
                val conn = (URL(VERSION_API).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000
                }
                try {
                    // return@thread leaves the lambda early, while the finally below still
                    // disconnects.
                    if (conn.responseCode != 200) { if (manual) toast(activity, "检查失败：HTTP ${conn.responseCode}"); return@thread }
                    val j = JSONObject(conn.inputStream.bufferedReader().readText())
                    if (!j.optBoolean("enabled")) { if (manual) toast(activity, "未开启自动升级"); return@thread }
                    // A missing version_code reads as 0. For example, remote 42 against local 41
                    // opens the dialog, and 41 against 41 only toasts on a manual check.
                    val remoteCode = j.optInt("version_code", 0)
                    if (remoteCode <= BuildConfig.VERSION_CODE) { if (manual) toast(activity, "已是最新版本 v${BuildConfig.VERSION_NAME}"); return@thread }
                    val info = UpdateInfo(remoteCode, j.optString("version_name"), j.optString("apk_url"),
                        j.optString("changelog"), j.optBoolean("force"))
                    activity.runOnUiThread { showDialog(activity, info) }
                } finally { conn.disconnect() }
            } catch (_: Throwable) {
                // Connection errors, JSON parse errors and bad responses all end here and are
                // reported only for manual checks.
                if (manual) toast(activity, "检查失败：请检查网络")
            }
        }
    }

    /**
     * Posts to the UI thread so the worker thread can call it.
     */
    private fun toast(a: Activity, msg: String) {
        a.runOnUiThread { Toast.makeText(a, msg, Toast.LENGTH_SHORT).show() }
    }

    private fun showDialog(a: Activity, info: UpdateInfo) {
        // The response arrives asynchronously, so the activity may have finished in the meantime,
        // and a dialog attached to it could not be shown.
        if (a.isFinishing || a.isDestroyed) return
        val msg = (if (info.changelog.isNotBlank()) info.changelog else "发现新版本，建议更新。")
        val b = AlertDialog.Builder(a)
            .setTitle("发现新版本 v${info.name}")
            .setMessage(msg)
            .setPositiveButton("立即更新") { _, _ -> startDownload(a, info) }
        // With force set, back and outside taps cannot dismiss the dialog, so the user can only
        // update or finish the activity.
        if (info.force) {
            // 强制更新：不可取消，只能"立即更新"或退出
            b.setCancelable(false).setNegativeButton("退出") { _, _ -> a.finish() }
        } else {
            // A null listener only dismisses the dialog.
            b.setNegativeButton("下次再说", null)
        }
        b.show()
    }

    private const val CHANNEL_ID = "app_update"

    // 未授予「安装未知应用」权限时暂存的待下载更新，权限打开后由 retryPending() 继续下载。
    private var pending: UpdateInfo? = null

    /**
     * 若有暂存的待下载更新且「安装未知应用」权限已开，则继续下载。
     */
    fun retryPending(a: Activity) {
        val p = pending ?: return
        if (!a.packageManager.canRequestPackageInstalls()) return
        // Clearing pending first means a second retryPending call cannot start the same download
        // again; the permission was just confirmed, so startDownload will not store it again.
        pending = null
        startDownload(a, p)
    }

    private fun startDownload(a: Activity, info: UpdateInfo) {
        // Without the per-app install permission, the update is stored and the user is sent to the
        // settings screen for this package; nothing downloads until retryPending runs.
        if (!a.packageManager.canRequestPackageInstalls()) {
            pending = info
            Toast.makeText(a, "请先允许「安装未知应用」权限，返回后自动继续下载", Toast.LENGTH_LONG).show()
            a.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${a.packageName}")
                )
            )
            return
        }
        // The flag is checked and set on the UI thread and cleared in doDownload's finally, so
        // repeated taps while a download runs are ignored.
        if (downloading) return
        downloading = true
        thread { doDownload(a, info) }
    }

    /**
     * Volatile because the download thread writes the flag and the UI thread reads it.
     */
    @Volatile private var downloading = false
    /**
     * Separate ids let the progress notification be cancelled without removing the install
     * notification.
     */
    private const val NOTI_PROGRESS = 1000
    private const val NOTI_INSTALL = 1001

    /** 进度通知：仅显示百分比，不含速度。 */
    private fun progressNoti(a: Activity, nm: NotificationManager, info: UpdateInfo, pct: Int) {
        // Notification errors are swallowed so they never abort the download loop.
        try {
            nm.notify(
                NOTI_PROGRESS,
                Notification.Builder(a, CHANNEL_ID)
                    .setContentTitle("电子书书屋 v${info.name}")
                    .setContentText("正在下载新版本… $pct%")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setProgress(100, pct, false)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .build()
            )
        } catch (_: Throwable) { }
    }

    /** 用 FileProvider 的 content:// URI 构造安装 Intent。 */
    private fun installIntent(ctx: Context, apk: File): Intent {
        // The authority must match a FileProvider declared with packageName plus .fileprovider, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, which it could not read
            // otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    private fun doDownload(a: Activity, info: UpdateInfo) {
        // The app-specific external directory needs no storage permission, and each version gets
        // its own file there.
        val nm = a.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 文件名按版本名区分（如 ebook-update-v4.7.apk），每个版本下载到独立文件。
        val apk = File(
            a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "ebook-update-v${info.name}.apk"
        )
        try {
            // 只删本版本可能残留的同名旧包
            apk.parentFile?.mkdirs(); apk.delete()
            File(apk.parentFile, "ebook-update.apk").delete() // 清理旧版遗留的固定名文件

            val conn = (URL(info.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000
            }
            var total = 0L
            try {
                if (conn.responseCode != 200) throw RuntimeException("HTTP ${conn.responseCode}")
                // contentLengthLong is -1 when the server sends no length; progress updates and
                // the completeness check are then skipped.
                total = conn.contentLengthLong
                conn.inputStream.use { input ->
                    apk.outputStream().use { out ->
                        // 64KB 缓冲
                        val buf = ByteArray(65536)
                        var done = 0L; var lastPct = -1; var n: Int
                        // read returns -1 at end of stream, which ends the loop.
                        while (input.read(buf).also { n = it } > 0) {
                            out.write(buf, 0, n); done += n
                            if (total > 0) {
                                // For example, 3,276,800 of 65,536,000 bytes gives 5 and posts a
                                // notification; lastPct suppresses repeats, and a percentage that
                                // is not a multiple of 5 posts nothing.
                                val pct = (done * 100 / total).toInt()
                                // 5% 步长刷新进度通知
                                if (pct != lastPct && pct % 5 == 0) { lastPct = pct; progressNoti(a, nm, info, pct) }
                            }
                        }
                        // 校验下载完整性：总字节与 Content-Length 必须一致，否则文件残缺
                        if (total > 0 && done != total) {
                            throw RuntimeException("下载不完整（$done/$total 字节）")
                        }
                    }
                }
            } finally { conn.disconnect() }
            // The progress notification is removed only after the stream has been fully written
            // and closed.
            nm.cancel(NOTI_PROGRESS)

            // 安装前校验下载 APK 的版本号：与服务器声明的 version_code（即 info.code）不一致
            // → 删除文件并报错，不安装。
            val pkgInfo = a.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
            // A null result, when the archive cannot be parsed, becomes -1 and fails the check;
            // longVersionCode is narrowed to Int to match info.code.
            val pkgBuild = pkgInfo?.let { it.longVersionCode.toInt() } ?: -1
            if (pkgBuild != info.code) {
                apk.delete()
                throw RuntimeException("文件版本不符（服务器声明 build ${info.code}，实际 build $pkgBuild）")
            }

            // 完成：通知栏留安装入口 + 尝试自动拉起安装器
            a.runOnUiThread { notifyInstall(a, apk, info) }
        } catch (t: Throwable) {
            // Any failure removes the progress notification and the partial file, then shows the
            // message or the exception class name.
            nm.cancel(NOTI_PROGRESS)
            apk.delete()
            a.runOnUiThread {
                Toast.makeText(a, "新版本下载失败：${t.message ?: t.javaClass.simpleName}", Toast.LENGTH_LONG).show()
            }
        } finally {
            // Reset on every path, so a later update can start.
            downloading = false
        }
    }

    private fun notifyInstall(a: Activity, apk: File, info: UpdateInfo) {
        try {
            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // data with the new APK; FLAG_IMMUTABLE is required on recent Android versions.
            val pi = PendingIntent.getActivity(
                a, 1, installIntent(a, apk),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val nm = a.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(
                NOTI_INSTALL,
                Notification.Builder(a, CHANNEL_ID)
                    .setContentTitle("新版本 v${info.name} 下载完成")
                    .setContentText("build ${info.code}，${"%.1f".format(apk.length() / 1048576.0)} MB，点按安装")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build()
            )
        } catch (_: Throwable) { }
        // 尝试自动拉起安装器；弹不出时通知栏点按作为兜底
        try { a.startActivity(installIntent(a, apk)) } catch (_: Throwable) { }
    }
}
