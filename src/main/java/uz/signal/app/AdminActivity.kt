/*
 * An admin screen that lists users and adds, edits or deletes them, edits the ring settings, sends
 * a test signal, shows today's entries and changes the admin's own password. Each network action
 * calls a blocking Api method on Dispatchers.IO inside a lifecycle coroutine, then updates views
 * back on the main thread. Every such action catches Exception and shows its message in a toast,
 * or a generic text when the message is null. onCreate wires the buttons and sends a non-sudo
 * session to logout. onResume reloads users and settings, and a successful add, edit or delete
 * re-runs loadUsers so the list follows the server.
 */
package uz.signal.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import uz.signal.app.databinding.ActivityAdminBinding
import uz.signal.app.databinding.DialogUserBinding

/**
 * SUDO paneli: foydalanuvchilarni bir joydan boshqarish.
 *   - foydalanuvchi qo'shish / tahrirlash (login, parol, ism)
 *   - o'chirish
 *   - signal sozlamalari
 *   - test signal
 *   - bugungi javoblar
 */
class AdminActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate before any listener or coroutine can touch it.
     */
    private lateinit var binding: ActivityAdminBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnLogout.setOnClickListener { logout() }
        binding.btnAddUser.setOnClickListener { showUserDialog(null) }
        binding.btnSaveSettings.setOnClickListener { saveSettings() }
        binding.btnTest.setOnClickListener { confirmTest() }
        binding.btnEntries.setOnClickListener { showEntries() }
        binding.btnChangePassword.setOnClickListener { showPasswordDialog() }

        // Himoya: faqat SUDO kirsin
        if (!Store.isSudo) {
            // A non-sudo session is cleared and sent back to MainActivity; because logout calls
            // finish() inside onCreate, Android skips onResume, so no admin data is requested.
            Toast.makeText(this, "Ruxsat yo'q", Toast.LENGTH_LONG).show()
            logout(); return
        }
    }

    /**
     * Runs on first show and on every return to the foreground, so users and settings are
     * refetched each time.
     */
    override fun onResume() {
        super.onResume()
        loadUsers()
        loadSettings()
    }

    // ---------- Foydalanuvchilar ----------
    fun loadUsers() {
        // Stale rows disappear and the spinner shows while the request is in flight.
        binding.usersContainer.removeAllViews()
        binding.usersProgress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val users = withContext(Dispatchers.IO) { Api.adminUsers() }
                // Cleared again after the fetch because another loadUsers may have finished
                // meanwhile; clearing and adding run without suspending, so rows from two loads
                // never mix.
                binding.usersContainer.removeAllViews()
                // An empty list shows only the hint label, since the loop below then adds nothing.
                if (users.isEmpty()) {
                    binding.usersContainer.addView(emptyLabel("Hozircha foydalanuvchi yo'q. \"Yangi foydalanuvchi\" tugmasini bosing."))
                }
                for (u in users) binding.usersContainer.addView(userRow(u))
            } catch (e: Exception) { Toast.makeText(this@AdminActivity, e.message ?: "Xatolik", Toast.LENGTH_LONG).show() }
            finally { binding.usersProgress.visibility = View.GONE }
        }
    }

    private fun emptyLabel(text: String): TextView =
        TextView(this).apply {
            this.text = text
            // Padding and text size are raw values: pixels and sp respectively.
            setPadding(24, 16, 24, 16)
            setTextColor(0xFF8A8A8A.toInt()); textSize = 14f
        }

    private fun userRow(u: Api.UserInfo): View {
        val row = layoutInflater.inflate(R.layout.item_user, binding.usersContainer, false)
        // A null name falls back to the username, e.g. username "ali" with no name shows "ali
        // (ali)".
        row.findViewById<TextView>(R.id.userName).text =
            (u.name ?: u.username) + "  (${u.username})"
        // Keeps at most the first ten characters, the date part for a timestamp written as date
        // then time; a null createdAt shows an empty text.
        row.findViewById<TextView>(R.id.userDate).text = (u.createdAt ?: "").take(10)
        row.findViewById<MaterialButton>(R.id.btnEdit).setOnClickListener { showUserDialog(u) }
        row.findViewById<MaterialButton>(R.id.btnDelete).setOnClickListener { confirmDelete(u) }
        return row
    }

    /** user == null bo'lsa yangi qo'shish, aks holda tahrirlash */
    private fun showUserDialog(user: Api.UserInfo?) {
        val d = DialogUserBinding.inflate(layoutInflater)
        val isEdit = user != null
        if (isEdit) {
            // user is non-null here because isEdit is only true when a user was passed.
            d.inputUsername.setText(user!!.username)
            d.inputName.setText(user.name ?: "")
            // In edit mode a blank password field means the password is left unchanged (sent as
            // null below).
            d.inputPassword.hint = "Yangi parol (bo'sh qoldirilsa o'zgarmaydi)"
        }
        // The positive button gets a null listener here and a real one in the show listener, so
        // failed validation can return without the dialog closing itself.
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (isEdit) "Foydalanuvchini tahrirlash" else "Yangi foydalanuvchi")
            .setView(d.root)
            .setPositiveButton(if (isEdit) "Saqlash" else "Qo'shish", null)
            .setNegativeButton("Bekor qilish", null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val username = d.inputUsername.text?.toString()?.trim().orEmpty()
                val name = d.inputName.text?.toString()?.trim().orEmpty()
                val pass = d.inputPassword.text?.toString() ?: ""
                // Setting the error and returning leaves the dialog open for correction.
                if (username.isEmpty()) { d.layoutUsername.error = "Login kiritish shart"; return@setOnClickListener }
                // A password is mandatory only when adding; editing accepts an empty one.
                if (!isEdit && pass.isEmpty()) { d.layoutPassword.error = "Parol kiritish shart"; return@setOnClickListener }
                // The dialog closes before the request, so the outcome is reported only by toast.
                dialog.dismiss()
                dialog.lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            if (isEdit) {
                                // The old username identifies the record and the typed one may
                                // rename it; an empty password becomes null.
                                Api.adminEditUser(user!!.username, username, pass.ifEmpty { null }, name)
                            } else {
                                Api.adminAddUser(username, pass, name)
                            }
                        }
                        // Reached only if the IO block did not throw; the list is then reloaded to
                        // show the change.
                        Toast.makeText(this@AdminActivity, "Saqlangan ✅", Toast.LENGTH_SHORT).show()
                        loadUsers()
                    } catch (e: Exception) { Toast.makeText(this@AdminActivity, e.message ?: "Xatolik", Toast.LENGTH_LONG).show() }
                }
            }
        }
        dialog.show()
    }

    private fun confirmDelete(u: Api.UserInfo) {
        // Deletion happens only after the user confirms; the record is identified by its username.
        AlertDialog.Builder(this)
            .setTitle("O'chirish")
            .setMessage("${u.name ?: u.username} (${u.username}) foydalanuvchisini o'chirasizmi?")
            .setPositiveButton("Ha, o'chirish") { _, _ ->
                lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) { Api.adminDeleteUser(u.username) }
                        Toast.makeText(this@AdminActivity, "O'chirildi", Toast.LENGTH_SHORT).show(); loadUsers()
                    } catch (e: Exception) { Toast.makeText(this@AdminActivity, e.message ?: "Xatolik", Toast.LENGTH_LONG).show() }
                }
            }
            .setNegativeButton("Bekor qilish", null)
            .show()
    }

    // ---------- Sozlamalar ----------
    private fun loadSettings() {
        binding.settingsProgress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // Only the settings object of the returned state is used here.
                val st = withContext(Dispatchers.IO) { Api.state() }
                val s = st.settings
                // Missing keys fall back to defaults, e.g. no ringCount shows "3" and no
                // ringsEnabled leaves the switch on.
                binding.inputRingStart.setText(s.optString("ringStart", "08:45"))
                binding.inputRingCount.setText(s.optInt("ringCount", 3).toString())
                binding.inputRingInterval.setText(s.optInt("ringIntervalMin", 5).toString())
                binding.inputRingDuration.setText(s.optInt("ringDurationSec", 90).toString())
                binding.inputDeadline.setText(s.optString("deadline", "09:00"))
                binding.switchEnabled.isChecked = s.optBoolean("ringsEnabled", true)
            } catch (e: Exception) { Toast.makeText(this@AdminActivity, e.message ?: "Xatolik", Toast.LENGTH_LONG).show() }
            finally { binding.settingsProgress.visibility = View.GONE }
        }
    }

    private fun saveSettings() {
        // Accepts only two-digit 24-hour times: "08:45" and "23:59" pass, "8:45" and "24:00" fail.
        val timeRe = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
        val start = binding.inputRingStart.text?.toString()?.trim().orEmpty()
        val deadline = binding.inputDeadline.text?.toString()?.trim().orEmpty()
        if (!timeRe.matches(start)) { Toast.makeText(this, "Boshlanish vaqti HH:mm (masalan 08:45)", Toast.LENGTH_LONG).show(); return }
        if (!timeRe.matches(deadline)) { Toast.makeText(this, "Yakuniy vaqt HH:mm (masalan 09:00)", Toast.LENGTH_LONG).show(); return }
        // Non-numeric text yields null, which the range checks below reject along with
        // out-of-range numbers.
        val count = binding.inputRingCount.text?.toString()?.trim()?.toIntOrNull()
        val interval = binding.inputRingInterval.text?.toString()?.trim()?.toIntOrNull()
        val duration = binding.inputRingDuration.text?.toString()?.trim()?.toIntOrNull()
        // Checks run in order and stop at the first failure, showing one toast; e.g. count 25 is
        // rejected before interval is looked at.
        if (count == null || count !in 1..20) { Toast.makeText(this, "Marta soni 1-20", Toast.LENGTH_LONG).show(); return }
        if (interval == null || interval !in 1..120) { Toast.makeText(this, "Interval 1-120 daqiqa", Toast.LENGTH_LONG).show(); return }
        if (duration == null || duration !in 10..600) { Toast.makeText(this, "Davomiylik 10-600 sek", Toast.LENGTH_LONG).show(); return }

        // Uses the same keys loadSettings reads, so a saved value shows on the next load.
        val body = JSONObject()
            .put("ringStart", start).put("ringCount", count)
            .put("ringIntervalMin", interval).put("ringDurationSec", duration)
            .put("deadline", deadline).put("ringsEnabled", binding.switchEnabled.isChecked)

        // Disabled to block a second submit while the request runs; finally re-enables it on
        // success or failure.
        binding.btnSaveSettings.isEnabled = false
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { Api.adminUpdateSettings(body) }
                Toast.makeText(this@AdminActivity, "Sozlamalar saqlandi ✅", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) { Toast.makeText(this@AdminActivity, e.message ?: "Xatolik", Toast.LENGTH_LONG).show() }
            finally { binding.btnSaveSettings.isEnabled = true }
        }
    }

    // ---------- Test ----------
    private fun confirmTest() {
        // Nothing is sent unless the confirmation's positive button is pressed.
        AlertDialog.Builder(this)
            .setTitle("Test signal")
            .setMessage("Barcha qurilmalarga test signal yuborilsinmi? (5 daqiqa davomida jiringlaydi)")
            .setPositiveButton("Yuborish") { _, _ ->
                lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) { Api.adminTest() }
                        Toast.makeText(this@AdminActivity, "Test signal yuborildi 📣", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) { Toast.makeText(this@AdminActivity, e.message ?: "Xatolik", Toast.LENGTH_LONG).show() }
                }
            }
            .setNegativeButton("Bekor qilish", null)
            .show()
    }

    // ---------- Javoblar ----------
    private fun showEntries() {
        lifecycleScope.launch {
            try {
                val res = withContext(Dispatchers.IO) { Api.adminEntries() }
                // Builds one plain-text report: a date header, one line per entry, then the
                // totals.
                val sb = StringBuilder()
                sb.append("📅 ").append(res.date).append("\n\n")
                for (e in res.list) {
                    // An entry with a value shows the value and its time; a null value marks the
                    // user as not having entered.
                    if (e.value != null) sb.append("✅ ").append(e.name).append(" (").append(e.username).append(") — ").append(e.value).append("  (").append(e.at).append(")\n")
                    else sb.append("❌ ").append(e.name).append(" (").append(e.username).append(") — kiritmadi\n")
                }
                // Total and count come from the response as given, not summed from the list.
                sb.append("\n💰 JAMI: ").append(res.total).append("  (").append(res.count).append(" ta)")
                AlertDialog.Builder(this@AdminActivity)
                    .setTitle("Bugungi javoblar")
                    .setMessage(sb.toString())
                    .setPositiveButton("Yopish", null)
                    .show()
            } catch (e: Exception) { Toast.makeText(this@AdminActivity, e.message ?: "Xatolik", Toast.LENGTH_LONG).show() }
        }
    }

    // ---------- Parol ----------
    private fun showPasswordDialog() {
        // Built in code rather than from a layout; padding is in pixels.
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 24, 60, 8)
        }
        val cur = TextInputEditText(this).apply { hint = "Joriy parol"; isSingleLine = true }
        val nw  = TextInputEditText(this).apply { hint = "Yangi parol"; isSingleLine = true }
        layout.addView(cur); layout.addView(nw)

        val dialog = AlertDialog.Builder(this)
            .setTitle("Parolni o'zgartirish")
            .setView(layout)
            .setPositiveButton("Saqlash", null)
            .setNegativeButton("Bekor qilish", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val c = cur.text?.toString() ?: ""; val n = nw.text?.toString() ?: ""
                // Both fields must be non-empty; otherwise a toast shows and the dialog stays
                // open.
                if (c.isEmpty() || n.isEmpty()) { Toast.makeText(this, "Ikkala maydonni ham to'ldiring", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                dialog.dismiss()
                dialog.lifecycleScope.launch {
                    try {
                        // Current and new passwords go to the server as typed, without trimming.
                        withContext(Dispatchers.IO) { Api.adminChangePassword(c, n) }
                        Toast.makeText(this@AdminActivity, "Parol o'zgartirildi ✅", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) { Toast.makeText(this@AdminActivity, e.message ?: "Xatolik", Toast.LENGTH_LONG).show() }
                }
            }
        }
        dialog.show()
    }

    private fun logout() {
        // The session is cleared and the polling service stopped before leaving, so no background
        // polling continues for this login.
        Store.clearSession()
        stopService(Intent(this, PollService::class.java))
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen from the back stack, so Back cannot reopen the admin
        // panel.
        finish()
    }
}
