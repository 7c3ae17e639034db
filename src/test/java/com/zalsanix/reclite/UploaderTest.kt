package com.zalsanix.reclite

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class UploaderTest {
    private val server = stub
    private val dir = Files.createTempDirectory("session").toFile()
    private val match = Store.MatchCtx("MU20261212A0000042", 5, 2, "20261212", 7, "T2026XYZ99")

    /** A recorded session: manifest plus n slices of 1000 + seq bytes. */
    private fun session(m: Store.MatchCtx?, n: Int): File {
        val mf = Store.ensureManifest(dir, "ABCD", 2, 1_000L, 1280, 720, 30, 4_000_000, m)
        for (seq in 0 until n) {
            val f = File(dir, "slice$seq.mp4").apply { writeBytes(ByteArray(1000 + seq) { seq.toByte() }) }
            Store.appendSegment(mf, f, seq, 1_000L + seq, 2_000L + seq, f.length())
        }
        return mf
    }

    @Test fun uploadsAMatchSessionRegistersItsSlicesAndStoresTheManifest() {
        val mf = session(match, 2)
        server.dir.resolve("segments.log").delete()
        val (ctx, items) = Uploader.collectFromManifest(dir, "ABCD")!!
        assertEquals(listOf(0, 1), items.map { it.seq })
        val r = Uploader.upload(ctx, items) { _, _ -> }
        assertEquals("本局 2 片 · 全部上传成功", r.summary())
        val at = server.dir.resolve("7/20261212/MU20261212A0000042")
        for (i in 0..1) {
            assertArrayEquals(File(dir, "slice$i.mp4").readBytes(), File(at, "slice$i.mp4").readBytes())
            assertEquals("/7/20261212/MU20261212A0000042/slice$i.mp4", r.uploaded[i].path)
        }
        assertEquals(listOf(true, true), Uploader.collectFromManifest(dir, "ABCD")!!.second.map { it.uploaded })

        assertEquals(true to "已通知后台处理（共 2 片）", Uploader.notifySegments(ctx.tournamentId, ctx.matchupId, ctx.matchNo, r.uploaded))
        val forms = server.dir.resolve("segments.log").readLines().map { JSONObject(it) }
        assertEquals(listOf("0", "1"), forms.map { it.getString("seq") })
        assertEquals(listOf("0", "1"), forms.map { it.getString("is_last") })
        assertEquals(r.uploaded.map { it.path }, forms.map { it.getString("file_url") })
        assertEquals("T2026XYZ99", forms[0].getString("match_id"))

        assertEquals(true to "", Uploader.notifyPhoneJson(ctx, mf))
        assertEquals(mf.readText(), File(at, "26XYZ99_0000042.json").readText())
    }

    @Test fun aRefusedSliceIsTriedThreeTimesThenReported() {
        session(match, 1)
        val (ctx, items) = Uploader.collectFromManifest(dir, "ABCD")!!
        val t0 = System.currentTimeMillis()
        val r = Uploader.upload(ctx.copy(session = ""), items) { _, _ -> }
        assertTrue(System.currentTimeMillis() - t0 >= 3000)
        assertEquals(listOf("slice0.mp4" to "missing field session"), r.fails)
        assertEquals("本局 1 片 · 成功 0 · 未传 1（已重试 3 次，可到视频列表重传）", r.summary())
        assertEquals(listOf(false), Uploader.collectFromManifest(dir, "ABCD")!!.second.map { it.uploaded })
    }

    @Test fun onlyAMatchWithAVenueCanBeCollected() {
        session(null, 1)
        assertNull(Uploader.collectFromManifest(dir, "ABCD"))
        Store.manifestFile(dir, "ABCD").delete()
        session(match.copy(venueId = 0), 1)
        assertNull(Uploader.collectFromManifest(dir, "ABCD"))
    }
}
