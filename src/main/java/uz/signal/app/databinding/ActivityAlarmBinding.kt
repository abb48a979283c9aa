/*
 * Holds the activity_alarm controls that AlarmActivity reads, each found by id once when the
 * binding is built.
 */
package uz.signal.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import uz.signal.app.R

/** The views of activity_alarm that AlarmActivity uses. */
class ActivityAlarmBinding(val root: View) {
    val testBanner: View = root.findViewById(R.id.testBanner)
    val userName: TextView = root.findViewById(R.id.userName)
    val userLogin: TextView = root.findViewById(R.id.userLogin)
    val hintText: TextView = root.findViewById(R.id.hintText)
    val inputNumber: TextInputEditText = root.findViewById(R.id.inputNumber)
    val btnSubmit: MaterialButton = root.findViewById(R.id.btnSubmit)
    val btnClose: MaterialButton = root.findViewById(R.id.btnClose)
    val progress: View = root.findViewById(R.id.progress)

    companion object {
        // Inflates without a parent, leaving it to the activity to attach root.
        fun inflate(inflater: LayoutInflater) =
            ActivityAlarmBinding(inflater.inflate(R.layout.activity_alarm, null, false))
    }
}
