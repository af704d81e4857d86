package com.fenrenor.app

import android.graphics.Bitmap
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.RenderNode
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric against the backend replacement (stubs/backend) on this
 * machine, outside the test suite (surefire excludes it):
 *   mvn -q test-compile exec:exec@run-app          signed out: the login form
 *   ... -Dapp.login=arena.king@example.com:Arena1234   with that stored session: the Inicio tab
 * It prints the semantics tree of what is on screen and saves target/app-launch.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun launch() {
        val login = System.getProperty("app.login")?.takeIf { it.contains(':') }
        login?.split(":", limit = 2)?.let { (email, password) -> backend.signIn(email, password) }
        val scenario = backend.launch()
        rule.waitForText(if (login == null) "Ingresar" else "TORNEOS VIGENTES")
        rule.waitForIdle()
        println("=== on screen (backend at ${backend.server.origin}) ===")
        println(rule.onRoot(useUnmergedTree = false).printToString(maxDepth = Int.MAX_VALUE))
        var bmp: Bitmap? = null
        scenario.onActivity { bmp = screenshot(it.window.decorView) }
        val out = File(System.getProperty("app.screenshot", "target/app-launch.png"))
        out.outputStream().use { bmp!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot ${bmp!!.width}x${bmp!!.height}: ${out.absolutePath} ===")
    }

    /**
     * Draws the window through the hardware renderer, as the screen does (the blur of the bottom bar
     * needs a hardware canvas).
     */
    private fun screenshot(view: View): Bitmap {
        val node = RenderNode("screenshot").apply { setPosition(0, 0, view.width, view.height) }
        view.draw(node.beginRecording())
        node.endRecording()
        val reader = ImageReader.newInstance(view.width, view.height, PixelFormat.RGBA_8888, 1,
            HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT)
        val renderer = HardwareRenderer().apply {
            setSurface(reader.surface)
            setContentRoot(node)
        }
        renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()
        val image = reader.acquireNextImage()
        val plane = image.planes[0]
        val bitmap = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, view.height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(plane.buffer)
        image.close()
        renderer.destroy()
        reader.close()
        return bitmap
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val r = JUnitCore.runClasses(AppLauncher::class.java)
            r.failures.forEach { println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
