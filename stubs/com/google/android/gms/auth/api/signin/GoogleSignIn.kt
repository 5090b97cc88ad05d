// Stand-in for the Google sign-in service, which is not rebuilt here. The sign-in screen is not here:
// a run answers it through the activity result, with the account in the extra EXTRA_ACCOUNT. The
// signed-in account is kept on the device in SharedPreferences; nothing can renew an expired one.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import org.json.JSONObject

object GoogleSignIn {
    const val EXTRA_ACCOUNT = "googleSignInAccount"
    internal const val SIGN_IN_REQUIRED = 4
    private const val SIGN_IN_CANCELLED = 12501

    // Set by getClient, as getSignedInAccountFromIntent is handed no context
    private var storage: SharedPreferences? = null

    private fun storage(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE)

    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient {
        storage = storage(activity)
        return GoogleSignInClient(activity)
    }

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val json = data?.getStringExtra(EXTRA_ACCOUNT) ?: return Task(null, ApiException(SIGN_IN_CANCELLED))
        storage?.edit()?.putString("account", json)?.apply()
        return Task(GoogleSignInAccount.fromJson(json), null)
    }

    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? =
        storage(context).getString("account", null)?.let { GoogleSignInAccount.fromJson(it) }
}

class GoogleSignInClient internal constructor(private val context: Context) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(context.packageName)

    // No sign-in server here can renew an account
    fun silentSignIn() = Task<GoogleSignInAccount>(null, ApiException(GoogleSignIn.SIGN_IN_REQUIRED))
}

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this

        fun requestEmail() = this

        fun build() = GoogleSignInOptions()
    }

    companion object {
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInAccount(val id: String?, val displayName: String?, val photoUrl: Uri?, val idToken: String?,
        private val expirationTimeMillis: Long) {

    val isExpired: Boolean
        get() = System.currentTimeMillis() >= expirationTimeMillis

    fun toJson(): String = JSONObject().put("id", id).put("displayName", displayName)
        .put("photoUrl", photoUrl?.toString()).put("idToken", idToken)
        .put("expirationTimeMillis", expirationTimeMillis).toString()

    companion object {
        fun fromJson(json: String): GoogleSignInAccount {
            val o = JSONObject(json)
            return GoogleSignInAccount(o.optString("id", null), o.optString("displayName", null),
                o.optString("photoUrl", null)?.let { Uri.parse(it) }, o.optString("idToken", null),
                o.getLong("expirationTimeMillis"))
        }
    }
}
