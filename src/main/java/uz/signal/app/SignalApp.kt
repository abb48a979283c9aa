package uz.signal.app

import android.app.Application

/** Store is read by every screen and by PollService, so it is opened before any of them starts. */
class SignalApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
    }
}
