/*
 * Runs MainActivity under Robolectric on a fresh device for each test and drives it through its
 * views. Taps start work whose answers come on other threads, so the tests use waitUntil to run
 * the main looper until the status line or a dialog changes. The flows are followed only up to the
 * licence gate's enrollment dialog.
 */
package it.brasario.app

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import it.brasario.app.TestHost.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        TestHost.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun status() = activity.findViewById<TextView>(R.id.statusText).text.toString()

    /** Taps "create ride" with the name and waits for the licence gate's enrollment dialog. */
    private fun createRideUpToTheGate(): AlertDialog {
        activity.findViewById<EditText>(R.id.rider_name_input).setText("Marco")
        activity.findViewById<EditText>(R.id.space_name_input).setText("Giro")
        activity.findViewById<TextView>(R.id.createRideButton).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun startsSignsInAndStopsAtTheLicenceGate() {
        // Tapped with an empty name, the refusal is already on the status line when the click
        // returns.
        activity.findViewById<TextView>(R.id.createRideButton).performClick()
        assertEquals("Errore: DISPLAY_NAME_REQUIRED", status())
        createRideUpToTheGate()
        // setPackage makes the broadcast explicit for this app, which the not-exported receiver
        // needs.
        activity.sendBroadcast(Intent(MotoLinkForegroundService.ACTION_SOLO_TIMEOUT).setPackage(activity.packageName))
        waitUntil { status().contains("da solo") }
    }

    @Test
    fun gateChecksTheCodeAndTheBackendRefusesIt() {
        val dialog = createRideUpToTheGate()
        // The code field sits two FrameLayouts deep in the dialog's custom view.
        val input = (dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as FrameLayout).getChildAt(0) as EditText
        val activate = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Twelve characters once the dashes are left out, so the gate refuses it on the spot and
        // keeps the button enabled.
        input.setText("ABCD-EFGH-1234")
        activate.performClick()
        assertEquals("Il codice aziendale deve contenere 24 caratteri", input.error)
        assertTrue(activate.isEnabled)
        // Twenty-four characters besides the dashes and space, in lower case, so it passes the
        // local check; the button stays disabled until the backend answers, then comes back
        // enabled with the refusal while the dialog stays open.
        input.setText("abcd-efgh-jkmn pqrs-tuvw-xyz2")
        activate.performClick()
        assertFalse(activate.isEnabled)
        waitUntil { activate.isEnabled }
        assertTrue(input.error.startsWith("Codice non riconosciuto"))
        assertTrue(dialog.isShowing)
    }
}
