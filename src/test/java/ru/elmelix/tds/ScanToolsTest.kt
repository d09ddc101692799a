/*
 * Drives the scanner check screen, the camera scanner and the picking queue's camera button under
 * Robolectric. Key events stand in for a keyboard-wedge scanner, and the camera path is fed a
 * hand-built preview frame through the camera shadow, which needs the SurfaceView shadow above to
 * hand out a real Surface. Each test signs in first and moves between screens with the shared
 * helpers click, next, waitFor and waitForText.
 */
package ru.elmelix.tds

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSurfaceView

/** A SurfaceView whose holder has a Surface, as on a device (Robolectric's fake holder has none). */
@Implements(SurfaceView::class)
class SurfaceViewWithSurface : ShadowSurfaceView() {
    /**
     * A single holder, so every getHolder call returns the same holder and the same Surface.
     */
    private val holder = object : FakeSurfaceHolder() {
        private val surface = Surface()
        override fun getSurface(): Surface = surface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}

class ScanToolsTest : AppTest() {
    /**
     * Each code is sent as a press and a release, in the order given; for example, F8 ends up as
     * one down event and one up event.
     */
    private fun keys(activity: Activity, vararg codes: Int) = codes.forEach { code ->
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun picking(home: HomeActivity): PickingActivity {
        click(home, R.id.picking)
        return next(home) as PickingActivity
    }

    /** Digits and letters as a key-wedge scanner types them (capitals with Shift). */
    private fun typed(activity: Activity, text: String) = text.forEach { c ->
        val code = if (c.isDigit()) KeyEvent.KEYCODE_0 + (c - '0') else KeyEvent.KEYCODE_A + (c.lowercaseChar() - 'a')
        // Only capitals carry Shift: for example, 'A' goes as KEYCODE_A with META_SHIFT_ON, while
        // 'b' goes as KEYCODE_A + 1 with no meta state.
        val meta = if (c.isUpperCase()) KeyEvent.META_SHIFT_ON else 0
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(KeyEvent(0, 0, it, code, 0, meta)) }
    }

    @Test
    fun scannerTestAnalysesEmulatedAndTypedScans() {
        val home = signIn()
        click(home, R.id.testScan)
        val screen = next(home) as TestScanActivity
        waitForText(screen, "4601234567893")

        // Emulated: the first sample barcode of the cabinet, typed in character by character.
        click(screen, R.id.emulateScan)
        // Moves the main looper clock on by a second, so that the delayed tasks posted by the
        // emulation run before the result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Проверка не завершена", screen.findViewById<TextView>(R.id.ts_result_title).text.toString())
        assertEquals("Длина: 13 · GS: 0", screen.findViewById<TextView>(R.id.ts_result_metrics).text.toString())

        // Typed by a scanner that sends its separator as F8 and ends the code with Enter.
        click(screen, R.id.reset)
        // 24 characters here, one F8 and then 7 more make the asserted length of 32 with one GS;
        // the field list shows the first part read as AI 01 plus 14 digits, then AI 21 with the
        // serial.
        typed(screen, "010460123456789321Ab7Kq5")
        keys(screen, KeyEvent.KEYCODE_F8)
        typed(screen, "9300001")
        keys(screen, KeyEvent.KEYCODE_ENTER)
        assertEquals("Совместим через управляющий сигнал", screen.findViewById<TextView>(R.id.ts_result_title).text.toString())
        assertEquals("Длина: 32 · GS: 1", screen.findViewById<TextView>(R.id.ts_result_metrics).text.toString())
        val fields = screen.findViewById<TextView>(R.id.ts_fields).text.toString()
        assertTrue(fields, fields.contains("GTIN (AI 01): 04601234567893") && fields.contains("Серийный номер (AI 21): Ab7Kq5"))
        assertTrue(screen.findViewById<TextView>(R.id.ts_keylog).text.contains("✓ key=\"F8\""))
        // After Enter, the typed text no longer stays in the input buffer.
        assertEquals("", screen.findViewById<TextView>(R.id.buffer).text.toString())
    }

    @Test
    @Config(shadows = [SurfaceViewWithSurface::class])
    fun cameraScanDecodesAPreviewFrameAndReturnsTheCode() {
        val home = signIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Registers camera 0 as a back-facing camera, so the activity has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        home.startActivityForResult(CameraScanActivity.intentFor(home), 1)
        val scan = next(home) as CameraScanActivity

        // A frame as the camera hands it over: NV21 of the configured preview size, a QR code in the luminance plane.
        val camera = CameraScanActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scan) as Camera
        // The frame is sized from the camera's own preview parameters, so it matches what the
        // activity configured.
        val size = camera.parameters.previewSize
        val qr = QRCodeWriter().encode("BOX-000001", BarcodeFormat.QR_CODE, size.width, size.height)
        // NV21 is a full luma plane followed by interleaved chroma at a quarter of the size, twice
        // over: a 4×2 preview needs 8 + 4 = 12 bytes. The value 128 leaves the chroma neutral.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            // The luma is row-major: dark modules become 0 and light ones 255.
            frame[y * size.width + x] = if (qr[x, y]) 0 else 255.toByte()
        }
        shadowOf(camera).invokePreviewCallback(frame)

        // The callback does not finish the screen by itself returning, so the test waits until the
        // activity is finishing.
        waitFor("camera result") { scan.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        assertEquals("BOX-000001", CameraScanActivity.codeFrom(shadowOf(scan).resultIntent))
    }

    @Test
    fun deniedCameraClosesWithoutACodeAndTurnsCameraScanningOff() {
        val home = signIn()
        // The camera feature is declared present before the settings screen switches picking to
        // the phone camera.
        shadowOf(home.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        click(home, R.id.pickingSettings)
        click(next(home), R.id.modePhoneCamera)
        val queue = picking(home)
        click(queue, R.id.cameraScan)
        val scan = next(queue) as CameraScanActivity
        // single() fails unless exactly one permission was requested.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).lastRequestedPermission.requestedPermissions.single())
        scan.onRequestPermissionsResult(
            shadowOf(scan).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        waitForText(scan, "Нет разрешения на камеру")
        // Runs the clock three seconds on, past the message, by which point the screen has closed
        // on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(scan.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).resultCode)
        assertEquals(null, CameraScanActivity.codeFrom(shadowOf(scan).resultIntent))
        // The queue the camera returns to offers the camera no more.
        shadowOf(queue).receiveResult(scan.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        assertEquals(View.GONE, queue.findViewById<View>(R.id.cameraScan).visibility)
    }
}
