/*
 * Drives MainActivity under Robolectric and checks what it shows, which intents it starts, and
 * which JavaScript it evaluates in the gameWindow web view, since that script is how its answers
 * reach the game page. Several tests call the activity's page-facing methods directly, as the page
 * would through the Android interface, then read the web view shadow's last evaluated script.
 * Billing and sign-in rest on device-wide state: owned purchases sit in one list in the billing
 * client's companion, shared by every client, and the signed-in account is saved in shared
 * preferences. So a second start() in the same test sees what the first one stored. Purchase
 * approval is a static switch that tests turn on only around the call that needs it.
 */
package com.ixsaria

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() runs the full create, start and resume cycle, so the layout, web view and sign-in
     * button exist before any assertion; each call gives a new activity in the same application,
     * which is how later tests read back an account saved by an earlier instance.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The shadow records the last loaded URL, the added JavaScript interfaces and the last
     * evaluated script, which is the only place the tests read the activity's answers to the page.
     */
    private fun page(activity: MainActivity) = shadowOf(activity.findViewById<WebView>(R.id.gameWindow))

    private fun visibility(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility

    // The sign-in screen is not here: answer the button's request with the account, or with nothing
    private fun signInThroughButton(activity: MainActivity, account: GoogleSignInAccount?) {
        activity.findViewById<View>(R.id.sign_in_button).performClick()
        // The shadow keeps the started intent instead of opening any screen, so the test must
        // deliver the result itself.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(9001, request.requestCode)
        // With no account no intent is built, and GoogleSignIn.getSignedInAccountFromIntent then
        // gets null data and fails with its cancelled status.
        val data = account?.let { Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, it.toJson()) }
        // The result code follows the data: RESULT_OK when an account is sent, RESULT_CANCELED
        // when it is not.
        shadowOf(activity).receiveResult(request.intent, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    }

    @Test
    @Config(qualifiers = "fr")
    fun startsWithGameLoadedAndDeviceLanguage() {
        val activity = start()

        assertFalse(activity.actionBar!!.isShowing)
        assertEquals(View.VISIBLE, visibility(activity, R.id.progressBar))
        assertEquals(View.GONE, visibility(activity, R.id.sign_in_button))
        assertEquals(View.GONE, visibility(activity, R.id.chooseAuthLabel))
        assertEquals("Veuillez choisir l'option Connexion", activity.findViewById<TextView>(R.id.chooseAuthLabel).text.toString())
        // Only the prefix is pinned; the value after ?v= is left free.
        assertTrue(page(activity).lastLoadedUrl.startsWith("https://game.example/google_play2/run_index_game.html?v="))
        // The identity check requires the activity itself, not a helper object, to be the
        // JavaScript object named Android, so its public request methods are what the page calls.
        assertTrue(page(activity).getJavascriptInterface("Android") === activity)

        // Called directly to see the locale string it sends: fr_FR under this qualifier, en_US in
        // the default run checked further down.
        activity.sendAuthToGameWindow("1", "Ana", "photo", "token")
        assertTrue(page(activity).lastEvaluatedJavascript.contains("'fr_FR'"))
    }

    @Test
    fun linksOfTheGameStayInsideOthersOpenOutside() {
        val activity = start()
        val client = page(activity).webViewClient
        val webView = activity.findViewById<WebView>(R.id.gameWindow)

        // Returning false lets the web view load the https game link itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://game.example/google_play2/other.html"))
        // Same host and path but http counts as outside, so the check depends on the scheme as
        // well as the address.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://game.example/google_play2/other.html"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://game.example/google_play2/other.html", opened.dataString)

        // A link that nothing can open is only logged
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown://nothing"))
    }

    @Test
    fun focusGoesFullScreenUnderTheCutout() {
        val activity = start()
        // Gaining focus is what applies the immersive flags, so they are read only after this
        // call.
        activity.onWindowFocusChanged(true)

        val flags = activity.window.decorView.systemUiVisibility
        val wanted = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
        // Masking with the wanted flags checks that all three are set while allowing any other
        // flags, such as layout flags, to be set too.
        assertEquals(wanted, flags and wanted)
        // Short-edges mode lets the page draw into the display cutout on the short edges of the
        // screen.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            activity.window.attributes.layoutInDisplayCutoutMode)
    }

    @Test
    fun shareOpensAChooserWithTheText() {
        val activity = start()
        activity.requestShareGameNow("Come and play")

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT, so the text is checked on that
        // inner intent.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals("Come and play", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun photoPermissionIsAskedThenRefusedOrGranted() {
        val activity = start()
        // With the permission denied, checkSelfPermission fails and the activity must ask instead
        // of opening the picker.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.requestOpenChoosePhotoForDriverLicense()

        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // Clearing the started activities means the null check below can only see something
        // started by the refusal itself.
        shadowOf(activity).clearNextStartedActivities()
        // The answer reuses the request's own code and permissions, so the activity matches it to
        // its photo request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        // A later grant for the same request starts the picker straight away, without another call
        // from the page.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun pickedPhotoReachesThePageAsJpegInBase64() {
        val activity = start()
        // Granted beforehand, so the request skips the permission prompt and goes straight to the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.requestOpenChoosePhotoForDriverLicense()

        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1000, pick.requestCode)
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals("image/*", pick.intent.type)

        val photo = File(activity.cacheDir, "licence.png")
        // An 8 by 8 PNG in the cache dir, reached through a file URI, gives the activity a real
        // image to decode.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        // The picked image is a PNG but must arrive as JPEG, so the activity decodes and
        // re-encodes it; FF D8 at the start of the decoded bytes is the JPEG start-of-image
        // marker.
        val sent = page(activity).lastEvaluatedJavascript
        // The data URL header and the base64 body go to the page as two separate arguments.
        val prefix = "AndroidReceiveImage('data:image/jpeg;base64,', '"
        assertTrue(sent, sent.startsWith(prefix) && sent.endsWith("')"))
        val jpeg = Base64.decode(sent.removePrefix(prefix).removeSuffix("')"), Base64.DEFAULT)
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
    }

    @Test
    fun billingSetupLoadsTheProductsForThePage() {
        val activity = start()
        // Asked before the products are loaded, the page gets an empty list
        activity.requestPlayStoreItemsLoad()
        assertEquals("AndroidReceivePlayStoreItems([])", page(activity).lastEvaluatedJavascript)

        // Setup connects and gets product details back at once here, so the load right after it
        // already sees the full list.
        activity.requestBillingSetup()
        activity.requestPlayStoreItemsLoad()

        val sent = page(activity).lastEvaluatedJavascript
        assertTrue(sent, sent.startsWith("AndroidReceivePlayStoreItems(") && sent.endsWith(")"))
        // The payload is a JSON array of product objects; the twelve IDs are expected gems first
        // and then cash, in the order the activity asks for them, since details come back in the
        // requested order.
        val items = JSONArray(sent.removePrefix("AndroidReceivePlayStoreItems(").removeSuffix(")"))
        val ids = (0 until items.length()).map { items.getJSONObject(it).getString("productId") }
        assertEquals(listOf("gems_80", "gems_220", "gems_460", "gems_970", "gems_2500", "gems_5200",
            "cash_15000", "cash_41000", "cash_86500", "cash_185000", "cash_475000", "cash_1000000"), ids)
    }

    // Another client of the same store on the device
    private fun storeClient(activity: MainActivity) = BillingClient.newBuilder(activity).setListener(object : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {}
    }).build()

    /**
     * Lists purchases of every client, because the owned list lives in the billing companion
     * rather than in one client.
     */
    private fun ownedPurchases(activity: MainActivity) = storeClient(activity).queryPurchases(BillingClient.SkuType.INAPP).purchasesList

    @Test
    fun purchaseUnpaidIsCancelledApprovedIsSentAndConsumed() {
        val activity = start()
        activity.requestBillingSetup()

        // With approval off, the flow reports USER_CANCELED and the page receives the cancel call.
        activity.requestPurchasePlayStoreItem("gems_460")
        assertEquals("AndroidReceivePurchaseCancelUser()", page(activity).lastEvaluatedJavascript)

        // Turned on only around this call and reset in finally, so a failing call cannot leave
        // later purchases in this run approved.
        BillingClient.approvePurchases = true
        try {
            activity.requestPurchasePlayStoreItem("gems_460")
        } finally {
            BillingClient.approvePurchases = false
        }
        val sent = page(activity).lastEvaluatedJavascript
        assertTrue(sent, sent.startsWith("AndroidReceivePurchaseOK("))
        assertEquals("gems_460", JSONObject(sent.removePrefix("AndroidReceivePurchaseOK(").removeSuffix(")")).getString("productId"))
        // The list is empty after the OK call only if the activity consumed the purchase by its
        // token.
        assertTrue(ownedPurchases(activity).isEmpty())
    }

    @Test
    fun pendingPurchaseReachesThePageAtSetupAndIsConsumed() {
        val activity = start()
        // A purchase made earlier, whose app never consumed it
        val earlier = storeClient(activity)
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf("cash_41000")).setType(BillingClient.SkuType.INAPP).build()
        // Details come back synchronously, so the purchase is made inside this callback before the
        // count below is checked.
        earlier.querySkuDetailsAsync(params) { _, skuDetails ->
            BillingClient.approvePurchases = true
            try {
                // Bought through the other client, whose listener drops the update, so the
                // activity never hears of this purchase until it queries the store.
                earlier.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails[0]).build())
            } finally {
                BillingClient.approvePurchases = false
            }
        }
        assertEquals(1, ownedPurchases(activity).size)

        // Setup must find the unconsumed purchase, send it to the page as OK and consume it,
        // leaving the store empty.
        activity.requestBillingSetup()
        val sent = page(activity).lastEvaluatedJavascript
        assertEquals("cash_41000", JSONObject(sent.removePrefix("AndroidReceivePurchaseOK(").removeSuffix(")")).getString("productId"))
        assertTrue(ownedPurchases(activity).isEmpty())
    }

    @Test
    fun signInResultReachesThePageAndIsKeptForTheNextStart() {
        val activity = start()
        // A cancelled sign-in sends nothing
        signInThroughButton(activity, null)
        // Null means nothing at all was evaluated, not even a failure call.
        assertNull(page(activity).lastEvaluatedJavascript)

        // One hour ahead keeps the account unexpired when the next start checks it.
        val inAnHour = System.currentTimeMillis() + 3_600_000
        signInThroughButton(activity, GoogleSignInAccount("42", "Jo O'Neil", Uri.parse("https://photos.example/42.png"), "tok", inAnHour))

        // The arguments are id, name, photo URL, locale and token; the apostrophe in the name is
        // escaped with a backslash so the JavaScript string literal stays closed.
        val expected = "receiveAuthFromAndroid('42', 'Jo O\\'Neil', 'https://photos.example/42.png', 'en_US', 'tok')"
        assertEquals(expected, page(activity).lastEvaluatedJavascript)
        // After a successful sign-in the button, its label, the progress bar and imageView2 are
        // all hidden.
        for (id in listOf(R.id.sign_in_button, R.id.chooseAuthLabel, R.id.progressBar, R.id.imageView2)) {
            assertEquals(View.GONE, visibility(activity, id))
        }

        val next = start()
        // A fresh activity has done no sign-in; once the page reports it has loaded, it must
        // resend the account saved by the first one.
        next.iframeAppLoaded("{}")
        assertEquals(expected, page(next).lastEvaluatedJavascript)
    }

    @Test
    fun noAccountOrAnExpiredOneShowsTheSignInButton() {
        // Two rounds: no account saved at all, and an account that expired one millisecond before
        // it was saved.
        for (expired in listOf(false, true)) {
            val activity = start()
            if (expired) {
                // An expired account is still saved through the result; no silent sign-in can
                // renew it, so the next start must treat it as no account.
                signInThroughButton(activity, GoogleSignInAccount("42", "Jo", null, "tok", System.currentTimeMillis() - 1))
            }
            val next = start()
            next.iframeAppLoaded("{}")

            // Nothing is sent to the page; instead the sign-in button and label are shown and the
            // progress bar is hidden.
            assertNull(page(next).lastEvaluatedJavascript)
            assertEquals(View.VISIBLE, visibility(next, R.id.sign_in_button))
            assertEquals(View.VISIBLE, visibility(next, R.id.chooseAuthLabel))
            assertEquals(View.GONE, visibility(next, R.id.progressBar))
        }
    }
}
