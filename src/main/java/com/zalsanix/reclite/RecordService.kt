package com.zalsanix.reclite

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Surface
import java.io.File
import java.io.IOException

/**
 * 名词结构拆分：赛事 Match(赛名/分组/层级) ⊃ 场次 Session(会话ID/时间) ⊃ 切片 Slice(分段)，场地(球场号) 独立属性，不参与路径。
 *
 * 录制服务（前台服务）。
 * - setMatch()：运行中冻结（不可修改）
 * - setSliceBytes：录制中不可改
 * - setCourt：录制中也可改
 */
class RecordService : Service() {

    inner class LocalBinder : Binder() { fun service(): RecordService = this@RecordService }
    private val binder = LocalBinder()

    interface StateListener {
        fun onState(s: RecState)
        fun onSliceDone(seq: Int, file: File)
        fun onStopped(totalSegs: Int)
        fun onError(msg: String)
    }
    var listener: StateListener? = null

    data class RecState(
        val recording: Boolean = false,
        val sessionId: String = "",
        val court: Int? = null,
        val startedAtMs: Long = 0L,
        val segCount: Int = 0,
        val bytes: Long = 0L,
        val dir: String = "",
        val sliceMb: Int = 25,
        val match: Store.MatchCtx? = null
    )

    private val main = Handler(Looper.getMainLooper())
    private var recorder: CameraSliceRecorder? = null
    private var recording = false

    private var sessionId = ""
    private var startedAtMs = 0L
    private var outDir: File? = null
    private var manifest: File? = null
    private var segCount = 0
    private var bytes = 0L
    private var court: Int? = null
    private var sliceMaxBytes = Config.optionOf(25).bytes
    private var match: Store.MatchCtx? = null

    // —— 预览（非录制） ——
    private var previewSurface: Surface? = null
    private val previewCallback = object : CameraSliceRecorder.Callback {
        override fun onSlice(file: File, seq: Int, startEpochMs: Long, endEpochMs: Long, size: Long) {}
        override fun onStopped(totalSegs: Int) {}
        override fun onError(e: Exception) { android.util.Log.w("reclite-svc", "preview error", e) }
    }

    override fun onCreate() {
        super.onCreate()
        createChannel()
        sliceMaxBytes = Config.optionOf(Config.sliceMb(this)).bytes
        startForegroundCompat(buildNotification("待命中"))
    }

