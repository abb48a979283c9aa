/*
 * Shows a full-screen alarm over the lock screen. The alarm loops the default alarm sound,
 * vibrates on a repeating pattern and holds a partial wake lock until it is dismissed. In normal
 * mode the close button is hidden and back is ignored, so ringing ends on a successful number
 * submit through Api.submit or on an ACTION_STOP_RINGING broadcast from inside the app. Test mode
 * shows a close button and lets back dismiss the alarm. Store.ringing is set in onCreate and
 * cleared by both stopAndFinish and onDestroy, and both of them release the player, vibrator and
 * wake lock.
 */
package uz.signal.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uz.signal.app.databinding.ActivityAlarmBinding

class AlarmActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAlarmBinding
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Read once in onCreate from EXTRA_TEST_MODE; a missing extra or null intent means normal
     * mode.
     */
    private var testMode = false

    /**
     * Registered in onCreate and unregistered in onDestroy; any matching broadcast runs the same
     * cleanup as the close button.
     */
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            stopAndFinish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAlarmBinding.inflate(layoutInflater)
        setContentView(binding.root)

        testMode = intent?.getBooleanExtra(EXTRA_TEST_MODE, false) ?: false
        // Set before ringing starts so other code can see an alarm is on screen; reset on every
        // exit path.
        Store.ringing = true

        // Ekran yoqish va tepada ko'rinuvchi qilish (qulf ustida)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // Falls back from name to username to an empty string, so the label is never null.
        binding.userName.text = Store.name ?: Store.username ?: ""
        binding.userLogin.text = "@" + (Store.username ?: "")

        if (testMode) {
            binding.testBanner.visibility = View.VISIBLE
            binding.hintText.text = "TEST rejimi — raqam kiritish shart emas"
            binding.btnSubmit.visibility = View.GONE
            binding.btnClose.visibility = View.VISIBLE
        } else {
            binding.testBanner.visibility = View.GONE
            binding.btnClose.visibility = View.GONE
        }

        binding.btnSubmit.setOnClickListener { submit() }
        binding.btnClose.setOnClickListener { stopAndFinish() }

        ContextCompat.registerReceiver(
            this,
            stopReceiver,
            IntentFilter(ACTION_STOP_RINGING),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        startRinging()
    }

    private fun startRinging() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        try {
            // The timeout is 60 * 60 * 1000 ms = one hour, so the lock lapses by itself if it is
            // never released.
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "signal:alarm"
            ).apply { acquire(60 * 60 * 1000L) }
        } catch (e: Exception) {
            Log.w("AlarmActivity", "WakeLock xatolik: ${e.message}")
        }

        try {
            // Tries the alarm sound first and the ringtone only if that is null; any failure below
            // is caught and logged, and vibration still runs.
            val uri: Uri? = RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_ALARM
            ) ?: RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_RINGTONE
            )
            // The field is assigned only after prepare and start succeed, so on an exception
            // mediaPlayer stays null.
            mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(this@AlarmActivity, uri)
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.w("AlarmActivity", "Ringtone xatolik: ${e.message}")
        }

        vibrator = getSystemService(VIBRATOR_SERVICE) as? Vibrator
        if (vibrator?.hasVibrator() == true) {
            // Starts at once, vibrates 1000 ms, pauses 1000 ms; repeat index 0 loops the pattern
            // until cancel().
            val pattern = longArrayOf(0, 1000, 1000)
            vibrator?.vibrate(
                VibrationEffect.createWaveform(pattern, 0)
            )
        }
    }

    /**
     * For example, " 12 " trims to 12 and is sent, while "-3" is rejected, and so is
     * "99999999999", because it overflows Int and toIntOrNull returns null.
     */
    private fun submit() {
        val raw = binding.inputNumber.text?.toString()?.trim().orEmpty()
        if (raw.isEmpty()) {
            Toast.makeText(this, "Iltimos, sonni kiriting", Toast.LENGTH_SHORT).show()
            return
        }
        val n = raw.toIntOrNull()
        if (n == null || n < 0) {
            Toast.makeText(this, "Son noto'g'ri kiritildi", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled while the request runs so a second tap cannot submit twice; re-enabled only on
        // failure.
        binding.btnSubmit.isEnabled = false
        binding.progress.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                // Runs on IO and is tied to lifecycleScope, so it is cancelled if the activity is
                // destroyed.
                val time = withContext(Dispatchers.IO) { Api.submit(n) }
                Store.submitted = true
                Store.submittedValue = n
                Toast.makeText(
                    this@AlarmActivity,
                    "Qabul qilindi: $n ✅ ($time)",
                    Toast.LENGTH_LONG
                ).show()
                stopAndFinish()
            } catch (e: Exception) {
                // On failure the alarm keeps ringing and the user can retry.
                binding.btnSubmit.isEnabled = true
                binding.progress.visibility = View.GONE
                Toast.makeText(
                    this@AlarmActivity,
                    e.message ?: "Xatolik",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Each release is wrapped separately so one failure does not skip the rest; this also cancels
     * notification id 2.
     */
    private fun stopAndFinish() {
        try { mediaPlayer?.stop() } catch (_: Exception) {}
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
        vibrator?.cancel()
        try { wakeLock?.release() } catch (_: Exception) {}
        // Notification'ni ham o'chirib tashlaymiz
        NotificationManagerCompat.from(this).cancel(2)
        Store.ringing = false
        // Prevents a second finish when this runs twice, e.g. after submit and a stop broadcast.
        if (!isFinishing) finish()
    }

    /**
     * super is not called, so in normal mode back does nothing.
     */
    override fun onBackPressed() {
        // Faqat test rejimida yopish ruxsat etiladi
        if (testMode) stopAndFinish()
    }

    override fun onDestroy() {
        // Wrapped because unregistering a receiver that is not registered throws.
        try { unregisterReceiver(stopReceiver) } catch (_: Exception) {}
        // Cleared and released here too, in case the activity is destroyed without going through
        // stopAndFinish (e.g. recreated on rotation, where the new instance starts its own ringing).
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
        vibrator?.cancel()
        try { wakeLock?.release() } catch (_: Exception) {}
        Store.ringing = false
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP_RINGING = "uz.signal.app.STOP_RINGING"
        const val EXTRA_TEST_MODE = "test_mode"
    }
}
