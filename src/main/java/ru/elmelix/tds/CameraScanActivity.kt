/*
 * Runs a full-screen barcode scanner on the old android.hardware.Camera API. It picks the first
 * back-facing camera, sets an NV21 preview near 1280x720, and hands preview frames to a ZXing
 * reader on one background thread. One flag drops frames while a decode is running, and a second
 * lets only the first non-blank result post back to the main thread, where it is returned under
 * EXTRA_CODE. The preview starts only when the camera is open and the surface is valid, which can
 * happen in either order. A camera failure shows a message, stores PHONE_NO_CAMERA as the picking
 * mode and closes the screen after 2.5 seconds.
 */
package ru.elmelix.tds

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

import ru.elmelix.tds.core.PickingMode

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs

class CameraScanActivity : TdsActivity(), SurfaceHolder.Callback {
    /**
     * Set once a code has been delivered or the activity is destroyed, so at most one result is
     * posted even if several frames decode.
     */
    private val done = AtomicBoolean(false)
    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.TRY_HARDER to true,
                DecodeHintType.POSSIBLE_FORMATS to listOf(
                    BarcodeFormat.CODE_128,
                    BarcodeFormat.CODE_39,
                    BarcodeFormat.CODE_93,
                    BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8,
                    BarcodeFormat.ITF,
                    BarcodeFormat.UPC_A,
                    BarcodeFormat.UPC_E,
                    BarcodeFormat.CODABAR,
                    BarcodeFormat.QR_CODE,
                    BarcodeFormat.DATA_MATRIX,
                    BarcodeFormat.PDF_417,
                ),
            ),
        )
    }
    private val decodeExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * True while a frame is being decoded; frames that arrive meanwhile are dropped rather than
     * queued.
     */
    private val decoding = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())

    private lateinit var previewView: SurfaceView
    private lateinit var stateView: TextView

    private var camera: Camera? = null
    private var cameraId: Int? = null
    /**
     * Lets surfaceChanged skip a preview that is already running, and lets releaseCamera stop only
     * a preview that actually started.
     */
    private var previewing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_scan)

        previewView = findViewById(R.id.preview)
        stateView = findViewById(R.id.cameraState)
        stateView.text = getString(R.string.camera_scan_hint)

        findViewById<Button>(R.id.cameraClose).setOnClickListener { finish() }

        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    private fun startCamera() {
        val info = Camera.CameraInfo()
        val count = Camera.getNumberOfCameras()
        var backId = -1
        for (index in 0 until count) {
            Camera.getCameraInfo(index, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backId = index
                break
            }
        }
        // With no back-facing camera, falls back to camera 0, for example on a device with only a
        // front camera.
        if (backId < 0) backId = 0
        cameraId = backId

        val opened = try {
            // The camera is stored before its parameters are set, so if that setup throws,
            // releaseCamera can still free it on pause.
            Camera.open(backId).also { camera = it }
        } catch (_: Exception) {
            null
        }
        if (opened == null) {
            fail(getString(R.string.camera_scan_unavailable))
            return
        }

        val previewSize: Camera.Size
        try {
            // Rotates only the on-screen preview; frames passed to decode keep the sensor's own
            // width and height.
            opened.setDisplayOrientation(90)
            val params = opened.parameters
            params.previewFormat = ImageFormat.NV21
            previewSize = bestPreviewSize(params.supportedPreviewSizes)
            params.setPreviewSize(previewSize.width, previewSize.height)
            opened.parameters = params
        } catch (_: Exception) {
            fail(getString(R.string.camera_scan_unavailable))
            return
        }

        val width = previewSize.width
        val height = previewSize.height
        // The size is captured here because NV21 frames arrive as raw bytes with no dimensions
        // attached.
        opened.setPreviewCallback { data, _ ->
            if (data != null) decode(data, width, height)
        }

        previewView.holder.addCallback(this)
        // If the surface already exists, surfaceCreated will not fire for it, so the preview is
        // attached directly.
        if (previewView.holder.surface.isValid) attachPreview()
    }

    private fun bestPreviewSize(sizes: List<Camera.Size>): Camera.Size {
        val target = 1280L * 720L
        // Picks the size whose pixel count is closest to 921600. For example, 1024x768 (786432,
        // off by 135168) beats 1280x960 (1228800, off by 307200). Long arithmetic keeps the
        // product from overflowing.
        return sizes.minByOrNull { abs(it.width.toLong() * it.height - target) }
            ?: sizes.first()
    }

    private fun attachPreview() {
        val opened = camera ?: return
        try {
            opened.setPreviewDisplay(previewView.holder)
            opened.startPreview()
            previewing = true
        } catch (_: Exception) {
            fail(getString(R.string.camera_scan_unavailable))
        }
    }

    private fun decode(data: ByteArray, width: Int, height: Int) {
        // The compare-and-set claims the flag in one step, so only one frame at a time reaches the
        // executor.
        if (!decoding.compareAndSet(false, true)) return
        decodeExecutor.execute {
            try {
                // Crops nothing and does not mirror; the luminance is read from the Y plane at the
                // start of the NV21 data.
                val source = PlanarYUVLuminanceSource(
                    data,
                    width,
                    height,
                    0,
                    0,
                    width,
                    height,
                    false,
                )
                val bitmap = BinaryBitmap(HybridBinarizer(source))
                val result = reader.decodeWithState(bitmap)
                val text = result?.text
                if (!text.isNullOrBlank() && done.compareAndSet(false, true)) {
                    main.post { finishWith(text) }
                }
            } catch (_: Exception) {
                // ZXing throws while no code is in frame; just wait for the next frame.
            } finally {
                // Reset the reader's state before the next frame.
                reader.reset()
                // Cleared only after reset, so the next frame cannot use the reader before its
                // state is cleared.
                decoding.set(false)
            }
        }
    }

    private fun finishWith(code: String) {
        setResult(RESULT_OK, Intent().putExtra(EXTRA_CODE, code))
        finish()
    }

    private fun fail(message: String) {
        stateView.text = message
        // After a camera failure, the stored picking mode turns camera scanning off.
        PickingModePreference.write(this, PickingMode.PHONE_NO_CAMERA)
        // The delay keeps the message readable; the isFinishing check skips finish if the user
        // already closed the screen.
        main.postDelayed({ if (!isFinishing) finish() }, 2_500)
    }

    private fun releaseCamera() {
        val opened = camera ?: return
        // Cleared before teardown, so onResume sees no camera and opens a new one even if release
        // throws.
        camera = null
        try {
            opened.setPreviewCallback(null)
            if (previewing) opened.stopPreview()
            previewing = false
            opened.release()
        } catch (_: Exception) {
            // Ignore errors while tearing down the camera.
        }
    }

    override fun onResume() {
        super.onResume()
        // Reopens the camera freed in onPause. When onCreate has already opened it, camera is set,
        // so it is not opened twice.
        if (camera == null && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        }
    }

    override fun onPause() {
        releaseCamera()
        super.onPause()
    }

    override fun onDestroy() {
        // Blocks any decode still running from posting a result after destroy.
        done.set(true)
        decodeExecutor.shutdownNow()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CAMERA) return
        // An empty grantResults array, as when the request is cancelled, is treated as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            fail(getString(R.string.camera_scan_permission_denied))
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        attachPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (width > 0 && height > 0 && !previewing) attachPreview()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The camera is released here, before its preview surface goes away.
        releaseCamera()
    }

    companion object {
        const val EXTRA_CODE = "code"
        private const val REQUEST_CAMERA = 41

        fun intentFor(context: Context): Intent = Intent(context, CameraScanActivity::class.java)

        /**
         * Returns the trimmed code, or null when there is no intent, no extra, or only whitespace.
         */
        fun codeFrom(intent: Intent?): String? =
            intent?.getStringExtra(EXTRA_CODE)?.trim()?.takeIf { it.isNotEmpty() }
    }
}
