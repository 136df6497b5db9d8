/*
 * Builds the start screen: the two create buttons and the join button each run signInAndJoin,
 * which chains device sign-in, the VoceGoCompanyGate licence check and then the given create or
 * join call. Only after all three succeed does the status line show the space and its code and the
 * foreground service start with the session id and display name. A failure at any step shows
 * "Errore: " and the code on the status line. Between onCreate and onDestroy the activity also
 * listens for the service's solo-timeout broadcast and shows it on the same line.
 */
package it.brasario.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import it.brasario.app.backend.BrasaRioAuthManager
import it.brasario.app.backend.BrasaRioCommunicationManager

/**
 * Avvio: crea un giro o un gruppo, oppure entra con un codice. Ogni azione passa da accesso e
 * licenza aziendale, poi avvia il servizio di presenza sulla sessione.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var statusText: TextView

    /**
     * Registered in onCreate and removed in onDestroy, so the message only reaches a live
     * activity.
     */
    private val soloTimeoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            statusText.text = "Sessione terminata: sei rimasto da solo per 5 minuti."
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusText = findViewById(R.id.statusText)
        findViewById<Button>(R.id.createRideButton).setOnClickListener { createSpace("ride") }
        findViewById<Button>(R.id.createGroupButton).setOnClickListener { createSpace("group") }
        findViewById<Button>(R.id.joinButton).setOnClickListener {
            // The join code is read when this block runs, after sign-in and the gate, so the
            // field's value at that moment is what gets sent.
            signInAndJoin { displayName, onJoined, onError ->
                BrasaRioCommunicationManager.joinByCode(this, displayName, text(R.id.join_code_input), onJoined, onError)
            }
        }
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), 0)
        val filter = IntentFilter(MotoLinkForegroundService.ACTION_SOLO_TIMEOUT)
        // The overload taking RECEIVER_NOT_EXPORTED exists from API 33; with it only broadcasts
        // aimed at this package are delivered, which is why the tests set the package on theirs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(soloTimeoutReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(soloTimeoutReceiver, filter)
        }
    }

    override fun onDestroy() {
        unregisterReceiver(soloTimeoutReceiver)
        super.onDestroy()
    }

    private fun createSpace(kind: String) = signInAndJoin { displayName, onJoined, onError ->
        BrasaRioCommunicationManager.createOpenAndJoin(this, displayName, kind, text(R.id.space_name_input), onJoined, onError)
    }

    /**
     * Signs in, passes the company licence gate, then runs the join. On success the status line
     * shows the space and its join code and the presence service starts on the session.
     */
    private fun signInAndJoin(
        join: (String, (BrasaRioCommunicationManager.RtcJoin) -> Unit, (String) -> Unit) -> Unit
    ) {
        val displayName = text(R.id.rider_name_input)
        // Shared by the sign-in and join steps; runOnUiThread is needed because their callbacks
        // may come on other threads, and on the main thread it runs at once, so a blank name shows
        // its error before the click returns.
        val onError = { code: String -> runOnUiThread { statusText.text = "Errore: $code" } }
        BrasaRioAuthManager.ensureAuthenticated(this, displayName, { auth ->
            VoceGoCompanyGate.checkAndContinue(this, auth.accessToken) {
                join(displayName, { joined ->
                    runOnUiThread {
                        statusText.text = "${joined.name} - codice ${joined.joinCode}"
                        val intent = Intent(this, MotoLinkForegroundService::class.java)
                            .putExtra(MotoLinkForegroundService.EXTRA_SESSION_ID, joined.sessionId)
                            .putExtra(MotoLinkForegroundService.EXTRA_DISPLAY_NAME, displayName)
                        ContextCompat.startForegroundService(this, intent)
                    }
                }, onError)
            }
        }, onError)
    }

    private fun text(id: Int) = findViewById<EditText>(id).text.toString()
}
