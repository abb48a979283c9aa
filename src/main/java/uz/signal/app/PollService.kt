/*
 * Keeps a foreground service alive while Store holds a token, asking Api.state every
 * POLL_INTERVAL_MS. Each answer leads to at most one action. A new test id opens the alarm in test
 * mode and is acknowledged. A ring request opens the normal alarm unless one is already ringing.
 * If the alarm is ringing and the server asks for neither, a package-local broadcast tells
 * AlarmActivity to stop. Store.ringing and Store.lastTestId are the state shared with the alarm
 * screen and the tests. The loop ends by itself once the token is cleared.
 */
package uz.signal.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fonda ishlaydi: sessiya bor ekan, har POLL_INTERVAL_MS da /api/state so'raladi. Signal vaqti
 * kelsa yoki yangi test bo'lsa AlarmActivity ochiladi, server endi jiringlatmasa to'xtatiladi.
 */
class PollService : Service() {

    /**
     * Runs on the main dispatcher, so poll's Store reads and startActivity happen on the UI
     * thread, and only the Api calls switch to IO. SupervisorJob keeps one failed child from
     * cancelling the scope. onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL_POLL, "Kuzatuv", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ALARM, "Signal", NotificationManager.IMPORTANCE_HIGH))
        // Called at once in onCreate to meet startForegroundService's deadline. The ongoing notice
        // uses id 1, which keeps it apart from the alarm notification's id 2.
        startForeground(
            1,
            NotificationCompat.Builder(this, CHANNEL_POLL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("Signal")
                .setContentText("Signal kuzatilmoqda")
                .build()
        )
        // The token is checked only before each poll. After a logout the loop can sleep up to 5000
        // ms more before it exits and calls stopSelf.
        scope.launch {
            while (Store.token != null) {
                poll()
                delay(POLL_INTERVAL_MS)
            }
            stopSelf()
        }
    }

    /**
     * The branches are checked in order, so a new test outranks a real ring, and stopping is
     * considered only when neither applies.
     */
    private suspend fun poll() {
        try {
            val st = withContext(Dispatchers.IO) { Api.state() }
            val testId = st.testId
            // A test opens only if its id differs from the last one seen. lastTestId starts at 0
            // in the tests. It is set before openAlarm and testAck, so if the ack throws, that
            // test is neither reopened nor acknowledged again.
            if (st.testMode && testId != null && testId != Store.lastTestId) {
                // Har bir test bir marta ochiladi
                Store.lastTestId = testId
                openAlarm(true)
                withContext(Dispatchers.IO) { Api.testAck(testId) }
            } else if (st.shouldRing && !Store.ringing) {
                openAlarm(false)
            } else if (Store.ringing && !st.shouldRing && !st.testMode) {
                // Javob boshqa joyda berildi yoki signal vaqti o'tdi
                sendBroadcast(Intent(AlarmActivity.ACTION_STOP_RINGING).setPackage(packageName))
            }
        } catch (e: Exception) {
            // Any failure, whether network or server, is only logged. The loop carries on and
            // tries again after the next delay.
            Log.w("PollService", "So'rov xatolik: ${e.message}")
        }
    }

    /** Notification 2 ekran qulflangan bo'lsa ham AlarmActivity'ni ochadi (full-screen intent). */
    private fun openAlarm(testMode: Boolean) {
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context.
        val intent = Intent(this, AlarmActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(AlarmActivity.EXTRA_TEST_MODE, testMode)
        // With a fixed request code 0 and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent
        // and overwrites its test-mode extra with the latest value.
        val pending = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ALARM)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(if (testMode) "Test signal" else "Signal vaqti!")
            .setContentText("Raqamingizni kiriting")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(pending, true)
            .build()
        // The fixed id 2 makes each new alarm replace the previous alarm notification.
        // startActivity then also opens the screen directly when that is allowed.
        getSystemService(NotificationManager::class.java).notify(2, notification)
        startActivity(intent)
    }

    override fun onDestroy() {
        // Cancelling the scope ends the polling loop even while the token is still set.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * The tests advance the main looper by this value to let exactly one more poll run.
         */
        const val POLL_INTERVAL_MS = 5000L
        private const val CHANNEL_POLL = "poll"
        private const val CHANNEL_ALARM = "alarm"
    }
}
