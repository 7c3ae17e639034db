package com.zalsanix.reclite

import android.Manifest
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here (README): the main screen in Robolectric, its two addresses on
 * stubs/ServerStub.java (venue stubs/venue.json), a back camera added; links court 1's live match
 * and writes target/main-screen.png. Not part of `mvn test`; run with -Dtest=MainScreenStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MainScreenStart {
    @Test fun start() {
        stub.venueFile.writeText(File("stubs/venue.json").readText())
        addBackCamera()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val svc = Robolectric.buildService(RecordService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RecordService::class.java), svc.onBind(null))
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.findViewById<TextureView>(R.id.preview).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(1), 720, 400)
        act.findViewById<EditText>(R.id.et_court).setText("1")
        act.findViewById<EditText>(R.id.et_code).setText("DEMO")
        act.findViewById<EditText>(R.id.et_pwd).setText("1234")
        act.findViewById<android.widget.Switch>(R.id.sw_follow).isChecked = true
        waitUntil { act.findViewById<TextView>(R.id.tv_follow_state).text.isNotEmpty() }
        println("main screen: " + act.findViewById<TextView>(R.id.tv_match_desc).text + " · " +
            act.findViewById<TextView>(R.id.tv_follow_state).text + " · service match " + svc.currentMatch())

        val root = act.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/main-screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/main-screen.png")
    }
}
