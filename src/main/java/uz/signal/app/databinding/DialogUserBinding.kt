/*
 * Holds the user dialog's fields and their wrapping layouts. The tests read the layouts to find
 * the "Login kiritish shart" and "Parol kiritish shart" errors.
 */
package uz.signal.app.databinding

import android.view.LayoutInflater
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import uz.signal.app.R

/** The views of dialog_user that AdminActivity's user dialog uses. */
class DialogUserBinding(val root: View) {
    val layoutUsername: TextInputLayout = root.findViewById(R.id.layoutUsername)
    val inputUsername: TextInputEditText = root.findViewById(R.id.inputUsername)
    val inputName: TextInputEditText = root.findViewById(R.id.inputName)
    val layoutPassword: TextInputLayout = root.findViewById(R.id.layoutPassword)
    val inputPassword: TextInputEditText = root.findViewById(R.id.inputPassword)

    companion object {
        // Inflates without a parent, since the view goes into a dialog.
        fun inflate(inflater: LayoutInflater) =
            DialogUserBinding(inflater.inflate(R.layout.dialog_user, null, false))
    }
}
