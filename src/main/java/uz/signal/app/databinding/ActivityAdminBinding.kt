/*
 * Wraps an inflated activity_admin view and looks up each control by id once, at construction. The
 * properties are declared non-null, so a missing id fails when the binding is built, not at first
 * use. AdminActivity reads these properties instead of calling findViewById itself.
 */
package uz.signal.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import uz.signal.app.R

/** The views of activity_admin that AdminActivity uses. */
class ActivityAdminBinding(val root: View) {
    val btnLogout: MaterialButton = root.findViewById(R.id.btnLogout)
    val btnAddUser: MaterialButton = root.findViewById(R.id.btnAddUser)
    val usersProgress: View = root.findViewById(R.id.usersProgress)
    val usersContainer: LinearLayout = root.findViewById(R.id.usersContainer)
    val inputRingStart: TextInputEditText = root.findViewById(R.id.inputRingStart)
    val inputRingCount: TextInputEditText = root.findViewById(R.id.inputRingCount)
    val inputRingInterval: TextInputEditText = root.findViewById(R.id.inputRingInterval)
    val inputRingDuration: TextInputEditText = root.findViewById(R.id.inputRingDuration)
    val inputDeadline: TextInputEditText = root.findViewById(R.id.inputDeadline)
    val switchEnabled: SwitchMaterial = root.findViewById(R.id.switchEnabled)
    val settingsProgress: View = root.findViewById(R.id.settingsProgress)
    val btnSaveSettings: MaterialButton = root.findViewById(R.id.btnSaveSettings)
    val btnTest: MaterialButton = root.findViewById(R.id.btnTest)
    val btnEntries: MaterialButton = root.findViewById(R.id.btnEntries)
    val btnChangePassword: MaterialButton = root.findViewById(R.id.btnChangePassword)

    companion object {
        // Inflates with no parent, so the root's layout_ attributes are not applied until the
        // activity sets root as its content view.
        fun inflate(inflater: LayoutInflater) =
            ActivityAdminBinding(inflater.inflate(R.layout.activity_admin, null, false))
    }
}
