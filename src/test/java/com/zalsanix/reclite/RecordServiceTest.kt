package com.zalsanix.reclite

import android.app.Notification
import android.app.NotificationManager
import android.graphics.SurfaceTexture
import android.media.MediaRecorder
import android.view.Surface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordServiceTest {
    private val events = ArrayList<String>()
    private val svc = Robolectric.buildService(RecordService::class.java).create().get().apply {
        listener = object : RecordService.StateListener {
            override fun onState(s: RecordService.RecState) {}
            override fun onSliceDone(seq: Int, file: File) { events.add("slice $seq ${file.name}") }
            override fun onStopped(totalSegs: Int) { events.add("stopped $totalSegs") }
            override fun onError(msg: String) { events.add("error $msg") }
        }
    }
    private fun rollover(n: Int) {
        val mr = recorder(svc)
        shadowOf(mr).infoListener.onInfo(mr, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING, 0)
        encode(svc, n)
        shadowOf(mr).infoListener.onInfo(mr, MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED, 0)
    }

    @Test fun recordsSlicesOfTheChosenSizeIntoTheManifest() {
        addBackCamera()
        svc.setSliceBytes(Config.optionOf(50).bytes)
        svc.setMatch(Store.MatchCtx("M20261212001234567", 3, 2, "20261212", 7, "T1"))
        svc.setMatchStartMs(1_000L)
        svc.startRecording(); idle()
        val mr = shadowOf(recorder(svc))
        assertEquals(listOf(1280, 720, 30, 4_000_000, MediaRecorder.VideoEncoder.H264, MediaRecorder.VideoSource.SURFACE),
            listOf(mr.videoWidth, mr.videoHeight, mr.videoFrameRate, mr.videoEncodingBitRate, mr.videoEncoder, mr.videoSource))
        assertEquals(50L * 1024 * 1024, mr.maxFileSize)
        encode(svc, 100)
        rollover(200); rollover(300)
        assertEquals("录制中", shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(1001).extras.getString(Notification.EXTRA_TITLE))
        svc.stopRecording(); idle()

        val names = (1..3).map { "1234567_3_2_${svc.state().sessionId}_0$it.mp4" }
        assertEquals(names.mapIndexed { i, n -> "slice $i $n" } + "stopped 3", events)
        val s = svc.state()
        assertFalse(s.recording); assertEquals(3, s.segCount); assertEquals(600L, s.bytes)
        val m = JSONObject(Store.manifestFile(File(s.dir), s.sessionId).readText())
        assertEquals(1_000L, m.getLong("match_start_epoch_ms"))
        assertEquals("1234567", m.getJSONObject("match").getString("mid7"))
        val segs = m.getJSONArray("segments")
        for (i in 0..2) with(segs.getJSONObject(i)) {
            assertEquals(i, getInt("seq")); assertEquals(names[i], getString("file"))
            assertEquals((i + 1) * 100L, getLong("bytes")); assertTrue(File(s.dir, names[i]).length() == getLong("bytes"))
            assertTrue(getLong("end_epoch_ms") >= getLong("start_epoch_ms"))
            if (i > 0) assertEquals(segs.getJSONObject(i - 1).getLong("end_epoch_ms"), getLong("start_epoch_ms"))
        }
        assertTrue(File(s.dir).listFiles()!!.none { it.name.endsWith(".part") })
    }

    @Test fun matchSizeAndStartAreFrozenWhileRecordingButCourtIsNot() {
        addBackCamera()
        svc.startRecording(); idle()
        svc.setMatch(Store.MatchCtx("X", 1, 1, "20261212", 7, "T1"))
        svc.setSliceBytes(Config.optionOf(200).bytes)
        svc.setMatchStartMs(5L)
        svc.setCourt(4)
        encode(svc, 10)
        svc.stopRecording(); idle()
        val s = svc.state()
        assertEquals(null, svc.currentMatch()); assertEquals(25, s.sliceMb); assertEquals(4, s.court)
        assertFalse(JSONObject(Store.manifestFile(File(s.dir), s.sessionId).readText()).has("match_start_epoch_ms"))
        assertTrue(events[0], events[0].matches(Regex("slice 0 \\d{8}_\\d{6}_\\d{6}_${s.sessionId}\\.mp4")))
    }

    @Test fun theScoreIsBurnedIntoEachCameraFrame() {
        addBackCamera()
        svc.startRecording(); idle()
        val score = ScoreBurner.ScoreData("A vs B", "11:9", "live")
        svc.setScore(score)
        val rec = field<Any>(svc, "recorder")
        val camera = field<android.view.Surface>(rec, "camSurface")
        camera.unlockCanvasAndPost(camera.lockCanvas(null))
        waitUntil { field<Any?>(field(rec, "burner"), "shown") == score }
    }

    @Test fun startingARecordingReleasesTheIdlePreview() {
        addBackCamera()
        svc.setPreview(Surface(SurfaceTexture(0))); idle()
        val preview = field<Any>(svc, "recorder")
        svc.startRecording(); idle()
        assertEquals(null, field<Any?>(preview, "camera"))
        assertEquals(null, field<Any?>(preview, "thread"))
    }

    @Test fun startWithoutCameraFailsAndStaysIdle() {
        svc.startRecording(); idle()
        assertTrue(events.single().startsWith("error 启动失败"))
        assertFalse(svc.isRecording())
    }
}
