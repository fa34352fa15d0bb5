/*
 * Shows a button whose tap either opens the Play Store on the phone through FishConnectionHelper
 * or, if no watch is known to be connected, shows a toast. Each onResume asks the helper to verify
 * the connection; on success it checks the installation, updating the button label and setting
 * isWatchConnect. The click listener reads isWatchConnect, which only these resume callbacks
 * change.
 */
package midetia.underwaterwatchface.livefishwatchfaces

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

class FishMainActivity : Activity() {

    var installBtn: LinearLayout? = null
    var textInstall: TextView? = null

    /**
     * Starts false, so taps before a successful check only show the toast; isWearConnected sets it
     * true and failed sets it false.
     */
    var isWatchConnect = false
    var installationHelper: FishConnectionHelper? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_main)
        installBtn = findViewById(R.id.lin_open)
        textInstall = findViewById(R.id.txt_open)
        // Created here because onResume, which runs after onCreate, dereferences it with !!.
        installationHelper = FishConnectionHelper(this)
        installBtn!!.setOnClickListener {
            if (!isWatchConnect) {
                Toast.makeText(this, "Watch not connected", Toast.LENGTH_SHORT)
                    .show()
            } else {
                installationHelper!!.openPlayStoreOnPhone()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the label and connection flag are refreshed each time the
        // screen returns.
        installationHelper!!.verify(callback = object : FishConnectionHelper.Callback {
            override fun success() {
                // Resets the helper's node state, sets the listener and checks the phone app on the main dispatcher
                installationHelper!!.verifyInstallation(object :
                    FishConnectionHelper.ButterflyOnWatchState {
                    override fun isWearAppInstalled(installed: Boolean) {
                        // Picks the label from the reported phone-app state: installed gives "Open
                        // on Phone", otherwise "Install on Phone".
                        if (installed) {
                            textInstall!!.text = "Open on Phone"
                        } else {
                            textInstall!!.text = "Install on Phone"
                        }
                    }

                    override fun isWearConnected() {
                        isWatchConnect = true
                    }

                })
            }

            override fun failed() {
                isWatchConnect = false
            }
        })
    }
}
