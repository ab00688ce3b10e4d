/*
 * Robolectric tests that call the msal channel as Dart would, through the plugins MainActivity
 * registers, while PublicClientApplication's stub keeps the signed-in account in the
 * msal_account_cache preferences.
 */
package com.brarivan.student

import android.content.Context

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startRegistersMsalPlugin() {
        // Before any sign-in the silent login answers success with an empty JSON object.
        assertEquals(Answer("success", "{}"), activity.call("msal", "initiateMicrosoftLogin"))
        assertEquals(Answer("notImplemented", null), activity.call("msal", "getAccounts"))
    }

    @Test
    fun signInThenTokensSilently() {
        activity.call("msal", "initiateMicrosoftLogin")
        val signedIn = JSONObject(activity.call("msal", "signIn").value as String)
        // Tokens carry a random id, so a silent call keeps the account's idToken but gets a new
        // accessToken.
        val silent = JSONObject(activity.call("msal", "initiateMicrosoftLogin").value as String)
        assertEquals(signedIn.getString("idToken"), silent.getString("idToken"))
        assertNotEquals(signedIn.getString("accessToken"), silent.getString("accessToken"))

        // A second signIn fails because an account is already signed in; the call answers the
        // error code.
        assertEquals("AUTH_ERROR", activity.call("msal", "signIn").value)

        // Another app on the device signs in another account, then signs it out.
        val deviceAccounts = activity.getSharedPreferences("msal_account_cache", Context.MODE_PRIVATE)
        // commit writes at once, so the next call sees the account written here.
        deviceAccounts.edit().putString("idToken", "other").commit()
        assertEquals("other", JSONObject(activity.call("msal", "initiateMicrosoftLogin").value as String).getString("idToken"))
        deviceAccounts.edit().remove("idToken").commit()
        val signedOut = JSONObject(activity.call("msal", "initiateMicrosoftLogin").value as String)
        assertEquals("Account changed, but tokens are not available", signedOut.getString("error"))
    }
}
