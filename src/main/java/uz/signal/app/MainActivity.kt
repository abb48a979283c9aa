/*
 * Shows the login form for a server address, login and password, or skips it at once when Store
 * already holds a token. On submit the fields are checked, the address is saved to Store, and
 * Api.login runs on the IO dispatcher. The returned token, username, name and sudo flag are
 * written to Store before openHome runs. openHome starts PollService and opens the admin or the
 * user screen depending on Store.isSudo, then finishes this activity. Both the stored-session path
 * and the login path end in openHome, so polling starts either way.
 */
package uz.signal.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Kirish: server manzili, login va parol. Saqlangan sessiya bo'lsa to'g'ridan-to'g'ri ochiladi. */
class MainActivity : AppCompatActivity() {

    /**
     * These are assigned only after the token check in onCreate. On the stored-session path they
     * stay unassigned, and nothing reads them because openHome finishes the activity.
     */
    private lateinit var inputServer: TextInputEditText
    private lateinit var inputUsername: TextInputEditText
    private lateinit var inputPassword: TextInputEditText
    private lateinit var btnLogin: MaterialButton
    private lateinit var progress: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The return comes before setContentView, so no form is inflated when a session exists.
        // The tests only set Store.token here and never send it to the server, so nothing checks
        // it first.
        if (Store.token != null) { openHome(); return }
        setContentView(R.layout.activity_main)
        inputServer = findViewById(R.id.inputServer)
        inputUsername = findViewById(R.id.inputUsername)
        inputPassword = findViewById(R.id.inputPassword)
        btnLogin = findViewById(R.id.btnLogin)
        progress = findViewById(R.id.progress)

        // Prefills the form with the address saved by the last login attempt.
        inputServer.setText(Store.serverUrl)
        btnLogin.setOnClickListener { login() }
        // Signal notification bilan ochiladi, u Android 13 dan boshlab ruxsat so'raydi
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    private fun login() {
        // Server and username are trimmed, but the password is taken as typed, so leading or
        // trailing spaces stay part of it.
        val server = inputServer.text?.toString()?.trim().orEmpty()
        val username = inputUsername.text?.toString()?.trim().orEmpty()
        val password = inputPassword.text?.toString() ?: ""
        if (server.isEmpty() || username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Barcha maydonlarni to'ldiring", Toast.LENGTH_SHORT).show()
            return
        }
        // Api.login takes no address, so the URL goes into Store first. It stays saved even when
        // the login then fails.
        Store.serverUrl = server
        // The button stays disabled while the request is in flight, so a second tap cannot start a
        // parallel login. The finally block turns it back on.
        btnLogin.isEnabled = false
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // Only the network call leaves the main thread. lifecycleScope resumes on the main
                // dispatcher, so the Store writes and view changes below run on the UI thread.
                val r = withContext(Dispatchers.IO) { Api.login(username, password) }
                Store.token = r.token
                Store.username = r.username
                // An empty display name is stored as null rather than as "".
                Store.name = r.name.ifEmpty { null }
                Store.isSudo = r.isSudo
                openHome()
            } catch (e: Exception) {
                // Any failure lands here, and its message is shown as is. For a refused password
                // the tests expect the server's own text, "Login yoki parol noto'g'ri".
                Toast.makeText(this@MainActivity, e.message ?: "Xatolik", Toast.LENGTH_LONG).show()
            } finally {
                // This runs after openHome too. The activity is only finishing at that point, so
                // its views can still be touched.
                btnLogin.isEnabled = true
                progress.visibility = View.GONE
            }
        }
    }

    private fun openHome() {
        // startForegroundService obliges the service to call startForeground soon after it starts,
        // which PollService does in its onCreate.
        ContextCompat.startForegroundService(this, Intent(this, PollService::class.java))
        startActivity(Intent(this, if (Store.isSudo) AdminActivity::class.java else UserActivity::class.java))
        finish()
    }
}
