/*
 * Runs a user's side against a local SignalServer whose clock each test sets to a chosen time of
 * day. It covers the status screen, an alarm opened by PollService, stopping a ringing alarm when
 * the server no longer asks for it, and a test signal that opens once and is acknowledged. The
 * polling service is started by hand with Robolectric and destroyed at the end, so its loop does
 * not outlive the test.
 */
package uz.signal.app

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** Jobs 3 to 6: a user's status, being rung and answering, the ringing stopping, a test signal. */
class UserFlowTest : AppTest() {

    private fun loginAli() {
        addUser("ali", "pw1", "Ali")
        login("ali", "pw1")
    }

    /**
     * create() runs onCreate, which starts the polling loop. startCommand then delivers the start
     * as the system would.
     */
    private fun startPolling() = Robolectric.buildService(PollService::class.java).create().startCommand(0, 1)

    private fun alarmOpened(): Intent {
        var alarm: Intent? = null
        // Waits for the first started screen that has a component, which the polling loop opens on
        // its own.
        waitFor { alarm = nextActivity(); alarm != null }
        assertEquals(AlarmActivity::class.java.name, alarm!!.component?.className)
        return alarm!!
    }

    @Test
    fun statusShowsTheNextRingThenTheAnswer() {
        // At 08:40 no answer exists yet, and the first ring of the default schedule, 08:45, is
        // still ahead.
        server.clock = clockAt("08:40")
        loginAli()
        val screen = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        waitFor { text(R.id.statusTime).isNotEmpty() }
        assertEquals("Assalomu alaykum, Ali! 👋", text(R.id.greetingText))
        assertEquals("⏰", text(R.id.statusIcon))
        assertEquals("Keyingi signal: 08:45", text(R.id.statusTime))
        assertEquals(
            "Signal: 08:45 dan boshlanadi, har 5 daqiqada, 3 marta\nYakuniy vaqt: 09:00 · 🟢 Yoqilgan",
            text(R.id.settingsText)
        )

        // The answer is sent under ali's session straight through Api, so the screen learns of it
        // only on refresh.
        Api.submit(7)
        screen.findViewById<View>(R.id.btnRefresh).performClick()
        waitFor { text(R.id.statusIcon) == "✅" }
        assertEquals("Bugun javob berildi: 7", text(R.id.statusText))
        // The answer time shown is the server clock's 08:40:00.
        assertEquals("Vaqt: 08:40:00", text(R.id.statusTime))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.nextRingCard).visibility)
    }

    @Test
    fun ringOpensTheAlarmWhichTakesAValidNumber() {
        // 08:50:30 falls inside the default schedule of 08:45, every 5 minutes, 3 times, so the
        // server asks to ring.
        server.clock = clockAt("08:50:30")
        loginAli()
        val service = startPolling()
        val intent = alarmOpened()
        assertFalse(intent.getBooleanExtra(AlarmActivity.EXTRA_TEST_MODE, true))
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // The alarm notification, id 2, must carry a full-screen intent.
        assertTrue(notifications.getNotification(2).fullScreenIntent != null)

        val screen = Robolectric.buildActivity(AlarmActivity::class.java, intent).setup()
        val firstLock = ShadowPowerManager.getLatestWakeLock()
        // Across a recreate, the old wake lock must be released and the new instance must hold its
        // own.
        screen.recreate()
        assertFalse(firstLock.isHeld)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val alarm = screen.get()
        assertTrue(Store.ringing)
        val input = alarm.findViewById<TextInputEditText>(R.id.inputNumber)
        val submit = alarm.findViewById<View>(R.id.btnSubmit)
        // An empty field and a negative number are both refused with a toast, and the screen stays
        // open.
        submit.performClick()
        assertEquals("Iltimos, sonni kiriting", toast())
        input.setText("-3")
        submit.performClick()
        assertEquals("Son noto'g'ri kiritildi", toast())
        assertFalse(alarm.isFinishing)

        input.setText("42")
        submit.performClick()
        waitFor { alarm.isFinishing }
        assertFalse(Store.ringing)
        // The stored answer is checked through the admin's report, under the admin's own session.
        val entries = withSession("admin", "admin123") { Api.adminEntries() }
        assertEquals(42, entries.list.single { it.username == "ali" }.value)
        service.destroy()
    }

    @Test
    fun answerGivenElsewhereStopsTheRinging() {
        server.clock = clockAt("08:45:30")
        loginAli()
        // An empty Intent has no test extra, so this alarm runs in normal mode and sets
        // Store.ringing.
        val alarm = Robolectric.buildActivity(AlarmActivity::class.java, Intent()).setup().get()
        // The answer is sent before polling starts. The server then no longer asks to ring while
        // Store.ringing is still true, which should make PollService broadcast the stop.
        Api.submit(5)
        val service = startPolling()
        waitFor { alarm.isFinishing }
        assertFalse(Store.ringing)
        service.destroy()
    }

    @Test
    fun testSignalOpensATestAlarmOnceAndIsAcknowledged() {
        loginAli()
        val testId = withSession("admin", "admin123") { Api.adminTest() }
        val service = startPolling()
        val intent = alarmOpened()
        assertTrue(intent.getBooleanExtra(AlarmActivity.EXTRA_TEST_MODE, false))
        val alarm = Robolectric.buildActivity(AlarmActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, alarm.findViewById<View>(R.id.testBanner).visibility)
        assertEquals(View.GONE, alarm.findViewById<View>(R.id.btnSubmit).visibility)
        // Waits until the server has recorded ali's acknowledgement for this test id.
        waitFor { server.acks[testId]?.contains("ali") == true }
        assertEquals(testId, Store.lastTestId)

        alarm.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(alarm.isFinishing)
        repeat(2) {
            // Each step advances the looper by one polling interval. The sleep gives that poll's
            // IO call time to finish, so two more polls run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PollService.POLL_INTERVAL_MS))
            Thread.sleep(300)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The test is still on, but its id equals Store.lastTestId, so no second alarm opens.
        assertNull(nextActivity())
        service.destroy()
    }
}
