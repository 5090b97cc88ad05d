/*
 * Hosts a web game in a WebView and bridges it to Google Sign-In, Play Billing, sharing and the
 * photo gallery. The page calls the methods marked @JavascriptInterface through the "Android"
 * object. The activity answers by running global JS functions with evaluateJavascript, always on
 * the UI thread. A typical run is: the page reports it has loaded, the activity sends auth data or
 * shows the sign-in button, then the page asks for billing setup, reads the product list and
 * requests purchases. Purchase results come back through onPurchasesUpdated. Gallery and sign-in
 * results come back through onActivityResult.
 */
package com.ixsaria

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener

import java.io.ByteArrayOutputStream

/**
 * Registers itself as click listener for the sign-in button and as purchase listener for every
 * BillingClient built in setupBillingClient.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener, PurchasesUpdatedListener {

    /**
     * Stays empty until the first successful product query; requestPurchasePlayStoreItem searches
     * only this list, so purchases are a no-op before billing setup completes.
     */
    private var PRODUCTS_LIST_FROM_PLAYSTORE: List<SkuDetails> = listOf()
    /**
     * Text form of the product list handed to the page; starts as "[]" so an early
     * requestPlayStoreItemsLoad still passes the page a valid empty array.
     */
    private var PRODUCTS_LIST_FROM_PLAYSTORE_STR: String = "[]"

    private var authInit = false

    lateinit private var billingClient: BillingClient

    lateinit private var googleSignInClient: GoogleSignInClient
    /**
     * Request code that tells sign-in results apart from IMAGE_PICK_CODE results in
     * onActivityResult; the two codes must stay distinct.
     */
    private val RC_SIGN_IN = 9001

    // For debug:
    private val DTAG = "RR2:"

    /**
     * Fixed when the activity instance is created, so each new instance requests the game URL with
     * a different v query value.
     */
    private val websiteBuildVersion = System.currentTimeMillis().toString()

    /**
     * Defaults to en_US when the device locale matches none of the branches in onCreate; it is
     * sent unescaped to the page, so it should only ever hold one of these fixed codes.
     */
    private var GLOBAL_LOCALE = "en_US"


    /**
     * Shows the loading state, configures sign-in, and loads the game page; authentication itself
     * waits until the page calls iframeAppLoaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(DTAG, "ONCREATE")

        this.supportActionBar?.hide()

        setContentView(R.layout.activity_main)
        setNotchesVisible()


        // onCreate already runs on the UI thread, so this block runs at once, before the WebView
        // is set up.
        runOnUiThread {
            val localeTextView = findViewById<TextView>(R.id.chooseAuthLabel)

            val config: Configuration = Resources.getSystem().getConfiguration()
            var deviceLocale = config.locales.get(0).toString().toLowerCase()
            // Branches are tested in order on the lowercased locale text and the first substring
            // match wins, e.g. "pt_br" skips en and picks pt_BR, and "ja_jp" matches nothing and
            // keeps en_US.
            if (deviceLocale.contains("en",true)) {
                GLOBAL_LOCALE="en_US"
                localeTextView.setText("Please choose Sign In option")
            } else if (deviceLocale.contains("pt",true)) {
                GLOBAL_LOCALE="pt_BR"
                localeTextView.setText("Escolha a opção Entrar")
            } else if (deviceLocale.contains("es",true)) {
                GLOBAL_LOCALE="es_ES"
                localeTextView.setText("Por favor, elija la opción Iniciar sesión")
            } else if (deviceLocale.contains("fr",true)) {
                GLOBAL_LOCALE="fr_FR"
                localeTextView.setText("Veuillez choisir l'option Connexion")
            } else if (deviceLocale.contains("tr",true)) {
                GLOBAL_LOCALE="tr_TR"
                localeTextView.setText("Lütfen Oturum Aç seçeneğini seçin")
            } else if (deviceLocale.contains("de",true)) {
                GLOBAL_LOCALE="de_DE"
                localeTextView.setText("Bitte wählen Sie die Option Anmelden")
            } else if (deviceLocale.contains("ru",true)) {
                GLOBAL_LOCALE="ru_RU"
                localeTextView.setText("Пожалуйста выберите способ входа")
            }

            // The translated label is prepared now but stays hidden behind the progress bar until
            // displaySignInWithGoogleButton reveals it.
            localeTextView.visibility = View.GONE
            findViewById<SignInButton>(R.id.sign_in_button).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        }

        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()

        // signIn and runGoogleAuthForGame both depend on this client, so it must be set before the
        // page can call iframeAppLoaded.
        googleSignInClient = GoogleSignIn.getClient(this, gso)
        // Handle clicks on the sign-in button
        val signInButton = findViewById<SignInButton>(R.id.sign_in_button)
        signInButton.setOnClickListener(this)

        val gameWebView = findViewById<WebView>(R.id.gameWindow)

        // With websiteBuildVersion 1700000000000 the URL ends in "?v=1700000000000".
        val gameUrl = "https://game.example/google_play2/run_index_game.html?v=" + websiteBuildVersion
        // Navigations are compared against this host; any other host leaves the WebView.
        val gameHost = Uri.parse(gameUrl).host

        class MyCustomWebViewClient : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                Log.d(DTAG,url)
            }

            // Keep the game's own pages inside the WebView; other links open outside of it
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                // Returning false lets the WebView load https pages on the game host itself; plain
                // http or another host falls through.
                if (uri.scheme.equals("https", true) && uri.host != null && uri.host.equals(gameHost, true)) {
                    return false
                }
                // Hands the link to whatever app handles ACTION_VIEW; if none exists the link is
                // only logged, and returning true still keeps the WebView from loading it.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    Log.d(DTAG, "No activity for " + url)
                }
                return true
            }
        }

        // Add RR web page to WebView
        gameWebView.webViewClient = MyCustomWebViewClient()
        // JavaScript must be on for the page to reach the "Android" interface and for
        // evaluateJavascript callbacks to run.
        gameWebView.settings.javaScriptEnabled = true
        gameWebView.settings.domStorageEnabled = true
        gameWebView.settings.allowContentAccess = true
        gameWebView.settings.allowFileAccess = true
        // File access is allowed but file URLs may not read other files or other origins.
        gameWebView.settings.allowFileAccessFromFileURLs = false
        gameWebView.settings.allowUniversalAccessFromFileURLs = false
        gameWebView.settings.databaseEnabled = true
        gameWebView.settings.displayZoomControls = false
        gameWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        gameWebView.settings.mediaPlaybackRequiresUserGesture = false
        gameWebView.settings.useWideViewPort = true

        // Expose this activity to the page's JS code as "Android"
        gameWebView.addJavascriptInterface(this, "Android")
        // The bridge is added before loadUrl so the page's scripts find "Android" from their first
        // run.
        gameWebView.loadUrl(gameUrl)

        Log.d(DTAG, "AskLoadIframe" + websiteBuildVersion)
    }


    /**
     * Tears down any earlier connection before building a new client, so repeated
     * requestBillingSetup calls or reconnects leave a single live client. Product loading starts
     * only after setup reports OK.
     */
    private fun setupBillingClient() {
        if (::billingClient.isInitialized) billingClient.endConnection()
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            // Uses the Int-based listener of this billing library; any code other than OK is
            // logged only and leaves the product list as it was.
            override fun onBillingSetupFinished(billingResponseCode: Int) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    // The BillingClient is ready.
                    Log.d(DTAG, "BILLING | startConnection | RESULT OK")

                    // (!) Crucial (!), load gems/cash amount from Play Store
                    loadAllowedProductsFromPlayStore()
                } else {
                    Log.d(DTAG, "BILLING | startConnection | RESULT: " + billingResponseCode)
                }
            }
            // Rebuilds the whole client on disconnect, which triggers a fresh product load once
            // the new connection succeeds.
            override fun onBillingServiceDisconnected() {
                Log.d(DTAG,"BILLING | onBillingServiceDisconnected | DISCONNECTED")
                // Restart setupBillingClient
                setupBillingClient()
            }
        })
    }


    /**
     * Precondition: billingClient must have been assigned by setupBillingClient, or reading the
     * lateinit property throws.
     */
    fun loadAllowedProductsFromPlayStore() {
        // A client still connecting reports not ready, so the call only logs and the product list
        // is not refreshed.
        if (billingClient.isReady) {

            val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP).build()

            billingClient.querySkuDetailsAsync(
                params
            ) { responseCode, skuDetailsList ->
                if (responseCode == BillingClient.BillingResponse.OK) {

                    // Replaces the cached list wholesale with whatever the store returned for
                    // skuList.
                    PRODUCTS_LIST_FROM_PLAYSTORE=skuDetailsList

                    // Removes each "SkuDetails:" label from the list's text so what remains can be
                    // passed as the argument of AndroidReceivePlayStoreItems.
                    PRODUCTS_LIST_FROM_PLAYSTORE_STR=PRODUCTS_LIST_FROM_PLAYSTORE.toString().replace("SkuDetails:","")


                    // Process any pending purchase
                    val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                    // Runs only after products load, so purchases already owned are delivered to
                    // the page again and consumed through the same path as new ones.
                    for (purchase in purchasesResult.purchasesList) {
                        // This is where you process the purchase
                        processAndSendPurchaseToApp(purchase)
                    }

                } else {
                    Log.d(DTAG, "Can't querySkuDetailsAsync, responseCode: ${responseCode}")
                }
            }
        } else {
            Log.d(DTAG, "Billing Client not ready")
        }
    }

    /**
     * Delivers one purchase to the page, then consumes it so the same product can be bought again.
     * The page is notified before consumption starts, and the consume result is ignored.
     */
    fun processAndSendPurchaseToApp(purchase: Purchase) {
        Log.d(DTAG, "processAndSendPurchaseToApp, data: ${purchase.originalJson}")

        runOnUiThread {
            // originalJson is inserted as is, so the page function receives the purchase as a JSON
            // object literal.
            val postParamsToGameWindow = "AndroidReceivePurchaseOK(" + purchase.originalJson + ")"
            val gameWebView = findViewById<WebView>(R.id.gameWindow)
            gameWebView.evaluateJavascript(postParamsToGameWindow, null)

            // Consume it
            billingClient.consumeAsync(purchase.purchaseToken) { _, _ ->
            }
        }
    }

    /**
     * Page callback used for every non-OK purchase update, not only a user cancel.
     */
    fun sendToAppUserCancelledPurchase() {
        runOnUiThread {
            val gameWebView = findViewById<WebView>(R.id.gameWindow)
            gameWebView.evaluateJavascript("AndroidReceivePurchaseCancelUser()", null)
        }
    }

    /**
     * Called by the billing library after launchBillingFlow; each purchase in an OK list goes
     * through processAndSendPurchaseToApp.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        Log.d(DTAG, "onPurchasesUpdated: " + responseCode)
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            Log.d(DTAG, "Purchase OK")
            for (purchase in purchases) {
                processAndSendPurchaseToApp(purchase)
            }
        } else {
            // Handle any other error messages
            Log.d(DTAG, "Purchase NOT OK")
            // A null list with an OK code also lands here.
            sendToAppUserCancelledPurchase()
        }
    }

    /**
     * From API 28 up, requests layout into short-edge display cutouts; below that nothing changes.
     */
    fun setNotchesVisible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp: WindowManager.LayoutParams = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }

    /**
     * Regular immersive mode brings the bars back on a swipe, so they are hidden again whenever
     * the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.systemUiVisibility = (
            // Set the content to appear under the system bars so that the
            // content doesn't resize when the system bars hide and show.
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
            or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            or View.SYSTEM_UI_FLAG_IMMERSIVE
            )
    }

    /**
     * Keeps the fullscreen layout flags but drops the hiding flags, so the bars show without the
     * content resizing.
     */
    private fun showSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    /**
     * The result arrives in onActivityResult under RC_SIGN_IN.
     */
    private fun signIn() {
        val signInIntent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.sign_in_button -> signIn()
        }
    }

    /**
     * The two checks are independent, so each request code is handled by its own block.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // On success the account is sent to the page; on ApiException only a log is
                // written and the sign-in button stays visible.
                val account = task.getResult(ApiException::class.java)!!
                sendAuthToGameWindow(account.id, account.displayName, "${account.photoUrl}", account.idToken)
            } catch (e: ApiException) {
                Log.d(DTAG, "Google sign in failed", e)
            }
        }

        // Android Image Upload Activity
        if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_PICK_CODE) {

            // A pick without a URI makes the second argument the text null.
            val photoUri = data?.data
            // Base64 with NO_WRAP holds no quote or line-break characters, so it can sit inside a
            // single-quoted literal unescaped; the page receives the data-URL prefix and the
            // payload as two arguments.
            val postParamsToGameWindow = "AndroidReceiveImage('data:image/jpeg;base64,', '" + (if (photoUri != null) encodeBase64JPEG(photoUri) else null) + "')"
            val gameWebView = findViewById<WebView>(R.id.gameWindow)
            gameWebView.evaluateJavascript(postParamsToGameWindow, null)

        }
    }

    // Main Functions
    @JavascriptInterface
    fun requestPurchasePlayStoreItem(productID: String) {

        // JS bridge calls arrive on a WebView background thread, not the UI thread.
        Log.d("RR2:requestPurchasePlayStoreItem", productID)

        // Matches on the item's text form, e.g. "gems_80" selects the item whose details contain
        // that ID; with no match no flow starts and the page gets no reply.
        for (item in PRODUCTS_LIST_FROM_PLAYSTORE) {
            val productString = item.toString()
            if (productString.contains(productID)) {
                // Loop Found Item
                Log.d(DTAG,item.toString())
                // Launch the purchase flow for the item
                val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(item)
                    .build()
                billingClient.launchBillingFlow(this, flowParams)
            }
        }
    }

    /**
     * Sends whatever list is cached, which is "[]" until billing setup has loaded the products.
     */
    @JavascriptInterface
    fun requestPlayStoreItemsLoad() {
        Log.d(DTAG, "requestPlayStoreItemsLoad")
        sendPlayStoreItemsToIframe()
    }

    /**
     * Entry point from the page once the game is ready; it starts the automatic sign-in check.
     */
    @JavascriptInterface
    fun iframeAppLoaded(data: String) {
        Log.d(DTAG, "iframeAppLoaded" + 222 + ": " + data)
        runGoogleAuthForGame()

    }

    /**
     * Opens the system share chooser with the page's text and no chooser title.
     */
    @JavascriptInterface
    public fun requestShareGameNow(user_text: String) {
        val sharingIntent = Intent()
        sharingIntent.setAction(Intent.ACTION_SEND)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, user_text)
        sharingIntent.setType("text/plain")
        startActivity(Intent.createChooser(sharingIntent, null))
    }

    /**
     * Opens the picker at once if read permission is held; otherwise the picker opens from
     * onRequestPermissionsResult after the user grants it.
     */
    @JavascriptInterface
    fun requestOpenChoosePhotoForDriverLicense() {
        if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_CODE)
        } else {
            pickImageFromGallery()
        }
    }

    /**
     * Billing is not started in onCreate; the page must call this before products or purchases
     * work.
     */
    @JavascriptInterface
    fun requestBillingSetup() {
        Log.d(DTAG,"requestBillingSetup Executed!")
        setupBillingClient()
    }

    // Re-encodes the image as JPEG (quality 60) and returns it in Base64
    fun encodeBase64JPEG(imageUri: Uri): String {
        // If the stream cannot be opened or decoded, image is null and nothing is compressed.
        val image = contentResolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it, null, null) }
        val baos = ByteArrayOutputStream()
        image?.compress(Bitmap.CompressFormat.JPEG, 60, baos)
        // An image that failed to decode yields an empty string, since the stream stays empty.
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * The chosen image is handled in onActivityResult under IMAGE_PICK_CODE.
     */
    fun pickImageFromGallery() {
        //Intent to pick image
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, IMAGE_PICK_CODE)
    }

    /**
     * Swaps the progress bar for the sign-in button and its translated label; reached when no
     * usable account exists.
     */
    fun displaySignInWithGoogleButton() {
        Log.d(DTAG, "Run displaySignInWithGoogleButton YES")
        runOnUiThread {
            findViewById<SignInButton>(R.id.sign_in_button).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            findViewById<TextView>(R.id.chooseAuthLabel).visibility = View.VISIBLE
        }
    }



    fun sendPlayStoreItemsToIframe() {
        runOnUiThread {
            // The cached string is inserted as the call's argument, e.g.
            // "AndroidReceivePlayStoreItems([])" before products load.
            val postParamsToGameWindow = "AndroidReceivePlayStoreItems(" + PRODUCTS_LIST_FROM_PLAYSTORE_STR + ")"
            val gameWebView = findViewById<WebView>(R.id.gameWindow)
            gameWebView.evaluateJavascript(postParamsToGameWindow, null)
        }
    }

    // Escapes a value for use inside a single-quoted JS string literal
    private fun escapeJs(value: String?): String? =
        value?.replace("\\", "\\\\")?.replace("'", "\\'")?.replace("\n", "\\n")?.replace("\r", "\\r")

    /**
     * Every path shown passes all four values; a null value becomes the text null inside its
     * quotes.
     */
    fun sendAuthToGameWindow(userId: String? = "no", userName: String? = "Player775",
            userPhoto: String? = "https://cdn.game.example/game/cdn_common/interface/camera_200.png",
            idToken: String? = "") {

        runOnUiThread {
            Log.d(DTAG, "sendAuthToGameWindowRun!")

            // Hides all sign-in overlay views so only the game WebView stays visible.
            findViewById<SignInButton>(R.id.sign_in_button).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            findViewById<ImageView>(R.id.imageView2).visibility = View.GONE
            findViewById<TextView>(R.id.chooseAuthLabel).visibility = View.GONE

            Log.d(DTAG, "sendAuthToGameWindow:userId:" + userId)
            Log.d(DTAG, "sendAuthToGameWindow:userName:" + userName)
            Log.d(DTAG, "sendAuthToGameWindow:userPhoto:" + userPhoto)
            // Logs only whether a token exists, never the token itself.
            Log.d(DTAG, "sendAuthToGameWindow:idToken:" + (if (idToken.isNullOrEmpty()) "" else "<redacted>"))
            Log.d(DTAG, "sendAuthToGameWindow:locale:" + GLOBAL_LOCALE)

            // Values are wrapped in single quotes after escapeJs, e.g. a name O'Neil becomes
            // 'O\'Neil'; backslashes are doubled first so the later escapes are not doubled again.
            val postParamsToGameWindow = "receiveAuthFromAndroid('" + escapeJs(userId) + "', '" + escapeJs(userName) + "', '" + escapeJs(userPhoto) + "', '" + GLOBAL_LOCALE + "', '" + escapeJs(idToken) + "')"

            // Send auth params to game window
            val gameWebView = findViewById<WebView>(R.id.gameWindow)
            gameWebView.evaluateJavascript(postParamsToGameWindow, null)
        }
    }


    /**
     * Chooses between sending a cached account, a silent refresh, or the sign-in button, and never
     * opens the interactive sign-in itself.
     */
    fun runGoogleAuthForGame() {
        Log.d(DTAG, "runGoogleAuthForGame")
        // Returns null when no user has signed in on this device for the app, which leads straight
        // to the sign-in button.
        val account = GoogleSignIn.getLastSignedInAccount(this)

        Log.v(DTAG, "Account:" + account)
        if(account!=null) {
            Log.d(DTAG, "Auto sign in. Expired:" + account.isExpired)
            // Sign in present/user logged in
            if (account.isExpired) {
                // Try to restore it silently
                googleSignInClient.silentSignIn().addOnCompleteListener(this, object : OnCompleteListener<GoogleSignInAccount> {
                    override fun onComplete(task: com.google.android.gms.tasks.Task<GoogleSignInAccount>) {
                        // Only a successful refresh sends auth; any failure falls back to showing
                        // the sign-in button.
                        if (task.isSuccessful) {
                            Log.d(DTAG, "Silent sign in executed")
                            val account = task.getResult(ApiException::class.java)!!
                            // Send auth parameters to JS stuff...
                            sendAuthToGameWindow(account.id, account.displayName, "${account.photoUrl}", account.idToken)
                        } else {
                            // Complete failed. Display
                            displaySignInWithGoogleButton()
                        }
                    }
                })
            } else {
                // Send auth parameters to JS stuff...
                sendAuthToGameWindow(account.id, account.displayName, "${account.photoUrl}", account.idToken)
            }
        } else {
            // No stored account: the user must tap the button, which continues in signIn.
            displaySignInWithGoogleButton()
        }
    }



    // for Android Image Upload
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        // Other request codes are ignored here.
        when (requestCode) {
            PERMISSION_CODE -> {
                // An empty result array, as when the request is interrupted, is treated the same
                // as a denial.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    pickImageFromGallery()
                }
                else{
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    /**
     * Request codes and product IDs shared by every instance of the activity.
     */
    companion object {
        private var IMAGE_PICK_CODE = 1000
        private var PERMISSION_CODE = 1001

        /**
         * Only the IDs listed here are queried, so only these products can reach
         * PRODUCTS_LIST_FROM_PLAYSTORE and be bought through requestPurchasePlayStoreItem.
         */
        private val skuList = listOf(

            // Gems
            "gems_80",
            "gems_220",
            "gems_460",
            "gems_970",
            "gems_2500",
            "gems_5200",

            // Cash
            "cash_15000",
            "cash_41000",
            "cash_86500",
            "cash_185000",
            "cash_475000",
            "cash_1000000"

        )
    }
}
