package com.zalsanix.reclite

import android.Manifest
import android.content.ComponentName
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = stub
    private val svc = Robolectric.buildService(RecordService::class.java).create().get()
    private lateinit var act: MainActivity

    private fun launch(grant: Boolean = true) {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RecordService::class.java), svc.onBind(null))
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }
    private fun <T : View> v(id: Int): T = act.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun click(id: Int) { v<View>(id).performClick(); idle() }
    private fun bg(id: Int) = shadowOf(v<View>(id).background).createdFromResId

    private fun venue(vararg matches: String) = server.venueFile.writeText(
        """{"code":"V7","pwd":"pw","venue_id":7,"tournament_id":"T1","date":"20261212","matches":[${matches.joinToString(",")}]}""")
    private fun match(id: String, no: Int, court: Int, state: String, score: String = "0:0") =
        """{"matchup_id":"$id","match_no":$no,"court":$court,"start_ms":$no,"teams":"A$no vs B$no","score":"$score","state":"$state"}"""
    private fun connect(pwd: String = "pw") {
        v<EditText>(R.id.et_code).setText("V7"); v<EditText>(R.id.et_pwd).setText(pwd)
        v<TextView>(R.id.tv_follow_state).text = ""
        click(R.id.btn_connect)
        waitUntil { text(R.id.tv_follow_state).isNotEmpty() }
    }

    @Test fun startsAndBindsTheServiceAndShowsThePreview() {
        addBackCamera()
        launch()
        assertEquals(RecordService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(svc.listener === act)
        val st = SurfaceTexture(1)
        v<TextureView>(R.id.preview).surfaceTextureListener!!.onSurfaceTextureAvailable(st, 640, 360)
        idle()
        assertTrue(field<Any?>(field(svc, "recorder"), "previewSurface") != null)
    }

    @Test fun asksForThePermissionsFirst() {
        launch(grant = false)
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(act).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test fun sizeButtonsKeepTheSizeUnlessRecording() {
        addBackCamera()
        launch()
        click(R.id.btn_size_100)
        assertEquals(100, Config.sliceMb(app)); assertEquals(100, svc.state().sliceMb)
        assertEquals(R.drawable.bg_btn_sel, bg(R.id.btn_size_100)); assertEquals(R.drawable.bg_btn_ghost, bg(R.id.btn_size_25))
        assertTrue(text(R.id.tv_size_hint).contains("100MB"))
        click(R.id.btn_start)
        click(R.id.btn_size_200)
        assertEquals(100, svc.state().sliceMb); assertEquals("录制中不能改分片大小", text(R.id.tv_msg))
    }

    @Test fun startAndStopButtonsRecordAndTheScreenFollows() {
        addBackCamera()
        launch()
        click(R.id.btn_start)
        assertTrue(svc.isRecording())
        assertEquals("场次 ${svc.state().sessionId}", text(R.id.tv_session))
        assertEquals(R.drawable.dot_green, bg(R.id.dot)); assertFalse(v<Button>(R.id.btn_start).isEnabled)
        RecordService::class.java.getDeclaredField("startedAtMs").apply { isAccessible = true }.set(svc, System.currentTimeMillis() - 65_000)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("01:05", text(R.id.tv_timer))
        encode(svc, 1024 * 1024)
        click(R.id.btn_stop)
        assertEquals("录制已停止，共 1 片", text(R.id.tv_msg))
        assertEquals("1 片 · 1MB", text(R.id.tv_stat)); assertEquals(R.drawable.dot_gray, bg(R.id.dot))
        assertEquals(svc.state().dir, text(R.id.tv_dir))
    }

    @Test fun courtFieldSetsTheServiceCourt() {
        launch()
        v<EditText>(R.id.et_court).setText("3")
        assertEquals(3, svc.state().court)
        v<EditText>(R.id.et_court).setText("")
        assertEquals(null, svc.state().court)
    }

    @Test fun aPickedMatchGoesIntoTheSessionAndItsManifest() {
        addBackCamera()
        venue(match("MATCHUP0000011", 1, 1, "live"), match("MATCHUP0000021", 2, 2, "done"), match("MATCHUP0000022", 3, 2, "next"))
        launch()
        v<EditText>(R.id.et_court).setText("2")
        connect()
        assertEquals(listOf("1 号场", "2 号场"), (0..1).map { v<Spinner>(R.id.sp_court).adapter.getItem(it) })
        assertEquals("MATCHUP0000021", svc.currentMatch()!!.matchupId)
        val sp = v<Spinner>(R.id.sp_match)
        sp.onItemSelectedListener!!.onItemSelected(sp, null, 1, 1)
        assertEquals(Store.MatchCtx("MATCHUP0000022", 3, 2, "20261212", 7, "T1"), svc.currentMatch())
        assertEquals(R.drawable.bg_match_box_on, bg(R.id.ll_match))
        assertTrue(text(R.id.tv_match_desc).contains("第 3 场"))
        click(R.id.btn_start)
        val m = JSONObject(Store.manifestFile(File(svc.state().dir), svc.state().sessionId).readText())
        assertEquals("MATCHUP0000022", m.getJSONObject("match").getString("matchup_id"))
        assertEquals(3L, m.getLong("match_start_epoch_ms"))
        assertTrue(svc.state().dir.endsWith("video/20261212/0000022/3"))
    }

    @Test fun followingTracksTheLiveMatchAndItsScoreReachesTheService() {
        addBackCamera()
        venue(match("M1", 1, 2, "done"), match("M2", 2, 2, "live", "11:9"))
        launch()
        v<TextureView>(R.id.preview).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(1), 640, 360)
        idle()
        v<EditText>(R.id.et_code).setText("V7"); v<EditText>(R.id.et_pwd).setText("pw")
        v<Switch>(R.id.sw_follow).isChecked = true
        val burned = { field<ScoreBurner.ScoreData?>(field(field(svc, "recorder"), "burner"), "latest") }
        waitUntil { burned() != null }
        assertEquals(ScoreBurner.ScoreData("A2 vs B2", "11:9", "live"), burned())
        assertEquals("M2", svc.currentMatch()!!.matchupId)
        assertEquals("11:9", text(R.id.tv_score))
        venue(match("M1", 1, 2, "done"), match("M2", 2, 2, "live", "12:9"))
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        waitUntil { burned()!!.score == "12:9" }
        assertTrue(text(R.id.tv_follow_state).startsWith("已更新"))
    }

    @Test fun aWrongPasswordIsShown() {
        venue(match("M1", 1, 2, "live"))
        launch()
        connect("nope")
        assertEquals("获取比赛失败：球馆码或密码错误", text(R.id.tv_follow_state))
        assertEquals(text(R.id.tv_follow_state), text(R.id.tv_msg))
    }

    @Test fun uploadSendsTheLastSessionToTheServer() {
        addBackCamera()
        venue(match("MATCHUP0000031", 4, 2, "live"))
        launch()
        connect()
        click(R.id.btn_start); encode(svc, 500); click(R.id.btn_stop)
        val slice = File(svc.state().dir).listFiles()!!.single { it.name.endsWith(".mp4") }
        click(R.id.btn_upload)
        waitUntil { text(R.id.tv_upload_state).contains("清单") }
        assertEquals("本局 1 片 · 全部上传成功\n登记：已通知后台处理（共 1 片）\n清单：已上传", text(R.id.tv_upload_state))
        assertEquals(500L, server.dir.resolve("7/20261212/MATCHUP0000031/${slice.name}").length())
    }

    @Test fun uploadWithoutAMatchSaysSo() {
        addBackCamera()
        launch()
        click(R.id.btn_start); click(R.id.btn_stop)
        click(R.id.btn_upload)
        waitUntil { text(R.id.tv_upload_state) == "缺少球馆或比赛信息，无法上传" }
    }

    @Test fun videosButtonOpensTheListAndLogShowsTheMessages() {
        launch()
        click(R.id.btn_videos)
        assertEquals(VideoListActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        click(R.id.btn_start)
        addBackCamera()
        click(R.id.btn_start)
        click(R.id.btn_size_50)
        click(R.id.btn_log)
        assertEquals("启动失败：没有后置摄像头\n录制中不能改分片大小", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
