package uz.signal.app

import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import java.time.Clock
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import uz.signal.stub.SignalServer

/** Runs the app under Robolectric against the server stand-in, started here on a free port. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: SignalServer

    @Before
    fun startServer() {
        server = SignalServer(0, "admin", "admin123", clockAt("10:00"))
        Store.clearSession()
        Store.ringing = false
        Store.lastTestId = 0
        Store.serverUrl = "http://localhost:${server.port}"
    }

    @After
    fun stopServer() = server.stop()

    fun clockAt(time: String): Clock {
        val zone = ZoneId.systemDefault()
        return Clock.fixed(LocalDate.now(zone).atTime(LocalTime.parse(time)).atZone(zone).toInstant(), zone)
    }

    /** Lets the main looper run the app's coroutines until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** The next screen of the app's own that was started (the permission request is skipped). */
    fun nextActivity(): Intent? {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
            if (intent.component != null) return intent
        }
    }

    /** Logs in through MainActivity's form: the screen that it opens, or null when refused. */
    fun login(username: String, password: String): Intent? {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextInputEditText>(R.id.inputUsername).setText(username)
        main.findViewById<TextInputEditText>(R.id.inputPassword).setText(password)
        ShadowToast.reset()
        main.findViewById<View>(R.id.btnLogin).performClick()
        var opened: Intent? = null
        waitFor { opened = nextActivity(); opened != null || toast() != null }
        return opened
    }

    /** Runs [block] under another account's token, as a second device would, then restores the session. */
    fun <T> withSession(username: String, password: String, block: () -> T): T {
        val saved = Store.token
        Store.token = Api.login(username, password).token
        try {
            return block()
        } finally {
            Store.token = saved
        }
    }

    fun addUser(username: String, password: String, name: String) =
        withSession("admin", "admin123") { Api.adminAddUser(username, password, name) }
}
