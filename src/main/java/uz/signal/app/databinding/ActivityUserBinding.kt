/*
 * Holds the activity_user controls that UserActivity fills in, each found once by id, so a missing
 * id fails at construction.
 */
package uz.signal.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import uz.signal.app.R

/** The views of activity_user that UserActivity uses. */
class ActivityUserBinding(val root: View) {
    val greetingText: TextView = root.findViewById(R.id.greetingText)
    val statusIcon: TextView = root.findViewById(R.id.statusIcon)
    val statusText: TextView = root.findViewById(R.id.statusText)
    val statusTime: TextView = root.findViewById(R.id.statusTime)
    val nextRingCard: View = root.findViewById(R.id.nextRingCard)
    val settingsText: TextView = root.findViewById(R.id.settingsText)
    val progress: View = root.findViewById(R.id.progress)
    val btnRefresh: MaterialButton = root.findViewById(R.id.btnRefresh)
    val btnLogout: MaterialButton = root.findViewById(R.id.btnLogout)

    companion object {
        // Inflates without a parent. The caller attaches root as its content view.
        fun inflate(inflater: LayoutInflater) =
            ActivityUserBinding(inflater.inflate(R.layout.activity_user, null, false))
    }
}
