package com.zalsanix.reclite

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * 后置摄像头（Camera2）→ SurfaceTexture → GLES（ScoreBurner 叠加比分）→ 预览表面 + 录制时 MediaRecorder 的输入表面。
 * 分片：setMaxFileSize，快满时 setNextOutputFile；NEXT_OUTPUT_FILE_STARTED 与 stop 时结束一片，
 * 改名为 Store.sliceName 后经 onSlice 报告（seq 从 0 起）。
 * 摄像头、GL 与录制器只在自己的线程上动；公开方法在调用线程等它做完，异常照抛。
 */
class CameraSliceRecorder(private val callback: Callback) {

    interface Callback {
        fun onSlice(file: File, seq: Int, startEpochMs: Long, endEpochMs: Long, size: Long)
        fun onStopped(totalSegs: Int)
        fun onError(e: Exception)
    }

    private val burner = ScoreBurner()
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    // —— 摄像头 ——
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var camTexture: SurfaceTexture? = null
    private var camSurface: Surface? = null
    private var camTex = 0
    private val texMatrix = FloatArray(16)

    // —— EGL ——
    private var display: EGLDisplay? = null
    private var config: EGLConfig? = null
    private var context: EGLContext? = null
    private var pbuffer: EGLSurface? = null
    private var previewSurface: Surface? = null
    private var previewEgl: EGLSurface? = null
    private var encoderEgl: EGLSurface? = null

    // —— 录制 / 分片 ——
    private var recorder: MediaRecorder? = null
    private var outDir: File? = null
    private var sessionId = ""
    private var match: Store.MatchCtx? = null
    private var seq = 0
    private var sliceStart = 0L
    private var current: File? = null
    private var next: File? = null
    private var slices = 0

