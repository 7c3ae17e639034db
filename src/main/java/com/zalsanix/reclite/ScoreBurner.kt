package com.zalsanix.reclite

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * 计分烧录：把相机帧（外部纹理）画到当前 EGL 表面，再把最新比分（Canvas 画进位图、作纹理）叠在左上角。
 * init / draw / release 在录制器的 GL 线程调用；setScore 任意线程可调。
 */
class ScoreBurner {

    /** 烧进画面的内容：双方、比分、比赛状态。 */
    data class ScoreData(val teams: String, val score: String, val state: String)

    @Volatile private var latest: ScoreData? = null
    private var shown: ScoreData? = null   // 叠加纹理里现有的内容

    private var camProgram = 0
    private var overlayProgram = 0
    private var overlayTex = 0
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    // x, y, s, t per vertex (triangle strip)
    private val full = buf(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f)
    // top-left band, half the width; the bitmap's first row is its top, so t runs downward
    private val band = buf(-0.97f, 0.75f, 0f, 1f, 0.03f, 0.75f, 1f, 1f, -0.97f, 0.95f, 0f, 0f, 0.03f, 0.95f, 1f, 0f)

    fun setScore(d: ScoreData) { latest = d }

    fun init() {
        camProgram = program(FS_OES)
        overlayProgram = program(FS_2D)
        val t = IntArray(1)
        GLES20.glGenTextures(1, t, 0)
        overlayTex = t[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTex)
        texParams(GLES20.GL_TEXTURE_2D)
    }

    /** 画一帧：相机画面铺满 w×h，有比分时叠加比分条。 */
    fun draw(camTex: Int, texMatrix: FloatArray, w: Int, h: Int) {
        GLES20.glViewport(0, 0, w, h)
        quad(camProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, camTex, texMatrix, full)
        val d = latest ?: return
        if (d != shown) {
            val bmp = overlay(d)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTex)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
            bmp.recycle()
            shown = d
        }
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        quad(overlayProgram, GLES20.GL_TEXTURE_2D, overlayTex, identity, band)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    fun release() {
        GLES20.glDeleteProgram(camProgram); GLES20.glDeleteProgram(overlayProgram)
        GLES20.glDeleteTextures(1, intArrayOf(overlayTex), 0)
    }

    /** 比分条位图：半透明底，白字双方、金色比分、灰字状态。 */
    private fun overlay(d: ScoreData): Bitmap {
        val bmp = Bitmap.createBitmap(OW, OH, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(0x99000000.toInt())
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 34f; color = Color.WHITE }
        c.drawText(d.teams, 16f, 52f, p)
        var x = 16f + p.measureText(d.teams) + 24f
        p.color = 0xFFFFD54F.toInt(); p.isFakeBoldText = true
        c.drawText(d.score, x, 52f, p)
        x += p.measureText(d.score) + 24f
        p.color = 0xFFB0BEC5.toInt(); p.isFakeBoldText = false; p.textSize = 26f
        c.drawText(d.state, x, 50f, p)
        return bmp
    }

    private fun quad(prog: Int, target: Int, tex: Int, texMatrix: FloatArray, pos: FloatBuffer) {
        GLES20.glUseProgram(prog)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(target, tex)
        val aPos = GLES20.glGetAttribLocation(prog, "aPos")
        val aTex = GLES20.glGetAttribLocation(prog, "aTex")
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "uTex"), 1, false, texMatrix, 0)
        GLES20.glEnableVertexAttribArray(aPos)
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 16, pos.position(0))
        GLES20.glEnableVertexAttribArray(aTex)
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 16, pos.position(2))
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPos); GLES20.glDisableVertexAttribArray(aTex)
    }

    private fun buf(vararg v: Float): FloatBuffer = ByteBuffer.allocateDirect(v.size * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(v); position(0) }

    private fun program(fs: String): Int {
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, shader(GLES20.GL_VERTEX_SHADER, VS))
        GLES20.glAttachShader(p, shader(GLES20.GL_FRAGMENT_SHADER, fs))
        GLES20.glLinkProgram(p)
        val ok = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0)
        if (ok[0] == 0) throw RuntimeException("GL 程序链接失败：${GLES20.glGetProgramInfoLog(p)}")
        return p
    }

    private fun shader(type: Int, src: String): Int {
        val s = GLES20.glCreateShader(type)
        GLES20.glShaderSource(s, src)
        GLES20.glCompileShader(s)
        val ok = IntArray(1)
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0)
        if (ok[0] == 0) throw RuntimeException("着色器编译失败：${GLES20.glGetShaderInfoLog(s)}")
        return s
    }

    companion object {
        private const val OW = 640
        private const val OH = 72

        fun texParams(target: Int) {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }

        private const val VS = "attribute vec4 aPos; attribute vec4 aTex; uniform mat4 uTex; varying vec2 vTex;\n" +
            "void main() { gl_Position = aPos; vTex = (uTex * aTex).xy; }"
        private const val FS_OES = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float; varying vec2 vTex; uniform samplerExternalOES sTex;\n" +
            "void main() { gl_FragColor = texture2D(sTex, vTex); }"
        private const val FS_2D = "precision mediump float; varying vec2 vTex; uniform sampler2D sTex;\n" +
            "void main() { gl_FragColor = texture2D(sTex, vTex); }"
    }
}