    override fun onBind(intent: Intent?): IBinder = binder
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundCompat(buildNotification(if (recording) "录制中" else "待命中"))
        // Every start re-posts the foreground notification with the current state; the system may
        // restart a sticky service after it is killed.
        return START_STICKY
    }

    fun isRecording() = recording
    /**
     * Slice size is reported in whole MB, for example 26214400 bytes gives 25; the match is shown
     * only while recording.
     */
    fun state(): RecState = RecState(
        recording, sessionId, court, startedAtMs, segCount, bytes,
        outDir?.absolutePath ?: "", (sliceMaxBytes / 1024 / 1024).toInt(),
        if (recording) match else null
    )

    /** 切场地：录制中也能改，只更新字段，不动片段/路径/manifest。 */
    fun setCourt(c: Int?) { court = c }

    /**
     * The match start time is frozen during recording like the other manifest inputs, because it
     * is only read when the manifest is written.
     */
    fun setMatchStartMs(ms: Long) { if (recording) return; matchStartMs = ms }

    /** 赛事信息：录制中不可修改。 */
    fun setMatch(m: Store.MatchCtx?) { if (recording) return; match = m }
    fun currentMatch(): Store.MatchCtx? = match

    private var matchStartMs = 0L
    /** 分片大小：录制中不可修改。 */
    fun setSliceBytes(bytes: Long) { if (recording) return; sliceMaxBytes = bytes }
    fun currentSliceBytes(): Long = sliceMaxBytes

    // —— 计分烧录：上层推最新快照，转交给录制器 ——
    fun setScore(d: ScoreBurner.ScoreData) { recorder?.setScore(d) }

    fun startRecording() {
        if (recording) return
        sessionId = Store.newSessionId()
        startedAtMs = System.currentTimeMillis()
        segCount = 0; bytes = 0L
        // 入参快照：期间不可改（setter 会拦截）
        outDir = Store.outDir(this, startedAtMs, match)
        val sliceRec = CameraSliceRecorder(object : CameraSliceRecorder.Callback {
            override fun onSlice(file: File, seq: Int, startEpochMs: Long, endEpochMs: Long, size: Long) {
                // Counts are updated before the manifest check, so the notification and state
                // still advance if the manifest is missing.
                segCount++; bytes += size
                val mf = manifest ?: return
                try { Store.appendSegment(mf, file, seq, startEpochMs, endEpochMs, size) } catch (e: IOException) { onError(e) }
                main.post { listener?.onSliceDone(seq, file); pushState() }
                refreshNotify()
            }
            override fun onStopped(totalSegs: Int) {
                // This is the only place a started recording returns to idle; the state push and
                // preview rebuild are posted to the main thread after it.
                recording = false
                main.post { listener?.onStopped(totalSegs); pushState(); restartPreview() }
                refreshNotify()
            }
            override fun onError(e: Exception) {
                android.util.Log.e("reclite-svc", "rec error", e)
                main.post { listener?.onError(e.message ?: "录制错误") }
            }
        })
        // The idle preview recorder gives up the camera before the recording opens it.
        releasePreviewIdle(); recorder = sliceRec
        // 场次 manifest：赛事信息 + 场地 + 编码参数 + 比赛开始时间
        manifest = Store.ensureManifest(outDir!!, sessionId, court, startedAtMs,
            width = 1280, height = 720, fps = 30, bitrate = 4_000_000, match = match,
            matchStartEpochMs = matchStartMs)
        // This is set before prepare/start so the setters already reject changes during startup;
        // the catch block clears it again if startup throws.
        recording = true
        try {
            sliceRec.prepare(this)
            previewSurface?.let { sliceRec.setPreview(it) }
            sliceRec.start(outDir!!, sessionId, sliceMaxBytes, match)
            main.post { pushState() }; refreshNotify()
        } catch (e: Exception) {
            recording = false
            // restartPreview also releases the half-started recorder and frees the slot, so a
            // later start or preview can build a new one.
            main.post { listener?.onError("启动失败：${e.message}"); restartPreview() }
        }
    }

    fun stopRecording() {
        if (!recording) return
        // This only asks the recorder to stop; recording stays true until onStopped runs, so the
        // setters stay locked until then.
        recorder?.stop()
        // 状态复位在 onStopped 回调里完成
    }

    // —— 预览表面管理 ——
    fun setPreview(surface: Surface?) {
        previewSurface = surface
        recorder?.setPreview(surface)
        // 仅待命（非录制）且有表面时建预览；录制中由 start/stop 流程统一处理
        if (surface != null && !recording) main.post { ensurePreviewRecorder() }
        // surface 为 null 时保留 recorder
    }
    /** 建预览：仅无录制才有。 */
    private fun ensurePreviewRecorder() {
        // The preview and the recording share the single recorder slot; any existing recorder, or
        // an active recording, blocks a new preview.
        if (recorder != null || recording) return
        val sr = CameraSliceRecorder(previewCallback)
        recorder = sr
        try {
            sr.prepare(this)
            previewSurface?.let { sr.setPreview(it) }
            sr.startPreview()
        } catch (e: Exception) {
            android.util.Log.w("reclite-svc", "preview start failed", e)
            // 失败必须清理半成品，否则下次 ensurePreviewRecorder 永远跳过
            runCatching { sr.release() }
            recorder = null
        }
    }
    /** 重建预览（录制停止 / 启动失败）。 */
    private fun restartPreview() {
        // This releases whatever recorder occupies the slot, preview or recording, before the
        // preview is rebuilt on the current surface.
        runCatching { recorder?.release() }; recorder = null
        if (previewSurface != null) ensurePreviewRecorder()
    }
    /** 待命时释放摄像头；恢复见 resumePreview。 */
    fun releasePreviewIdle() {
        if (recording) return
        // Ignored while recording, so the camera is released only from preview; resumePreview
        // rebuilds it.
        runCatching { recorder?.release() }; recorder = null
    }
    fun resumePreview() { if (!recording && previewSurface != null) main.post { ensurePreviewRecorder() } }

    private fun createChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once; an existing channel keeps its settings.
        if (nm.getNotificationChannel("reclite_rec") != null) return
        val ch = NotificationChannel("reclite_rec", "录制状态", NotificationManager.IMPORTANCE_LOW)
        ch.setSound(null, null); ch.enableVibration(false)
        nm.createNotificationChannel(ch)
    }
    private fun startForegroundCompat(n: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // From Q onward, the foreground type must cover both the camera and the microphone
            // used by the recorder.
            startForeground(1001, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(1001, n)
    }
    private fun buildNotification(title: String): Notification {
        val text = if (recording) {
            // Elapsed seconds are shown as mm:ss, for example 125 s gives "02:05"; minutes are not
            // capped at 59.
            val elapsed = (System.currentTimeMillis() - startedAtMs) / 1000
            val mm = "%02d:%02d".format(elapsed / 60, elapsed % 60)
            "场次 $sessionId · 已录 $mm · 第 ${segCount} 片 · ${bytes / 1024 / 1024}MB"
        } else "点开始即录，每片 ${sliceMaxBytes / 1024 / 1024}MB"
        return androidx.core.app.NotificationCompat.Builder(this, "reclite_rec")
            .setContentTitle(title).setContentText(text)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true).setOnlyAlertOnce(true).build()
    }
    private fun refreshNotify() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // This reuses id 1001 from startForeground, so it replaces the foreground notification
        // instead of adding a second one.
        nm.notify(1001, buildNotification(if (recording) "录制中" else "已停止"))
    }
    private fun pushState() { listener?.onState(state()) }
    override fun onDestroy() { super.onDestroy(); runCatching { recorder?.release() }; recorder = null; recording = false }
}
