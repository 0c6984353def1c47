/*
 * Mirrors the default display into an ImageReader through a MediaProjection while running as a
 * foreground service. Each newest image is copied into a ScreenFrame and read by Vision with the
 * coordinator's current age, and the coordinator's advice goes into an ongoing notification
 * whenever the text changes. Each start command posts the notification, releases any earlier
 * capture, resets the coordinator and raises the capturing and running flags, then builds a new
 * projection from the extras MainActivity sends. Frames and projection callbacks run on the main
 * looper. onDestroy lowers both flags and releases display, reader and projection.
 */
package pl.meldenor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Display

/** Sesja doradcy: przechwytuje ekran, czyta klatki i pokazuje poradę w powiadomieniu. */
class AdvisorService : Service() {
    @Volatile
    private var capturing = false
    /**
     * Built lazily on first use, once the service has a context; the lambda hands the coordinator
     * the live capturing flag rather than a copy taken at construction.
     */
    private val coordinator by lazy { AdvisorCoordinator(this) { capturing } }
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var advice: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notifications = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, "Porady", NotificationManager.IMPORTANCE_LOW)
        )
        advice = "Rozpoznaję ekran gry…"
        // A media-projection foreground service must already be running before getMediaProjection
        // is called, so the notification is posted before the projection is requested below.
        startForeground(NOTIFICATION_ID, notification(advice), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        // A repeated start command tears down the previous display, reader and projection first,
        // so only one capture is ever active.
        release()
        coordinator.reset()
        capturing = true
        running = true
        @Suppress("DEPRECATION")
        val capture = intent?.getParcelableExtra<Intent>(EXTRA_CAPTURE)
        projection = capture?.let {
            (getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
                .getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), it)
        }
        projection?.let(::capture)
        return START_NOT_STICKY
    }

    private fun capture(projection: MediaProjection) {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        (getSystemService(DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics)
        val handler = Handler(Looper.getMainLooper())
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                // onStop arrives through the main handler. Only the projection still held in the
                // field stops the service, so a projection stopped by release(), whose field is
                // already null or replaced, does not end the session that followed it.
                if (this@AdvisorService.projection === projection) stopSelf()
            }
        }, handler)
        // With at most two buffered images, acquireLatestImage drops older queued frames so
        // analysis works on the newest one, and use closes each image once ScreenFrame has copied
        // it.
        val images = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        images.setOnImageAvailableListener({ source ->
            source.acquireLatestImage()?.use { onFrame(ScreenFrame.of(it)) }
        }, handler)
        reader = images
        display = projection.createVirtualDisplay(
            "MeldeNor", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, images.surface, null, null
        )
    }

    /** Jeden krok na klatkę: odczyt ekranu, porada i ewentualne dotknięcie. */
    fun onFrame(frame: FramePixels) {
        val observation = Vision.analyze(frame, coordinator.currentAge)
        val text = coordinator.update(observation, SystemClock.elapsedRealtime())
        if (text == advice) return
        advice = text
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String?): Notification =
        Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_advisor)
            .setContentTitle("MeldeNor")
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    private fun release() {
        display?.release()
        display = null
        reader?.close()
        reader = null
        projection?.stop()
        projection = null
    }

    override fun onDestroy() {
        capturing = false
        running = false
        release()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_RESULT_CODE = "result_code"
        const val EXTRA_CAPTURE = "capture"
        private const val CHANNEL = "advice"
        private const val NOTIFICATION_ID = 1

        /** Czy trwa sesja. */
        @Volatile
        var running = false
            private set
    }
}
