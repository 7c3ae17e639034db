package com.zalsanix.reclite

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

val app get() = RuntimeEnvironment.getApplication()

fun addBackCamera() {
    val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(cc).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", cc)
}

@Suppress("UNCHECKED_CAST")
fun <T> field(o: Any, name: String): T = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) as T

fun recorder(svc: RecordService): MediaRecorder = field(field<Any>(svc, "recorder"), "recorder")

/** What the encoder would write: bytes into the newest slice file (the first is only named). */
fun encode(svc: RecordService, n: Int) {
    val parts = File(svc.state().dir).listFiles()!!.filter { it.name.endsWith(".part") }
    (parts.maxByOrNull { it.name.substringAfterLast("_").substringBefore(".").toInt() }
        ?: File(shadowOf(recorder(svc)).outputPath)).writeBytes(ByteArray(n))
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until cond holds (work on other threads posts back to it). */
fun waitUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20); idle()
    }
}

/** stubs/ServerStub.java on a free port, as the README starts it; points the app's two addresses at it. */
class Stub(val dir: File = Files.createTempDirectory("stub").toFile()) {
    val venueFile = File(dir, "venue.json").apply { writeText("{}") }
    private val proc = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
        "stubs/ServerStub.java", "0", dir.path, venueFile.path).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val base = "http://127.0.0.1:" + proc.inputStream.bufferedReader().readLine().substringAfterLast(':')

    init { Uploader.uploadUrl = "$base/upload"; Uploader.refereeBase = base }

    init { Runtime.getRuntime().addShutdownHook(Thread { proc.destroy(); proc.waitFor(5, TimeUnit.SECONDS) }) }
}

/** One stand-in for the whole run. */
val stub by lazy { Stub() }
