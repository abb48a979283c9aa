/*
 * Drives the admin screen under Robolectric against a local SignalServer whose clock is fixed at
 * 10:00. Each test opens AdminActivity with the Intent that a real admin login produced, then
 * waits until both the user list and the ring settings have loaded. Dialogs are reached through
 * ShadowDialog and confirmed through their positive button. Results are checked both in the UI and
 * through a second session from withSession, such as a fresh login or Api.state.
 */
package uz.signal.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputLayout
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 7 to 14: the SUDO panel against the server stand-in. */
class AdminTest : AppTest() {

    /**
     * Set by openAdmin, so every test must call it before using the helpers below.
     */
    private lateinit var admin: AdminActivity

    private fun openAdmin() {
        // Passing login's Intent starts AdminActivity exactly as MainActivity would, with the
        // admin session already in Store.
        admin = Robolectric.buildActivity(AdminActivity::class.java, login("admin", "admin123")).setup().get()
        waitForLoads()
    }

    /**
     * Both progress views are GONE only once the user list and the settings requests have both
     * finished.
     */
    private fun waitForLoads() = waitFor {
        admin.findViewById<View>(R.id.usersProgress).visibility == View.GONE &&
            admin.findViewById<View>(R.id.settingsProgress).visibility == View.GONE
    }

    private fun click(id: Int) = admin.findViewById<View>(id).performClick()

    private fun dialog(): AlertDialog {
        // Idling first lets a dialog posted to the main looper actually show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun confirm() = dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * A child with no userName view is the empty-list hint, which is reported as "hint".
     */
    private fun rows(): List<String> {
        val list = admin.findViewById<LinearLayout>(R.id.usersContainer)
        return (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.userName)?.text?.toString() ?: "hint"
        }
    }

    private fun row(index: Int) = admin.findViewById<LinearLayout>(R.id.usersContainer).getChildAt(index)

