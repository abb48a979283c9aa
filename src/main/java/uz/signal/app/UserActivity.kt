/*
 * Shows a signed-in user a greeting, today's answer status and the signal schedule returned by
 * Api.state. refresh runs on every onResume and on the refresh button. It reads the cached name
 * and token from Store, loads the state off the main thread and hands it to render. A missing
 * token, or the logout button, clears the session, stops PollService and returns to MainActivity.
 */
package uz.signal.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uz.signal.app.databinding.ActivityUserBinding

/** Oddiy foydalanuvchi — signal holati, keyingi signal. */
class UserActivity : AppCompatActivity() {

    private lateinit var binding: ActivityUserBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnLogout.setOnClickListener { logout() }
        binding.btnRefresh.setOnClickListener { refresh() }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        // Falls back from name to username, then to an empty string.
        val displayName = Store.name ?: Store.username ?: ""
        binding.greetingText.text = "Assalomu alaykum, $displayName! 👋"

        // Without a token there is no session to query, so the user is sent out before any network
        // call is made.
        if (Store.token == null) {
            logout()
            return
        }

        binding.progress.visibility = View.VISIBLE
        // The coroutine is tied to the activity's lifecycle. The finally block hides the spinner
        // after both success and failure.
        lifecycleScope.launch {
            try {
                val st = withContext(Dispatchers.IO) { Api.state() }
                render(st)
            } catch (e: Exception) {
                // A failure only shows a toast, and the previously rendered status stays on
                // screen; an exception with no message shows "Xatolik".
                Toast.makeText(this@UserActivity, e.message ?: "Xatolik", Toast.LENGTH_LONG).show()
            } finally {
                binding.progress.visibility = View.GONE
            }
        }
    }

    private fun render(st: Api.StateResult) {
        if (st.submitted) {
            binding.statusIcon.text = "✅"
            binding.statusText.text = "Bugun javob berildi: ${st.submittedValue ?: 0}"
            binding.statusTime.text = "Vaqt: ${st.submittedAt ?: "-"}"
            binding.nextRingCard.visibility = View.GONE
        } else {
            binding.statusIcon.text = if (st.shouldRing) "🔔" else "⏰"
            binding.statusText.text =
                if (st.shouldRing) "Hozir signal vaqti! Raqamingizni kiriting!"
                else "Javob hali berilmagan"
            // A null nextRingAt means no signal is left for today, and the fixed finished message
            // is shown instead.
            binding.statusTime.text = st.nextRingAt?.let { "Keyingi signal: $it" }
                ?: "Bugungi signal rejasi tugagan"
            binding.nextRingCard.visibility = View.VISIBLE
        }

        val s = st.settings
        // Missing settings keys fall back to these defaults, so an empty settings object shows
        // 08:45, every 5 minutes, 3 times, deadline 09:00, enabled.
        val start = s.optString("ringStart", "08:45")
        val interval = s.optInt("ringIntervalMin", 5)
        val count = s.optInt("ringCount", 3)
        val deadline = s.optString("deadline", "09:00")
        val enabled = s.optBoolean("ringsEnabled", true)
        binding.settingsText.text =
            "Signal: $start dan boshlanadi, har $interval daqiqada, $count marta\n" +
            "Yakuniy vaqt: $deadline · " + (if (enabled) "🟢 Yoqilgan" else "🔴 O'chirilgan")
    }

    private fun logout() {
        Store.clearSession()
        stopService(Intent(this, PollService::class.java))
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen from the back stack, so Back cannot return to it after
        // logout.
        finish()
    }
}