    /** 打开后置摄像头并建好 GL；失败抛异常（之后仍可 release）。 */
    fun prepare(ctx: Context) {
        val cm = ctx.getSystemService(CameraManager::class.java)
        val id = cm.cameraIdList.firstOrNull {
            cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } ?: throw IllegalStateException("没有后置摄像头")
        val t = HandlerThread("reclite-rec").also { it.start() }
        thread = t
        handler = Handler(t.looper)
        onThread { initGl() }
        val opened = CountDownLatch(1)
        var failure: Exception? = null
        cm.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(c: CameraDevice) { camera = c; opened.countDown() }
            override fun onDisconnected(c: CameraDevice) {
                // 被别处的一次打开抢走：放下摄像头和预览表面
                c.close(); if (camera == c) { camera = null; session = null }
                dropPreview(); previewSurface = null
                opened.countDown()
            }
            override fun onError(c: CameraDevice, error: Int) {
                c.close(); if (camera == c) { camera = null; session = null }
                val e = RuntimeException("摄像头错误 $error")
                if (opened.count > 0) { failure = e; opened.countDown() } else callback.onError(e)
            }
        }, handler)
        if (!opened.await(5, TimeUnit.SECONDS)) throw RuntimeException("打开摄像头超时")
        failure?.let { throw it }
        if (camera == null) throw RuntimeException("摄像头被占用")
    }

    /** 换预览表面；null 表示没有预览。录制与否都可调。 */
    fun setPreview(surface: Surface?) {
        if (handler == null) { previewSurface = surface; return }
        onThread {
            dropPreview()
            previewSurface = surface
            if (surface != null && display != null) previewEgl = windowSurface(surface)
        }
    }

    fun startPreview() = onThread { ensureSession() }

    fun start(outDir: File, sessionId: String, sliceMaxBytes: Long, match: Store.MatchCtx?) = onThread {
        this.outDir = outDir; this.sessionId = sessionId; this.match = match
        seq = 0; slices = 0; next = null
        val first = part(0)
        current = first
        val mr = MediaRecorder()
        recorder = mr
        mr.setAudioSource(MediaRecorder.AudioSource.MIC)
        mr.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mr.setOutputFile(first.absolutePath)
        mr.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mr.setVideoSize(W, H)
        mr.setVideoFrameRate(30)
        mr.setVideoEncodingBitRate(4_000_000)
        mr.setMaxFileSize(sliceMaxBytes)
        mr.setOnInfoListener { _, what, _ -> onThread { onInfo(what) } }
        mr.setOnErrorListener { _, what, extra -> callback.onError(RuntimeException("录制器错误 $what/$extra")) }
        mr.prepare()
        encoderEgl = windowSurface(mr.surface)
        ensureSession()
        mr.start()
        sliceStart = System.currentTimeMillis()
    }

    /** 结束最后一片，然后 onStopped(片数)。 */
    fun stop() = onThread {
        val mr = recorder ?: return@onThread
        recorder = null
        try { mr.stop() } catch (e: RuntimeException) { callback.onError(e) }
        mr.release()
        dropSurface(encoderEgl); encoderEgl = null
        current?.let { finishSlice(it, System.currentTimeMillis()) }
        current = null
        next?.delete(); next = null
        callback.onStopped(slices)
    }

    fun release() {
        if (handler == null) return
        onThread {
            recorder?.let { runCatching { it.stop() }; it.release() }
            recorder = null
            runCatching { session?.close() }; session = null
            camera?.close(); camera = null
            dropPreview(); dropSurface(encoderEgl); encoderEgl = null
            camSurface?.release(); camTexture?.release()
            if (display != null) {
                burner.release()
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroySurface(display, pbuffer)
                EGL14.eglDestroyContext(display, context)
                EGL14.eglTerminate(display)
                display = null
            }
        }
        thread?.quitSafely(); thread = null; handler = null
    }

    fun setScore(d: ScoreBurner.ScoreData) = burner.setScore(d)

    // —— 以下只在录制器线程 ——

    private fun onInfo(what: Int) {
        val mr = recorder ?: return
        when (what) {
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING -> if (next == null) {
                val f = part(seq + 1)
                try { mr.setNextOutputFile(f); next = f } catch (e: IOException) { callback.onError(e) }
            }
            MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED -> {
                val end = System.currentTimeMillis()
                current?.let { finishSlice(it, end) }
                current = next; next = null
                seq++; sliceStart = end
            }
        }
    }

    /** 空片丢掉；其余改名后报告。 */
    private fun finishSlice(f: File, end: Long) {
        if (f.length() == 0L) { f.delete(); return }
        val dst = File(outDir, Store.sliceName(sessionId, sliceStart, end, seq, match))
        if (!f.renameTo(dst)) { callback.onError(IOException("切片改名失败：${f.name}")); return }
        slices++
        callback.onSlice(dst, seq, sliceStart, end, dst.length())
    }

    private fun part(n: Int) = File(outDir, "rec_${sessionId}_$n.part")

    private fun initGl() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val v = IntArray(2)
        if (!EGL14.eglInitialize(display, v, 0, v, 1)) throw RuntimeException("EGL 初始化失败")
        val configs = arrayOfNulls<EGLConfig>(1)
        val n = IntArray(1)
        EGL14.eglChooseConfig(display, intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
        ), 0, configs, 0, 1, n, 0)
        config = configs[0] ?: throw RuntimeException("没有可用的 EGL 配置")
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        pbuffer = EGL14.eglCreatePbufferSurface(display, config,
            intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context)
        val t = IntArray(1)
        GLES20.glGenTextures(1, t, 0)
        camTex = t[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, camTex)
        ScoreBurner.texParams(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        burner.init()
        val st = SurfaceTexture(camTex)
        st.setDefaultBufferSize(W, H)
        st.setOnFrameAvailableListener({ drawFrame() }, handler)
        camTexture = st
        camSurface = Surface(st)
        previewSurface?.let { previewEgl = windowSurface(it) }
    }

    private fun ensureSession() {
        val cam = camera ?: throw IllegalStateException("摄像头未打开")
        if (session != null) return
        val target = camSurface ?: return
        @Suppress("DEPRECATION")
        cam.createCaptureSession(listOf(target), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                if (camera != cam) { s.close(); return }
                session = s
                val req = cam.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply { addTarget(target) }
                try { s.setRepeatingRequest(req.build(), null, handler) } catch (e: Exception) { callback.onError(e) }
            }
            override fun onConfigureFailed(s: CameraCaptureSession) {
                callback.onError(RuntimeException("摄像头会话配置失败"))
            }
        }, handler)
    }

    /** 每来一帧：画到预览表面，录制中再画到编码器表面（带时间戳）。 */
    private fun drawFrame() {
        val st = camTexture ?: return
        EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context)
        st.updateTexImage()
        st.getTransformMatrix(texMatrix)
        previewEgl?.let { pe ->
            val wh = IntArray(2)
            EGL14.eglQuerySurface(display, pe, EGL14.EGL_WIDTH, wh, 0)
            EGL14.eglQuerySurface(display, pe, EGL14.EGL_HEIGHT, wh, 1)
            EGL14.eglMakeCurrent(display, pe, pe, context)
            burner.draw(camTex, texMatrix, wh[0], wh[1])
            EGL14.eglSwapBuffers(display, pe)
        }
        val enc = encoderEgl
        if (recorder != null && enc != null) {
            EGL14.eglMakeCurrent(display, enc, enc, context)
            burner.draw(camTex, texMatrix, W, H)
            EGLExt.eglPresentationTimeANDROID(display, enc, st.timestamp)
            EGL14.eglSwapBuffers(display, enc)
        }
    }

    private fun windowSurface(s: Surface): EGLSurface =
        EGL14.eglCreateWindowSurface(display, config, s, intArrayOf(EGL14.EGL_NONE), 0)

    private fun dropPreview() { dropSurface(previewEgl); previewEgl = null }

    private fun dropSurface(s: EGLSurface?) {
        if (s == null || display == null) return
        EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context)
        EGL14.eglDestroySurface(display, s)
    }

    /** 在录制器线程执行并等结果；已在该线程则直接执行。 */
    private fun <T> onThread(block: () -> T): T {
        val h = handler ?: throw IllegalStateException("录制器未就绪")
        if (Looper.myLooper() == h.looper) return block()
        val task = FutureTask(block)
        h.post(task)
        try { return task.get() } catch (e: ExecutionException) { throw e.cause ?: e }
    }

    private companion object {
        const val W = 1280
        const val H = 720
        const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
