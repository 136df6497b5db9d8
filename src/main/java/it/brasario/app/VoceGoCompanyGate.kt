/*
 * Gates the app on a company license. It asks the backend for the license with the user's bearer
 * token and calls onReady only when the reply succeeds with ok true. A 403 opens a dialog for a
 * company code. A successful enrollment dismisses it and runs the license check again, so onReady
 * still depends on that check. Other HTTP errors and network failures only show a toast, and
 * onReady is not called.
 */
package it.brasario.app

import android.content.DialogInterface
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import it.brasario.app.backend.BrasaRioApiClient
import it.brasario.app.backend.VoceGoEnrollRequest
import it.brasario.app.backend.VoceGoEnrollResponse
import it.brasario.app.backend.VoceGoLicenseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object VoceGoCompanyGate {

    fun checkAndContinue(activity: AppCompatActivity, accessToken: String, onReady: () -> Unit) {
        BrasaRioApiClient.service.getCompanyLicense("Bearer $accessToken")
            .enqueue(object : Callback<VoceGoLicenseResponse> {
                override fun onResponse(
                    call: Call<VoceGoLicenseResponse>,
                    response: Response<VoceGoLicenseResponse>
                ) {
                    activity.runOnUiThread {
                        // HTTP replies that arrive after the activity is finishing or destroyed
                        // are dropped, so no dialog or toast targets a dead window.
                        if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        if (response.isSuccessful && response.body()?.ok == true) {
                            onReady()
                        } else if (response.code() == 403) {
                            showEnrollmentDialog(activity, accessToken, onReady)
                        } else {
                            Toast.makeText(activity, "Servizio licenze non disponibile. Riprova più tardi.", Toast.LENGTH_LONG).show()
                        }
                    }
                }

                override fun onFailure(call: Call<VoceGoLicenseResponse>, t: Throwable) {
                    activity.runOnUiThread {
                        Toast.makeText(activity, "Impossibile verificare la licenza. Controlla Internet.", Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    internal fun showEnrollmentDialog(activity: AppCompatActivity, accessToken: String, onReady: () -> Unit) {
        val input = EditText(activity).apply {
            hint = "Codice aziendale VoceGo"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            isSingleLine = true
        }
        // Converts 20 dp of side padding to pixels, for example 60 px at density 3.0.
        val padding = (20 * activity.resources.displayMetrics.density).toInt()
        val container = FrameLayout(activity).apply {
            setPadding(padding, 0, padding, 0)
            addView(input)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Accesso aziendale VoceGo")
            .setMessage("Inserisci il codice ricevuto dal responsabile aziendale. L'app è gratuita, ma le comunicazioni richiedono una licenza attiva.")
            .setView(container)
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Attiva", null)
            .create()
        // The positive listener is attached after show so it replaces the default one, which would
        // dismiss the dialog even on invalid input.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Normalizes the input: " ab2c-d3ef" becomes "AB2CD3EF". Only spaces and hyphens
                // are stripped; other separators stay and fail the pattern.
                val raw = input.text.toString().trim().uppercase().replace(" ", "").replace("-", "")
                if (!raw.matches(Regex("[A-HJ-NP-Z2-9]{24}"))) {
                    input.error = "Il codice aziendale deve contenere 24 caratteri"
                    return@setOnClickListener
                }
                // Disabled while the request runs so repeated taps cannot send several
                // enrollments; every outcome except success enables it again.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                BrasaRioApiClient.service.enrollCompany("Bearer $accessToken", VoceGoEnrollRequest(raw))
                    .enqueue(object : Callback<VoceGoEnrollResponse> {
                        override fun onResponse(call: Call<VoceGoEnrollResponse>, response: Response<VoceGoEnrollResponse>) {
                            activity.runOnUiThread {
                                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                                if (response.isSuccessful && response.body()?.ok == true) {
                                    dialog.dismiss()
                                    // Rechecks the license rather than calling onReady directly,
                                    // so a license still answering 403 opens the dialog again.
                                    checkAndContinue(activity, accessToken, onReady)
                                } else {
                                    input.error = "Codice non riconosciuto, operatore revocato o licenza non attiva"
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
                                }
                            }
                        }

                        // A network failure keeps the dialog open with the typed code, ready for
                        // another try.
                        override fun onFailure(call: Call<VoceGoEnrollResponse>, t: Throwable) {
                            activity.runOnUiThread {
                                Toast.makeText(activity, "Connessione non disponibile. Riprova.", Toast.LENGTH_LONG).show()
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
                            }
                        }
                    })
            }
        }
        dialog.show()
    }
}
