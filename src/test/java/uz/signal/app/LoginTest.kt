/*
 * Checks MainActivity's login form, the stored-session shortcut, logout from both home screens,
 * and AdminActivity refusing a non-sudo session. Screens and services opened are read from the
 * application shadow's queues of started and stopped components. The accounts come from a local
 * SignalServer set up in AppTest.
 */
package uz.signal.app

import android.app.Activity
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1, 2, 15 and 16: logging in, staying logged in, logging out, and the SUDO guard. */
class LoginTest : AppTest() {

    /**
     * Read through a getter, so each use fetches the current application's shadow.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun emptyFieldIsRefused() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tapping with every field empty must show the warning, open nothing and leave Store
        // without a token.
        main.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals("Barcha maydonlarni to'ldiring", toast())
        assertNull(nextActivity())
        assertNull(Store.token)
    }

    @Test
    fun loginStoresTheSessionAndOpensTheAccountsScreen() {
        addUser("ali", "pw1", "Ali")
        assertEquals(UserActivity::class.java.name, login("ali", "pw1")?.component?.className)
        assertNotNull(Store.token)
        assertEquals("ali", Store.username)
        assertEquals("Ali", Store.name)
        assertFalse(Store.isSudo)
        // A successful login must also have started PollService.
        assertEquals(PollService::class.java.name, app.nextStartedService.component?.className)

        Store.clearSession()
        assertEquals(AdminActivity::class.java.name, login("admin", "admin123")?.component?.className)
        assertTrue(Store.isSudo)
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        assertNull(login("admin", "wrong"))
        assertEquals("Login yoki parol noto'g'ri", toast())
        assertNull(Store.token)
    }

    @Test
    fun storedSessionSkipsTheForm() {
        // This token never reaches the server. Only its presence decides the path, and isSudo
        // decides which screen opens.
        Store.token = "stored"
        Store.isSudo = true
        val admin = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(AdminActivity::class.java.name, nextActivity()?.component?.className)
        assertTrue(admin.isFinishing)

        Store.isSudo = false
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(UserActivity::class.java.name, nextActivity()?.component?.className)
    }

    @Test
    fun logoutEndsTheSession() {
        fun logoutFrom(screen: Activity) {
            // Clearing first keeps earlier service starts from mixing with the stop checked below.
            app.clearStartedServices()
            screen.findViewById<View>(R.id.btnLogout).performClick()
            assertNull(Store.token)
            // Logging out must stop PollService explicitly, besides clearing the token.
            assertEquals(PollService::class.java.name, app.nextStoppedService.component?.className)
            assertEquals(MainActivity::class.java.name, nextActivity()?.component?.className)
            assertTrue(screen.isFinishing)
        }
        addUser("ali", "pw1", "Ali")
        logoutFrom(Robolectric.buildActivity(UserActivity::class.java, login("ali", "pw1")).setup().get())
        logoutFrom(Robolectric.buildActivity(AdminActivity::class.java, login("admin", "admin123")).setup().get())
    }

    @Test
    fun adminScreenRefusesAUserSession() {
        addUser("ali", "pw1", "Ali")
        login("ali", "pw1")
        // Built with no Intent, under ali's non-sudo session. The screen must refuse it, clear the
        // token and send the user back to the login form.
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        assertTrue(ShadowToast.showedToast("Ruxsat yo'q"))
        assertNull(Store.token)
        assertEquals(MainActivity::class.java.name, nextActivity()?.component?.className)
        assertTrue(admin.isFinishing)
    }
}