    /**
     * Collects EditTexts depth-first in child order. The password dialog's fields are found by
     * their position this way, not by id.
     */
    private fun editTexts(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun listShowsUsersOrTheHint() {
        openAdmin()
        // A new server has only the admin account, and the list shows just the hint.
        assertEquals(listOf("hint"), rows())
        addUser("ali", "pw1", "Ali")
        // addUser went through Api rather than the UI, so the list is reloaded by hand.
        admin.loadUsers()
        waitForLoads()
        assertEquals(listOf("Ali  (ali)"), rows())
        // The date column must match the server clock's date, not the device's.
        assertEquals(LocalDate.now(server.clock).toString(), row(0).findViewById<TextView>(R.id.userDate).text.toString())
    }

    @Test
    fun addUserNeedsLoginAndPasswordThenTheUserCanLogIn() {
        openAdmin()
        click(R.id.btnAddUser)
        val d = dialog()
        // Confirming with both fields empty must keep the dialog open and mark the first missing
        // field, the login.
        confirm()
        assertEquals("Login kiritish shart", d.findViewById<TextInputLayout>(R.id.layoutUsername)!!.error)
        d.findViewById<EditText>(R.id.inputUsername)!!.setText("vali")
        confirm()
        assertEquals("Parol kiritish shart", d.findViewById<TextInputLayout>(R.id.layoutPassword)!!.error)
        assertTrue(d.isShowing)

        d.findViewById<EditText>(R.id.inputPassword)!!.setText("pw2")
        d.findViewById<EditText>(R.id.inputName)!!.setText("Vali")
        confirm()
        assertFalse(d.isShowing)
        waitFor { rows() == listOf("Vali  (vali)") }
        Store.clearSession()
        // After clearing the admin session, the new account must log in and reach the user screen.
        assertEquals(UserActivity::class.java.name, login("vali", "pw2")?.component?.className)
    }

    @Test
    fun editRenamesAndAnEmptyPasswordKeepsTheOldOne() {
        addUser("ali", "pw1", "Ali")
        openAdmin()
        row(0).findViewById<View>(R.id.btnEdit).performClick()
        val d = dialog()
        assertEquals("ali", d.findViewById<EditText>(R.id.inputUsername)!!.text.toString())
        d.findViewById<EditText>(R.id.inputUsername)!!.setText("alijon")
        d.findViewById<EditText>(R.id.inputName)!!.setText("Alijon")
        // The password field is left empty, so the old password pw1 must still work under the new
        // login.
        confirm()
        waitFor { rows() == listOf("Alijon  (alijon)") }
        Store.clearSession()
        assertEquals(UserActivity::class.java.name, login("alijon", "pw1")?.component?.className)
    }

    @Test
    fun deletedUserIsGoneAndCannotLogIn() {
        addUser("ali", "pw1", "Ali")
        openAdmin()
        row(0).findViewById<View>(R.id.btnDelete).performClick()
        confirm()
        waitFor { rows() == listOf("hint") }
        Store.clearSession()
        // login returns null when no screen opened, and the toast carries the server's refusal.
        assertNull(login("ali", "pw1"))
        assertEquals("Login yoki parol noto'g'ri", toast())
    }

    @Test
    fun ringSettingsLoadAreCheckedAndDriveTheSchedule() {
        openAdmin()
        fun field(id: Int) = admin.findViewById<EditText>(id)
        // These defaults come from the server's initial settings.
        assertEquals("08:45", field(R.id.inputRingStart).text.toString())
        assertEquals("3", field(R.id.inputRingCount).text.toString())
        assertEquals("09:00", field(R.id.inputDeadline).text.toString())
        assertTrue(admin.findViewById<SwitchMaterial>(R.id.switchEnabled).isChecked)

        // "9:59" is refused for its one-digit hour, and 21 is outside 1-20. Each check shows a
        // toast before any request is sent.
        field(R.id.inputRingStart).setText("9:59")
        click(R.id.btnSaveSettings)
        assertEquals("Boshlanish vaqti HH:mm (masalan 08:45)", toast())
        field(R.id.inputRingStart).setText("09:59")
        field(R.id.inputRingCount).setText("21")
        click(R.id.btnSaveSettings)
        assertEquals("Marta soni 1-20", toast())

        field(R.id.inputRingCount).setText("2")
        field(R.id.inputRingInterval).setText("15")
        field(R.id.inputRingDuration).setText("120")
        field(R.id.inputDeadline).setText("11:00")
        click(R.id.btnSaveSettings)
        waitFor { toast() == "Sozlamalar saqlandi ✅" }

        // Built without an Intent, this still loads, because the admin token is still in Store.
        val reopened = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        waitFor { reopened.findViewById<View>(R.id.settingsProgress).visibility == View.GONE }
        assertEquals("09:59", reopened.findViewById<EditText>(R.id.inputRingStart).text.toString())
        assertEquals("15", reopened.findViewById<EditText>(R.id.inputRingInterval).text.toString())

        addUser("ali", "pw1", "Ali")
        val state = withSession("ali", "pw1") { Api.state() }
        assertTrue(state.shouldRing)
        // With rings starting at 09:59, 2 of them, 15 apart, the test expects that at the clock's
        // 10:00 the next ring is 09:59 + 15 = 10:14.
        assertEquals("10:14", state.nextRingAt)
    }

    @Test
    fun testSignalReachesUsersSessions() {
        addUser("ali", "pw1", "Ali")
        openAdmin()
        click(R.id.btnTest)
        confirm()
        waitFor { toast() == "Test signal yuborildi 📣" }
        val state = withSession("ali", "pw1") { Api.state() }
        assertTrue(state.testMode)
        // The test signal reaches another account's session, which sees testMode along with an id.
        assertNotNull(state.testId)
    }

    @Test
    fun todaysAnswersListEveryUserWithTotalAndCount() {
        addUser("ali", "pw1", "Ali")
        addUser("vali", "pw2", "Vali")
        // Ali answers 7 at the fixed 10:00, which gives the "(10:00:00)" time in the report. Vali
        // answers nothing.
        withSession("ali", "pw1") { Api.submit(7) }
        openAdmin()
        click(R.id.btnEntries)
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val message = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The expected report has one line per user, answered or not, then a total of 7 from 1
        // answer.
        assertEquals(
            "📅 ${LocalDate.now(server.clock)}\n\n✅ Ali (ali) — 7  (10:00:00)\n❌ Vali (vali) — kiritmadi\n\n💰 JAMI: 7  (1 ta)",
            message
        )
    }

    @Test
    fun passwordChangeNeedsBothFieldsAndTheRightCurrentOne() {
        openAdmin()
        fun change(current: String, new: String) {
            click(R.id.btnChangePassword)
            // The first EditText is the current password and the second is the new one.
            val (cur, nw) = editTexts(dialog().window!!.decorView)
            cur.setText(current)
            nw.setText(new)
            confirm()
        }
        // An empty current password is refused on the device, before any request, and the dialog
        // stays open.
        change("", "new1")
        assertEquals("Ikkala maydonni ham to'ldiring", toast())
        assertTrue(dialog().isShowing)
        // Dismissing it lets the next change() open and fill a fresh dialog.
        dialog().dismiss()

        change("wrong", "new1")
        waitFor { toast() == "Joriy parol noto'g'ri" }
        change("admin123", "new1")
        waitFor { toast() == "Parol o'zgartirildi ✅" }

        Store.clearSession()
        // Once changed, the old password is refused and the new one opens the admin screen.
        assertNull(login("admin", "admin123"))
        assertEquals(AdminActivity::class.java.name, login("admin", "new1")?.component?.className)
    }
}
