/*
 * STAND-IN for Google's consent SDK (com.google.ads.consent, consent-library 1.0.x), which is not
 * served, under the names the app's code calls: ConsentInformation, ConsentStatus,
 * ConsentInfoUpdateListener, ConsentForm (with its obfuscated builder options k, j, h, g and load m
 * / show n) and ConsentFormListener (c loaded, d opened). Not the real SDK and no consent server
 * behind it: the status is the one chosen in the form on this device, UNKNOWN until then, the
 * location counts as unknown, and the form is a plain dialog listing the options it was built with.
 */
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import java.net.URL

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)
    fun onFailedToUpdateConsentInfo(errorDescription: String?)
}

/** The consent status stored on this device (SharedPreferences "consent_stub"). */
class ConsentInformation private constructor(private val ctx: Context) {

    private val prefs get() = ctx.getSharedPreferences("consent_stub", Context.MODE_PRIVATE)

    /** Answers the stored status; without a publisher id the update fails, as with the SDK. */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        if (publisherIds.none { it.isNotBlank() }) {
            listener.onFailedToUpdateConsentInfo("No publisher id given")
            return
        }
        listener.onConsentInfoUpdated(getConsentStatus())
    }

    fun getConsentStatus(): ConsentStatus =
        ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name)!!)

    fun setConsentStatus(status: ConsentStatus) {
        prefs.edit().putString("status", status.name).apply()
    }

    /** isRequestLocationInEeaOrUnknown: there is no server to place the request, so unknown. */
    fun h(): Boolean = true

    companion object {
        fun getInstance(ctx: Context): ConsentInformation = ConsentInformation(ctx.applicationContext)
    }
}

/** ConsentFormListener: [c] onConsentFormLoaded, [d] onConsentFormOpened. */
abstract class ConsentFormListener {
    open fun c() {}
    open fun d() {}
    open fun onConsentFormClosed(status: ConsentStatus?, userPrefersAdFree: Boolean?) {}
    open fun onConsentFormError(errorDescription: String?) {}
}

/** The consent form: a plain dialog with one row per option the builder enabled. */
class ConsentForm private constructor(
    private val ctx: Context,
    private val privacyUrl: URL?,
    private val listener: ConsentFormListener?,
    private val personalized: Boolean,
    private val nonPersonalized: Boolean,
    private val adFree: Boolean
) {
    private var loaded = false

    /** load: nothing to fetch, so the form is loaded at once. */
    fun m() {
        loaded = true
        listener?.c()
    }

    /** show: only a loaded form is shown. */
    fun n() {
        if (!loaded) {
            listener?.onConsentFormError("Consent form is not ready to be displayed.")
            return
        }
        val options = ArrayList<Pair<String, () -> Unit>>()
        if (personalized) options.add("Personalised ads" to { close(ConsentStatus.PERSONALIZED, false) })
        if (nonPersonalized) options.add("Non-personalised ads" to { close(ConsentStatus.NON_PERSONALIZED, false) })
        if (adFree) options.add("Ad-free version" to { close(ConsentStatus.UNKNOWN, true) })
        AlertDialog.Builder(ctx)
            .setTitle("Privacy policy: ${privacyUrl ?: "-"}")
            .setItems(options.map { it.first }.toTypedArray()) { _, which -> options[which].second() }
            .setOnCancelListener { close(ConsentInformation.getInstance(ctx).getConsentStatus(), false) }
            .show()
        listener?.d()
    }

    private fun close(status: ConsentStatus, userPrefersAdFree: Boolean) {
        if (!userPrefersAdFree) ConsentInformation.getInstance(ctx).setConsentStatus(status)
        listener?.onConsentFormClosed(status, userPrefersAdFree)
    }

    /** Builder: [k] personalised-ads option, [j] non-personalised-ads option, [h] ad-free option, [g] build. */
    class Builder(private val ctx: Context, private val privacyUrl: URL?) {
        private var listener: ConsentFormListener? = null
        private var personalized = false
        private var nonPersonalized = false
        private var adFree = false

        fun withListener(listener: ConsentFormListener): Builder = apply { this.listener = listener }
        fun k(): Builder = apply { personalized = true }
        fun j(): Builder = apply { nonPersonalized = true }
        fun h(): Builder = apply { adFree = true }
        fun g(): ConsentForm = ConsentForm(ctx, privacyUrl, listener, personalized, nonPersonalized, adFree)
    }
}
