/*
 * Shows the user's current ad consent status and lets them open a consent form to change it.
 * onCreate reads the required "appId" extra, binds the two text views and the button, then calls
 * requestConsentInfo. That call asks ConsentInformation asynchronously and writes the status and a
 * location flag into the views. The button calls showConsentForm, which builds a ConsentForm with
 * a listener. When the form closes, the listener calls requestConsentInfo again so the views
 * refresh. appId and both views must be set before any of these callbacks run.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import consent.IdRes
import consent.LayoutRes
import java.net.MalformedURLException
import java.net.URL

/**
 * Simple activity for consent settings/form.
 */
class ConsentStatusActivity : AppCompatActivity() {

    private val logError: (String) -> Unit = { errMsg ->
        Log.e("com.miberen.admob", errMsg)
    }

    private val logInfo: (String) -> Unit = { info ->
        Log.i("com.miberen.admob", info)
    }

    /**
     * Set only in onCreate; requestConsentInfo reads it, so it must be called after onCreate has
     * assigned this.
     */
    private lateinit var appId: String

    private lateinit var stateView: TextView
    private lateinit var locationView: TextView

    private fun showConsentForm() {

        // If the literal fails to parse, the error text goes to stateView and the builder still
        // receives a null URL.
        val privacyUrl: URL? = try {
            URL("https://www.your.com/privacyurl")
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            stateView.text = e.localizedMessage ?: e.message
            null
        }

        // the listener needs the form, which only exists once it is built
        var formRef: ConsentForm? = null
        val form = ConsentForm.Builder(applicationContext, privacyUrl)
                .withListener(object : ConsentFormListener() {
                    override fun onConsentFormError(errorDescription: String?) {
                        // toString() on a null description logs the text "null" instead of
                        // failing.
                        logFormError(this@ConsentStatusActivity, errorDescription.toString())
                    }

                    override fun onConsentFormClosed(status: ConsentStatus?, userPrefersAdFree: Boolean?) {
                        // A null preference counts as false.
                        onFormClosed(status, (userPrefersAdFree == true))
                    }

                    override fun c() {
                        logFormLoaded(this@ConsentStatusActivity, "onConsentFormLoaded")
                        // The form is reached through formRef because it is only assigned after
                        // build; if the reference is still null when this runs, nothing is called.
                        runOnUiThread { formRef?.n() }
                    }

                    override fun d() {
                        // ignore
                    }

                    // Both arguments are ignored; closing the form only triggers a fresh consent
                    // request, which rewrites both views.
                    fun onFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean) {
                        onConsentFormDismissed(this@ConsentStatusActivity)
                    }
                })
                .k()
                .j()
                .h()
                .g()
        // Assigned before m() so the listener can find the form through formRef.
        formRef = form
        form.m()
    }

    private fun requestConsentInfo() {
        val consentInformation = ConsentInformation.getInstance(this)
        val publisherIds = arrayOf(appId)
        consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
            override fun onFailedToUpdateConsentInfo(errorDescription: String?) {
                // A null description leaves the view empty.
                stateView.text = errorDescription
            }

            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                when (consentStatus) {
                    ConsentStatus.UNKNOWN -> stateView.text = "Unknown"
                    ConsentStatus.PERSONALIZED -> stateView.text = "Personalized"
                    ConsentStatus.NON_PERSONALIZED -> stateView.text = "Non Personalized"
                }

                locationView.text = "isRequestLocationInEeaOrUnknown: ${consentInformation.h()}"
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra crashes the launch, so appId is never read uninitialised later.
        appId = intent.getStringExtra("appId")
                ?: throw IllegalStateException("No app id given !!")

        setContentView(LayoutRes.activity_gdpr)

        stateView = findViewById(IdRes.stateView)
        locationView = findViewById(IdRes.locationView)
        val btnView = findViewById<Button>(IdRes.btnView)
        btnView.setOnClickListener { view -> onFormButtonClick(this, view) }

        // Runs on every creation, including a recreate after rotation, so the views are filled
        // again each time.
        requestConsentInfo()
    }

    /**
     * These helpers take the activity explicitly so the anonymous listeners and the click lambda
     * can forward to its private members.
     */
    companion object {

        private fun onFormButtonClick(activity: ConsentStatusActivity, view: View) {
            activity.showConsentForm()
        }

        private fun logFormLoaded(activity: ConsentStatusActivity, s: String) {
            activity.logInfo(s)
        }

        private fun logFormError(activity: ConsentStatusActivity, s: String) {
            activity.logError(s)
        }

        private fun onConsentFormDismissed(activity: ConsentStatusActivity) {
            activity.requestConsentInfo()
        }
    }

}
