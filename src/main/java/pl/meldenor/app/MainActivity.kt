/*
 * Builds a vertical layout of four switches and a session button. Each switch saves its boolean
 * under its key in advisor_settings as soon as it changes, and the button label follows
 * AdvisorService.running on every resume. Starting asks for notification permission on Android 13
 * and later, then for screen-capture consent, and only an OK result with data starts the
 * foreground service with that result code and intent. Stopping calls stopService directly.
 */
package pl.meldenor.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch

/** Ustawienia Auto i przycisk sesji doradcy. */
class MainActivity : Activity() {
    private lateinit var sessionButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = getSharedPreferences("advisor_settings", MODE_PRIVATE)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }
        SWITCHES.forEach { (setting, label) ->
            layout.addView(Switch(this).apply {
                text = label
                tag = setting
                // Each switch starts from the stored value, off when the key is absent, so the
                // screen shows settings saved earlier.
                isChecked = preferences.getBoolean(setting, false)
                setOnCheckedChangeListener { _, checked ->
                    preferences.edit().putBoolean(setting, checked).apply()
                }
            })
        }
        sessionButton = Button(this).apply {
            tag = "session"
            setOnClickListener { toggleSession() }
        }
        layout.addView(sessionButton)
        setContentView(layout)
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume, because the service can also stop by itself when its
        // projection ends while this activity is not visible.
        showSession(AdvisorService.running)
    }

    private fun showSession(running: Boolean) {
        sessionButton.text = if (running) "Zatrzymaj sesję" else "Rozpocznij sesję"
    }

    private fun toggleSession() {
        if (AdvisorService.running) {
            stopService(Intent(this, AdvisorService::class.java))
            showSession(false)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The permission answer is not awaited: capture consent is requested immediately
            // after, whatever the user replies.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_REQUEST)
        }
        val projections = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        startActivityForResult(projections.createScreenCaptureIntent(), CAPTURE_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes, a declined consent or missing data start nothing and leave the
        // button label unchanged.
        if (requestCode != CAPTURE_REQUEST || resultCode != RESULT_OK || data == null) return
        startForegroundService(
            Intent(this, AdvisorService::class.java)
                .putExtra(AdvisorService.EXTRA_RESULT_CODE, resultCode)
                .putExtra(AdvisorService.EXTRA_CAPTURE, data)
        )
        showSession(true)
    }

    private companion object {
        const val CAPTURE_REQUEST = 1
        const val NOTIFICATION_REQUEST = 2
        val SWITCHES = listOf(
            "auto_battle" to "Auto w bitwie",
            "auto_menu" to "Auto w menu",
            "auto_evolution" to "Auto ewolucja",
            "reward_advice" to "Porada o reklamie",
        )
    }
}
