package com.zalsanix.reclite

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.android.internal.view.menu.MenuItemImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoListActivityTest {
    private val server = stub
    private val match = Store.MatchCtx("MATCHUP0000051", 6, 3, "20261212", 7, "T1")
    private lateinit var act: VideoListActivity
    private val list get() = act.findViewById<ListView>(R.id.list)

    /** Two sessions: with a match (one slice uploaded, one not) and without (one not uploaded). */
    private fun videos(): List<File> {
        val files = ArrayList<File>()
        for ((m, sid, n) in listOf(Triple(match, "MMMM", 2), Triple(null, "NNNN", 1))) {
            val dir = Store.outDir(app, 1_781_000_000_000L, m)
            val mf = Store.ensureManifest(dir, sid, 3, 1L, 1280, 720, 30, 4_000_000, m)
            for (seq in 0 until n) {
                val f = File(dir, Store.sliceName(sid, 1_781_000_000_000L + seq, 1_781_000_000_000L + seq, seq, m))
                f.writeBytes(ByteArray(1536 * 1024 + seq))
                Store.appendSegment(mf, f, seq, 1L, 2L, f.length())
                files.add(f)
            }
            if (m != null) Store.markSegmentUploaded(mf, 0)
        }
        return files
    }
    private fun open() {
        // FileProvider caches its roots per process; each Robolectric test has its own files dir
        (field<Any>(FileProvider(), "sCache") as HashMap<*, *>).clear()
        act = Robolectric.buildActivity(VideoListActivity::class.java).setup().get(); idle()
    }
    private fun row(i: Int): View = list.adapter.getView(i, null, list)
    private fun names() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as File).name }
    private fun check(vararg rows: Int) = rows.forEach { row(it).findViewById<CheckBox>(R.id.cb_sel).isChecked = true }
    private fun click(id: Int) { act.findViewById<View>(id).performClick(); idle() }
    private fun text(id: Int) = act.findViewById<TextView>(id).text.toString()
    private fun uri(f: File) = Uri.parse("content://com.zalsanix.reclite.fileprovider/movies/recorder.example/video/" +
        f.relativeTo(Store.videoRoot(app)).path)

    @Test fun listsAllVideosNewestFirstWithSizeAndUploadState() {
        open()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.empty).visibility)
        val (up, notUp, noMatch) = videos()
        open()
        assertEquals(View.GONE, act.findViewById<View>(R.id.empty).visibility)
        assertEquals(listOf(up, notUp, noMatch).map { it.name }.sortedDescending(), names())
        assertEquals("3 个文件", text(R.id.tv_count))
        val byName = names().withIndex().associate { it.value to row(it.index) }
        for ((f, state) in listOf(up to "已上传", notUp to "未上传", noMatch to "未上传")) {
            val r = byName.getValue(f.name)
            assertEquals(state, r.findViewById<TextView>(R.id.tv_upload).text)
            assertEquals(state == "未上传", r.findViewById<Button>(R.id.btn_reup).visibility == View.VISIBLE)
        }
        assertEquals("1.5 MB", byName.getValue(up.name).findViewById<TextView>(R.id.tv_meta).text)
        click(R.id.btn_back)
        assertTrue(act.isFinishing)
    }

    @Test fun tapPlaysThroughTheFileProvider() {
        val files = videos(); open()
        list.performItemClick(row(0), 0, 0)
        val i = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("video/mp4", i.type)
        assertEquals(uri(files.single { it.name == names()[0] }), i.data)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(1536 * 1024, act.contentResolver.openInputStream(i.data!!)!!.use { it.readBytes().size })
    }

    @Test fun sharesOneOrManyAndSelectAllToggles() {
        videos(); open()
        assertFalse(act.findViewById<Button>(R.id.btn_share).isEnabled)
        check(0)
        assertEquals("分享 1 个", text(R.id.btn_share))
        click(R.id.btn_share)
        val one = shadowOf(act).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, one.action)
        assertEquals("content", one.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.scheme)
        check(1)
        click(R.id.btn_share)
        val many = shadowOf(act).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.action)
        assertEquals(2, many.clipData!!.itemCount)
        assertEquals(2, many.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
        click(R.id.btn_all)
        assertEquals("已选 3 个 · 5 MB", text(R.id.tv_count)); assertEquals("取消全选", text(R.id.btn_all))
        click(R.id.btn_all)
        assertEquals("3 个文件", text(R.id.tv_count)); assertEquals("全选", text(R.id.btn_all))
        java.io.RandomAccessFile(list.adapter.getItem(0) as File, "rw").use { it.setLength(201L shl 20) }
        check(0); click(R.id.btn_share)
        assertEquals("有单片超过 200MB，微信可能拒收，建议先改小单片再录", ShadowToast.getTextOfLatestToast())
    }

    @Test fun deletesTheSelectedAfterConfirmingAndOneFromTheMenu() {
        videos(); open()
        val gone = names().take(2)
        check(0, 1)
        click(R.id.btn_del)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.startsWith("将删除 2 个文件，共 3 MB。"))
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("已删除 2 个", ShadowToast.getTextOfLatestToast())
        assertTrue(names().none { it in gone }); assertEquals(1, names().size)
        list.onItemLongClickListener.onItemLongClick(list, row(0), 0, 0)
        (ShadowPopupMenu.getLatestPopupMenu().menu.getItem(2) as MenuItemImpl).invoke()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.empty).visibility)
    }

    @Test fun reuploadSendsANotUploadedSliceOfAMatch() {
        val (_, notUp, noMatch) = videos(); open()
        val rowOf = { f: File -> row(names().indexOf(f.name)) }
        rowOf(noMatch).findViewById<Button>(R.id.btn_reup).performClick()
        assertEquals("缺少球馆或比赛信息，无法上传", ShadowToast.getTextOfLatestToast())
        rowOf(notUp).findViewById<Button>(R.id.btn_reup).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "重传成功" }
        assertEquals("已上传", rowOf(notUp).findViewById<TextView>(R.id.tv_upload).text)
        assertEquals(notUp.length(), server.dir.resolve("7/20261212/MATCHUP0000051/${notUp.name}").length())
    }
}
