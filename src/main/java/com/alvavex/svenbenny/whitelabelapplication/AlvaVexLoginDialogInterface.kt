/*
 * Shows a full-screen login dialog whose WebView loads either a passed-in OAuth or OpenID URL or
 * the brand's initial login page. onCreate reads the fragment arguments, registers for EventBus
 * events and records that the login page was shown. onCreateView builds the starting URL and
 * configures the WebView. After each page finishes loading, the web client checks flags in
 * LoginPreferences and then dismisses the dialog, exchanges an OAuth token or shows an error.
 * EventBus events can later reload a fresh login URL or the saved logout URL, and the screen
 * orientation stays locked from onStart to onStop.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.alvavex.svenbenny.applib.events.LoadLogOutUrlEvent
import com.alvavex.svenbenny.whitelabelapplication.events.LoadUrlAlvaVexLoginDialogEvent
import com.alvavex.svenbenny.mibkit.events.SearchPageEvent
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient
import com.alvavex.svenbenny.whitelabelapplication.views.AlvaVexLoginWelcomeScreen

import de.greenrobot.event.EventBus

import java.util.HashMap

import com.alvavex.svenbenny.applib.util.CoroutineTask

class AlvaVexLoginDialogInterface : DialogFragment() {
    private var mUrl: String? = null
    /**
     * A value of 1 means the URL from the arguments is loaded and the skip link is shown. Any
     * other value loads the brand's initial login page.
     */
    private var mUrlType: Int? = 0
    private var mSingleIssue = false
    /**
     * Assigned in onCreateView before anything reads it; the retry button and the chrome client
     * both reload this value.
     */
    private lateinit var mLoginUrl: String
    private var mWebView: WebView? = null
    private var mSkipText: TextView? = null
    private var mSkipLayout: LinearLayout? = null
    private var mLoginPreferences: LoginPreferences? = null
    private var mAlvaVexLoginUrl: AlvaVexLoginUrl? = null
    private var loadingProgressBar: ProgressBar? = null
    private var mAlertDialog: AlertDialog? = null
    private var showWelcomeScreen: Boolean? = null

    /**
     * Builds a login URL from ManageOAuth.oAuthUrl() rather than from the fragment argument, then
     * loads it into the WebView. It runs from the load-URL event and one second after onCreateView
     * when the logout flag is set.
     */
    private fun loadLoginUrl(){
        val urlParams: MutableMap<String, String> = HashMap()
        val activity: Activity? = activity
        val resources = if (activity != null) activity.resources else null
        // This is false when the fragment is detached, so the plain OAuth branch is taken then.
        val appEnableOpenId = activity != null && resources != null && resources.getBoolean(R.bool.app_enable_open_id)
        val loginUrl: String?
        if (!appEnableOpenId) {
            // With OpenID off, only the device locale is added as "lang".
            urlParams["lang"] = ManageOAuth.getInstance(
                activity?.applicationContext
            ).localeDevice
            loginUrl = MIBUtils.addPostEntriesToUrl(
                ManageOAuth.getInstance(activity?.applicationContext).oAuthUrl(),
                urlParams
            )
        } else {
            // An OAuth URL whose last path segment is "logout" is loaded without state or nonce
            // parameters.
            if (!("logout" == MIBUtils.lastSegmentFromUrl(ManageOAuth.getInstance(activity?.applicationContext).oAuthUrl()))) {
                // The state (100 random characters) is stored in LoginPreferences before loading,
                // with a nonce of 50 characters; the base URL is wrapped by getEntireLoginUrl.
                urlParams["state"] = MIBUtils.generateRandomString(100)
                urlParams["nonce"] = MIBUtils.generateRandomString(50)
                mLoginPreferences?.saveOpenIdOAuthState(urlParams["state"])
                loginUrl = MIBUtils.addPostEntriesToUrl(
                    ManageOAuth.getInstance(activity?.applicationContext).getEntireLoginUrl(
                        ManageOAuth.getInstance(
                            activity?.applicationContext
                        ).oAuthUrl()
                    ),
                    urlParams
                )
            } else {
                loginUrl = MIBUtils.addPostEntriesToUrl(
                    ManageOAuth.getInstance(activity?.applicationContext).oAuthUrl(),
                    urlParams
                )
            }
        }
        mWebView?.loadUrl(loginUrl)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With a retained instance, onCreate is not run again on a configuration change, so
        // EventBus registration happens once for each instance and pairs with the unregister in
        // onDestroy.
        retainInstance = true
        setStyle(
            DialogFragment.STYLE_NORMAL,
            android.R.style.Theme_Black_NoTitleBar_Fullscreen
        )

        // A single-issue build on either store changes what onPageFinished does after exitLogin.
        mSingleIssue =
            (resources.getBoolean(R.bool.is_single_issue_app_google) || resources.getBoolean(R.bool.is_single_issue_app_amazon))

        mLoginPreferences = LoginPreferences(activity)
        // Requires an attached activity; the !! throws otherwise.
        mAlvaVexLoginUrl = AlvaVexLoginUrl(activity?.applicationContext!!)

        mUrl = arguments?.getString(ALVAVEX_LOGIN_URL)
        // getInt returns 0 when the key is absent, so mUrlType is null only when there are no
        // arguments at all.
        mUrlType = arguments?.getInt(ALVAVEX_LOGIN_URL_TYPE)
        // Null or false both skip the welcome screen below.
        showWelcomeScreen = arguments?.getBoolean(ALVAVEX_LOGIN_URL_SHOW_WELCOME_SCREEN)

        EventBus.getDefault().register(this)

        // Records in the deep-linking preferences that the login page has been shown.
        DeepLinkingSharedPref.getInstance(activity?.applicationContext!!).saveLoginPageShownObj(
            true
        )
        if (showWelcomeScreen == true) {
            // The welcome screen is shown as a separate dialog on top of this one.
            showWelcomeScreen(this)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Back presses and outside taps cannot close the dialog; only dismiss() or the code paths
        // below close it.
        isCancelable = false
        val view = inflater.inflate(
            R.layout.login_dialog, container,
            false
        )

        // These parameters are used only for the initial-page URL, which means a type other than
        // 1. A missing device id sends an empty hardware_id.
        val urlParams: MutableMap<String, String> = HashMap()
        val brandId = resources.getString(R.string.brand_id)
        urlParams["brand_id"] = brandId
        urlParams["hardware_id"] = mLoginPreferences?.deviceId ?: ""

        val openIdOAuthUrlParams: MutableMap<String, String> = HashMap()
        val activity: Activity? = activity
        val resources = if (activity != null) activity.resources else null
        val appEnableOpenId = activity != null && resources != null && resources.getBoolean(
            R.bool.app_enable_open_id
        )
        // These parameters are used only when mUrlType is 1.
        if (!appEnableOpenId) {
            openIdOAuthUrlParams["lang"] = ManageOAuth.getInstance(
                activity?.applicationContext
            ).localeDevice
        } else {
            // Unlike loadLoginUrl, this checks the passed-in mUrl. A null mUrl also takes the
            // state/nonce branch.
            if (!(mUrl?.let { MIBUtils.lastSegmentFromUrl(it) } == "logout")) {
                openIdOAuthUrlParams["state"] = MIBUtils.generateRandomString(100)
                openIdOAuthUrlParams["nonce"] = MIBUtils.generateRandomString(50)
                mLoginPreferences?.saveOpenIdOAuthState(openIdOAuthUrlParams["state"])
                // mUrl is replaced by the wrapped OpenID URL, and the state saved just above goes
                // with it.
                mUrl = ManageOAuth.getInstance(activity?.applicationContext).getEntireLoginUrl(mUrl)
            }
        }

        // For example, type 1 with mUrl set gives mUrl plus lang or state and nonce, and type 1
        // with a null mUrl gives "". Any other type gives loginUrl + "initial_page" plus brand_id
        // and hardware_id.
        mLoginUrl =
            if (mUrlType != null && mUrlType == 1) mUrl?.let {
                MIBUtils.addPostEntriesToUrl(
                    it,
                    openIdOAuthUrlParams
                )
            } ?: "" else MIBUtils.addPostEntriesToUrl(
                mAlvaVexLoginUrl?.loginUrl + LOGIN_INITIAL_PAGE, urlParams
            )

        mWebView = view.findViewById(R.id.login_dialog_webview)
        mWebView?.setBackgroundColor(this.resources.getColor(android.R.color.white))
        loadingProgressBar = view.findViewById(R.id.login_dialog_loading_progress)
        mSkipLayout = view.findViewById(R.id.skip_layout)
        mSkipText = view.findViewById(R.id.skip)

        // The skip link appears only for type 1 URLs.
        if (mSkipLayout != null) {
            mSkipLayout!!.visibility =
                if (mUrlType != null && mUrlType == 1) View.VISIBLE else View.GONE
        }
        if (mSkipText != null) {
            // Skip opens the welcome screen on top of this dialog without dismissing it.
            mSkipText!!.setOnClickListener(View.OnClickListener { showWelcomeScreen(this) })
        }

        if (mWebView != null) {
            // The client tracks whether the last navigation event was a page start or a redirect,
            // so that the spinner is hidden only for a page that really finished.
            mWebView!!.setWebViewClient(object :
                AlvavexWebViewClient(getActivity(), 0, -1, null) {
                private var webViewPreviousState = 0
                private val PAGE_STARTED = 0x1
                private val PAGE_REDIRECTED = 0x2

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    webViewPreviousState = PAGE_STARTED
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // Example: the start of page A sets STARTED, a redirect to B sets REDIRECTED,
                    // and the finish of A leaves the spinner showing. The start of B sets STARTED
                    // again, and the finish of B hides it. The blank page loaded on errors never
                    // hides it.
                    if (webViewPreviousState == PAGE_STARTED && "about:blank" != url) {
                        if (loadingProgressBar != null) {
                            loadingProgressBar!!.visibility = View.GONE
                        }
                    }
                    // requireContext would throw after detachment, so all flag handling is skipped
                    // then.
                    if (isAdded) {
                        val context: Context = requireContext()
                        // Only the first of the three flags that is set is handled on a given page
                        // finish. exitLogin is cleared first so that a later page finish does not
                        // repeat the dismissal.
                        if (mLoginPreferences != null && mLoginPreferences!!.exitLogin) {
                            mLoginPreferences?.saveExitLogin(false)
                            if (dialog != null && dialog!!.isShowing) {
                                dismiss()
                            }
                            if (!mSingleIssue) {
                                if (this@AlvaVexLoginDialogInterface.resources.getBoolean(R.bool.app_enable_initial_page)) {
                                    // With no session token and the revoke flag set, the flag is
                                    // cleared and each locally stored issue is deleted. The loop
                                    // runs over a copied list, so deletions do not change the list
                                    // being iterated.
                                    if (mLoginPreferences?.getSessionToken().isNullOrEmpty() && mLoginPreferences?.revokeIssues == true) {
                                        mLoginPreferences?.saveRevokeIssues(false)
                                        val issues =
                                            IssueManager.getInstance()?.localProducts?.toMutableList()
                                        if (issues != null && issues.isNotEmpty()) {
                                            for (issue in issues) {
                                                IssueManager.getInstance()?.deleteIssue(issue)
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (this@AlvaVexLoginDialogInterface.resources.getBoolean(R.bool.app_enable_initial_page)) {
                                    // A single-issue app with a session token asks for the search
                                    // page after login.
                                    if (!mLoginPreferences?.getSessionToken().isNullOrEmpty()) {
                                        val searchPageEvent = SearchPageEvent()
                                        searchPageEvent.show = true
                                        EventBus.getDefault().post(searchPageEvent)
                                    }
                                }
                            }
                        } else if (mLoginPreferences != null && mLoginPreferences!!.oauthExitLogin) {
                            // The progress dialog and the token exchange start only when no
                            // AlvaVexProgressDialog exists yet. oauthExitLogin is not cleared
                            // here.
                            if (!AlvaVexProgressDialog.checkDialogExists(getActivity())) {
                                val progressDialog = AlvaVexProgressDialog()
                                val args = Bundle()
                                args.putString(
                                    "message",
                                    this@AlvaVexLoginDialogInterface.resources.getString(R.string.login_page_success)
                                )
                                progressDialog.setArguments(args)
                                val fragmentManager =
                                    getActivity()?.getSupportFragmentManager()
                                fragmentManager?.let { progressDialog.show(it, "AlvaVexProgressDialog") }
                                // saveOAuthAccessToken runs off the main thread and is passed this
                                // dialog and the progress dialog. The pre- and post-execute hooks
                                // do nothing.
                                object : CoroutineTask<Void, Void, String?>() {
                                    override fun onPreExecute() {
                                    }

                                    override fun doInBackground(vararg params: Void): String? {
                                        val activity = this@AlvaVexLoginDialogInterface.activity
                                        val applicationContext = activity?.applicationContext
                                        // If the fragment has lost its activity by then, no token
                                        // is saved.
                                        if (applicationContext != null) {
                                            ManageOAuth.getInstance(applicationContext)
                                                .saveOAuthAccessToken(
                                                    activity,
                                                    this@AlvaVexLoginDialogInterface.dialog,
                                                    progressDialog
                                                )
                                        }
                                        return null
                                    }

                                    override fun onPostExecute(result: String?) {

                                    }
                                }.execute()
                            }
                        } else if (mLoginPreferences != null && mLoginPreferences!!.openIdOAuthStateFail) {
                            // The flag is cleared before the toast, so the revoke error shows once
                            // for each failure.
                            mLoginPreferences!!.saveOpenIdOAuthStateFail(false)
                            Toast.makeText(
                                context,
                                this@AlvaVexLoginDialogInterface.resources.getString(R.string.revoke_error),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }

                override fun onReceivedError(
                    view: WebView,
                    errorCode: Int,
                    description: String,
                    failingUrl: String
                ) {
                    // Replacing the error page with about:blank means onPageFinished will not hide
                    // the spinner for it.
                    mWebView?.loadUrl("about:blank")
                    // The alert cannot be dismissed except by its button, which reloads mLoginUrl
                    // and then closes the alert.
                    mAlertDialog = AlertDialog.Builder(getActivity()).create()
                    mAlertDialog!!.setTitle(this@AlvaVexLoginDialogInterface.resources.getString(R.string.no_internet_dialog_error_title))
                    mAlertDialog!!.setCancelable(false)
                    mAlertDialog!!.setCanceledOnTouchOutside(false)
                    mAlertDialog!!.setMessage(this@AlvaVexLoginDialogInterface.resources.getString(R.string.no_internet_dialog_error_message))
                    mAlertDialog!!.setButton(
                        DialogInterface.BUTTON_POSITIVE,
                        this@AlvaVexLoginDialogInterface.resources.getString(R.string.no_internet_dialog_error_button),
                        DialogInterface.OnClickListener { dialog, which ->
                            if (mWebView != null) {
                                mWebView!!.loadUrl(mLoginUrl)
                            }
                            dialog.dismiss()
                        })
                    mAlertDialog!!.show()
                    super.onReceivedError(view, errorCode, description, failingUrl)
                }

                override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
                    // Marks the redirect so that the finish of the page being left does not hide
                    // the spinner.
                    webViewPreviousState = PAGE_REDIRECTED
                    return super.shouldOverrideUrlLoading(view, urlNewString)
                }
            })
        }

        if (mWebView != null) {
            // When the page requests a custom full-screen view, mLoginUrl is also opened with
            // ACTION_VIEW in another app, if it is not empty.
            mWebView!!.setWebChromeClient(object : WebChromeClient() {
                override fun onShowCustomView(
                    view: View,
                    cb: CustomViewCallback
                ) {
                    super.onShowCustomView(view, cb)
                    if (mLoginUrl.length > 0) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mLoginUrl)))
                    }
                }
            })
        }

        val webSettings = mWebView?.settings
        // A resource switch makes the page fit the screen width at 100% scale.
        if (this.resources.getBoolean(R.bool.override_zoom_in_web_activity)) {
            mWebView?.setInitialScale(100)
            webSettings?.useWideViewPort = true
            webSettings?.loadWithOverviewMode = true
        }
        webSettings?.javaScriptEnabled = true
        webSettings?.builtInZoomControls = true
        webSettings?.displayZoomControls = false
        webSettings?.setSupportZoom(true)
        webSettings?.allowFileAccess = true
        webSettings?.domStorageEnabled = true
        mWebView?.loadUrl(mLoginUrl)
        // isLogOut is static and is not reset here, so every view created while it is true loads
        // mLoginUrl first and replaces it one second later with the URL from loadLoginUrl.
        if (isLogOut) {
            Handler(Looper.getMainLooper()).postDelayed({ loadLoginUrl() }, 1000L)
        }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        // For a retained fragment, clearing the dismiss message stops the dialog from being
        // dismissed when its view is destroyed on a configuration change.
        if (dialog != null && retainInstance) {
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    /**
     * Called by EventBus on the main thread; a false loadUrl flag is ignored.
     */
    fun onEventMainThread(loadUrlAlvaVexLoginDialogEvent: LoadUrlAlvaVexLoginDialogEvent) {
        if (loadUrlAlvaVexLoginDialogEvent.loadUrl) {
            loadLoginUrl()
        }
    }

    /**
     * Pins the activity to its current orientation while the dialog is visible. Any orientation
     * other than portrait is fixed as landscape.
     */
    private fun lockScreenOrientation() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    override fun onStart() {
        super.onStart()
        lockScreenOrientation()
    }

    private fun unlockScreenOrientation() {
        // Hands orientation back to the sensor once the dialog stops.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    override fun onStop() {
        super.onStop()
        unlockScreenOrientation()
    }

    private fun showWelcomeScreen(loginDialog: DialogFragment) {
        // The welcome screen is given this dialog so it can act on it.
        val alvaVexLoginWelcomeScreen = AlvaVexLoginWelcomeScreen.newInstance(loginDialog)
        activity?.let {
            alvaVexLoginWelcomeScreen.show(
                it.supportFragmentManager,
                "alvavex_login_welcome_screen"
            )
        }
    }
    /**
     * Shows the spinner before loading the logout URL; onPageFinished hides it again. If no logout
     * URL is saved, nothing loads and the spinner stays visible.
     */
    fun onEventMainThread(loadLogOutUrlEvent: LoadLogOutUrlEvent) {
        if (loadLogOutUrlEvent.loadUrl) {
            loadingProgressBar?.visibility = View.VISIBLE
            loadLogOutUrl()
        }
    }

    private fun loadLogOutUrl() {
        val logOutUrl = mLoginPreferences?.openIdOAuthLogOutUrl
        if (logOutUrl != null) {
            mWebView?.loadUrl(logOutUrl)
        }
    }

    companion object {
        /**
         * The first constant is exposed for callers; the URL and flag constants are the keys
         * onCreate reads from the arguments.
         */
        const val ALVAVEX_LOGIN_DIALOG = "alvavex_login_dialog"
        private const val LOGIN_INITIAL_PAGE = "initial_page"
        const val ALVAVEX_LOGIN_URL = "alvavex_login_url"
        const val ALVAVEX_LOGIN_URL_TYPE = "alvavex_login_url_type"
        const val ALVAVEX_LOGIN_URL_SHOW_WELCOME_SCREEN = "alvavex_login_url_show_welcome_screen"

        /**
         * Shared by every instance in the process; set only through logOut.
         */
        private var isLogOut = false
        fun logOut(logout: Boolean) {
            isLogOut = logout
        }

        /**
         * Reports whether the manager's own fragment list holds any instance of this dialog. A
         * null manager gives false, and child fragments are not searched.
         */
        fun checkDialogExists(fragmentManager: FragmentManager?): Boolean {
            if (fragmentManager != null) {
                val fragmentList = fragmentManager.fragments
                for (fragment in fragmentList) {
                    if (fragment is AlvaVexLoginDialogInterface) {
                        return true
                    }
                }
            }
            return false
        }

    }
}
