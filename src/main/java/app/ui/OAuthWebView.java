/*
 * Drives a scripted OAuth login inside a zero-size WebView added to a host container. The
 * constructor validates the params JSON, clears cache, cookies and form data, and loads the start
 * URL. Each finished page goes through handlePageResult, which does one of three things: it
 * injects the credentials into the login form, detects a change-password page, or, once the URL
 * holds every required condition, reads the access and refresh tokens from the URL fragment and
 * saves them. A 20-second handler timeout is re-armed on every page and cancelled when the flow
 * settles. Load errors, timeouts, stop conditions and the redirect limit all end in fallBack,
 * which removes the view and reports through ResultCallback2.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OAuthWebView extends WebView {
	private boolean showErrors;
	/**
	 * Redirect limit from params; -1 marks it as unset, which makes the constructor reject the
	 * params.
	 */
	private int maxRedirects;
	/**
	 * Pages finished so far; compared against maxRedirects in handlePageResult and decremented by
	 * changePassword.
	 */
	private int redirectCount;
	private String usernameFieldId;
	private String passwordFieldId;
	private String loginButtonFieldId;
	private String errorFieldId;
	private String changePasswordUrlMatch;
	private String changePasswordFieldId;
	private String changePasswordConfirmFieldId;
	private String changePasswordSubmitId;
	private String changePasswordErrorClass;
	private String loginUsername;
	private String loginPassword;
	private ViewGroup container;
	private ResultCallback2 callback;
	private MainActivity activity;
	/**
	 * URL substrings: a URL containing any stop condition ends the flow, while a URL containing
	 * all conditions is treated as the token redirect.
	 */
	private JSONArray stopConditions;
	private JSONArray conditions;
	/**
	 * Bound to the constructing thread's Looper, so the constructor must run on a thread that has
	 * one, such as the UI thread; every timeout runnable goes through it.
	 */
	private Handler handler;
	/**
	 * Set when a change-password page is detected and its error element is being read.
	 */
	public boolean awaitingErrorCheck;

	public OAuthWebView(MainActivity activity, String url, JSONObject params, ViewGroup container, boolean showErrors, ResultCallback2 callback) {
		super(activity);
		this.showErrors = true;
		this.maxRedirects = -1;
		this.usernameFieldId = "";
		this.passwordFieldId = "";
		this.loginButtonFieldId = "";
		this.errorFieldId = "";
		this.changePasswordUrlMatch = "";
		this.changePasswordFieldId = "";
		this.changePasswordConfirmFieldId = "";
		this.changePasswordSubmitId = "";
		this.changePasswordErrorClass = "";
		this.loginUsername = "";
		this.loginPassword = "";
		this.container = container;
		this.callback = callback;
		this.activity = activity;
		this.showErrors = showErrors;
		this.handler = new Handler();
		// The 0x0 size keeps the view invisible while it still loads pages and runs scripts inside
		// the container.
		this.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
		this.loginUsername = params.optString("username");
		this.loginPassword = params.optString("password");
		this.usernameFieldId = params.optString("form_element_username");
		this.passwordFieldId = params.optString("form_element_password");
		this.loginButtonFieldId = params.optString("form_element_login_button");
		this.errorFieldId = params.optString("form_element_error");
		this.changePasswordUrlMatch = params.optString("oauth_change_password_url_match");
		this.changePasswordFieldId = params.optString("form_element_change_password");
		this.changePasswordConfirmFieldId = params.optString("form_element_change_password_confirm");
		this.changePasswordSubmitId = params.optString("form_element_change_password_submit");
		this.changePasswordErrorClass = params.optString("form_element_change_password_error_class");
		this.maxRedirects = params.optInt("max_redirects", -1);
		this.stopConditions = params.optJSONArray("stop_conditions");
		this.conditions = params.optJSONArray("conditions");
		// Requires all credentials and field ids, a non-empty conditions array, a stopConditions
		// array (which may be empty) and a max_redirects value; otherwise the flow ends at once
		// with a retryable fallBack.
		if(!this.loginUsername.isEmpty() && !this.loginPassword.isEmpty() && !this.usernameFieldId.isEmpty() && !this.passwordFieldId.isEmpty() && !this.loginButtonFieldId.isEmpty() && this.conditions != null && this.conditions.length() != 0 && this.stopConditions != null && this.maxRedirects != -1) {
			this.setWebChromeClient(new WebChromeClient());
			// Starts from a blank session so that an earlier session's cookies, cache or form data
			// do not carry into this login.
			this.clearSslPreferences();
			this.clearCache(true);
			this.clearFormData();
			// JavaScript is needed to fill the form and read the error text; images are not
			// loaded.
			this.getSettings().setJavaScriptEnabled(true);
			this.getSettings().setDomStorageEnabled(true);
			this.getSettings().setAppCacheEnabled(false);
			this.getSettings().setLoadsImagesAutomatically(false);
			this.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			this.clearCookies(activity);
			this.setWebViewClient(new WebViewClient() {
				// Returning false lets the WebView follow every redirect itself, so each page
				// reaches onPageFinished.
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					return false;
				}

				public void onPageFinished(WebView view, final String url) {
					super.onPageFinished(view, url);
					if(url == null) {
						return;
					}

					// Re-arms the 20-second timeout for the next page.
					OAuthWebView.this.scheduleTimeout();
					TdLog.infoChunked(this, "oauth redirect, url: " + url.split("#")[0]);
					// On API 19 and above the error text arrives asynchronously, so the increment
					// below has already happened when handlePageResult runs. On older APIs
					// handlePageResult runs first, with no error text.
					if(Build.VERSION.SDK_INT >= 19) {
						// Read the login form's error element before deciding what to do with the page
						OAuthWebView.this.evaluateJavascript("document.getElementById(\'" + OAuthWebView.this.errorFieldId + "\').textContent;", errorText -> handleErrorText(url, errorText));
					} else {
						OAuthWebView.this.handlePageResult(null, url);
					}

					// Counts each finished page toward maxRedirects.
					++OAuthWebView.this.redirectCount;
				}

				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
					super.onReceivedError(view, request, errorResponse);
					// This is called for any failed resource load; only a main page failure ends
					// the flow.
					if(request.isForMainFrame()) {
						OAuthWebView.this.fallBack("web resource error", true);
					}
				}

				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					super.onReceivedSslError(view, handler, error);
					// The default handling cancels the load; any SSL error then ends the flow with
					// a retryable fallback.
					OAuthWebView.this.fallBack("ssl error", true);
				}

				private void handleErrorText(String url, String errorText) {
					OAuthWebView.this.handlePageResult(errorText, url);
				}
			});
			this.container.addView(this);
			this.loadUrl(url);
			// Arms the timeout for the first page load.
			this.scheduleTimeout();
		} else {
			this.fallBack("error processing oauth params", true);
		}
	}

	/**
	 * True when str holds every substring; an empty array gives true.
	 */
	private boolean containsAll(String str, JSONArray subs) {
		for(int i = 0; i < subs.length(); ++i) {
			if(!str.contains(subs.optString(i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * True when str holds at least one substring; an empty array gives false, so an empty stop
	 * list never ends the flow.
	 */
	private boolean containsAny(String str, JSONArray subs) {
		for(int i = 0; i < subs.length(); ++i) {
			if(str.contains(subs.optString(i))) {
				return true;
			}
		}

		return false;
	}

	private void clearCookies(Context context) {
		// From API 22 the CookieManager calls are used directly; earlier versions wrap the removal
		// in a CookieSyncManager sync.
		if(Build.VERSION.SDK_INT >= 22) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
			CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
			syncManager.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			syncManager.stopSync();
			syncManager.sync();
		}

	}

	/**
	 * Runs as the callback of changePassword's script, after both fields are filled; the value
	 * argument is ignored.
	 */
	private void clickChangePasswordSubmit(String value) {
		this.loadUrl("javascript:var Submit = document.getElementById(\'" + this.changePasswordSubmitId + "\').click();");
	}

	/**
	 * Halts the current load, then ends the flow with a retryable fallback.
	 */
	private void onLoadTimeout() {
		this.stopLoading();
		this.fallBack("webview loading timeout", true);
	}

	/**
	 * Handles the change-password page's error text. Any text other than null, empty or the
	 * literal "null" is reported and calls back (false, false); otherwise it calls back (false,
	 * true).
	 */
	private void onErrorText(String errorText) {
		TdLog.infoChunked(this, this.changePasswordErrorClass + " element value: " + errorText);
		if(errorText != null && !errorText.isEmpty() && !errorText.equals("null")) {
			SdkCore.sdkHelper.onError(new Exception("OAuthFailed: " + errorText));
			if(this.showErrors) {
				// Quotes are stripped because evaluateJavascript returns the text as a JSON string
				// literal.
				this.activity.showErrorMessage(errorText.replace("\"", ""));
			}

			if(this.callback != null) {
				this.callback.onResult(false, false);
			}
		} else {
			this.callback.onResult(false, true);
		}

	}

	/**
	 * Logs and tracks the reason, then calls back (retry, false). Cancelling the handler first
	 * stops a pending timeout from running fallBack a second time.
	 */
	private void fallBack(String reason, boolean retry) {
		TdLog.error(this, "oauthFallback, reason: " + reason);
		if(SdkCore.sdkHelper != null) {
			SdkCore.sdkHelper.trackEvent("Oauth login fallback", reason, "");
		}

		this.handler.removeCallbacksAndMessages(null);

		// Only the first OAuthWebView child found is removed. If the view was never added, as when
		// the constructor rejects the params, nothing is removed.
		for(int i = 0; i < this.container.getChildCount(); ++i) {
			if(this.container.getChildAt(i) instanceof OAuthWebView) {
				this.container.removeViewAt(i);
				break;
			}
		}

		if(this.callback != null) {
			this.callback.onResult(retry, false);
		}

	}

	private void handlePageResult(String errorText, String url) {
		// "null" is what evaluateJavascript returns when the error element or its text is missing;
		// an empty string means no error; any other value counts as a failed login.
		if(errorText != null && !errorText.equals("null") && !errorText.equals("\"\"")) {
			if(this.showErrors) {
				this.activity.showErrorMessage(SdkCore.sdkHelper.getLocalizedString("Incorrect Username or Password"));
			}

			this.fallBack(errorText, false);
		} else if(this.redirectCount >= this.maxRedirects) {
			this.fallBack("oauth max redirects count reached", true);
		} else if(this.containsAny(url, this.stopConditions)) {
			this.fallBack("oauth stop condition detected", true);
		} else if(Build.VERSION.SDK_INT >= 19 && !this.changePasswordUrlMatch.isEmpty() && url.contains(this.changePasswordUrlMatch)) {
			this.awaitingErrorCheck = true;
			this.handler.removeCallbacksAndMessages(null);
			this.evaluateJavascript("document.getElementsByClassName(\'" + this.changePasswordErrorClass + "\')[0].textContent;", value -> this.onErrorText(value));
		} else if(!this.containsAll(url, this.conditions)) {
			// Fill in the login form and submit it; credentials are quoted as JS string literals
			this.loadUrl(
				"javascript:var eUsername = document.getElementById('" + this.usernameFieldId + "').value=" + JSONObject.quote(this.loginUsername) +
				"; var ePassword = document.getElementById('" + this.passwordFieldId + "').value=" + JSONObject.quote(this.loginPassword) +
				"; var eLoginButton = document.getElementById('" + this.loginButtonFieldId + "').click();"
			);
		} else {
			// All conditions matched: the timeout is cancelled before parsing so it cannot fire
			// after the callback.
			this.handler.removeCallbacksAndMessages(null);

			try {
				// Tokens are returned in the URL fragment as key=value pairs
				URI uri = new URI(url);
				// A URL without a fragment makes getFragment return null, and the resulting
				// exception is caught below as a parse error. Example: the fragment
				// access_token=a&refresh_token=b yields both tokens.
				String[] fragmentParts = uri.getFragment().split("&");
				String refreshToken = "";
				String accessToken = "";
				int count = fragmentParts.length;

				String part;
				for(int i = 0; i < count; ++i) {
					part = fragmentParts[i];
					if(part.startsWith("refresh_token=")) {
						refreshToken = part.replace("refresh_token=", "");
					} else if(part.startsWith("access_token=")) {
						accessToken = part.replace("access_token=", "");
					}
				}

				if(!accessToken.isEmpty() && !refreshToken.isEmpty()) {
					SdkCore.setBooleanPref(
						"pref_did_log_in",
						true
					);
					TdLog.infoChunked(this, "oauth login success");
					JSONObject tokens = new JSONObject();
					tokens.put("jwt_token", accessToken);
					tokens.put("refresh_token", refreshToken);
					// The tokens are stored before the callback is called with (true, false).
					SdkCore.httpClient.saveJwtTokens(tokens);
					this.callback.onResult(true, false);
				} else {
					this.fallBack("error retrieving oauth tokens", true);
				}
			} catch(Exception e) {
				this.fallBack("error parsing oauth response", true);
			}
		}

	}

	private void scheduleTimeout() {
		// Clears every pending message on this handler, so at most one timeout is armed at a time.
		this.handler.removeCallbacksAndMessages(null);
		this.handler.postDelayed(new Runnable() {
			public void run() {
				OAuthWebView.this.onLoadTimeout();
			}
		}, 20000L);
	}

	/**
	 * Fills both new-password fields with the JSON-quoted password, fires an Enter keyup on the
	 * confirm field, then clicks submit from the script callback. The given callback replaces the
	 * constructor's callback for the rest of the flow. Needs API 19 for evaluateJavascript.
	 */
	@SuppressLint({"NewApi"})
	public void changePassword(String password, ResultCallback2 callback) {
		this.callback = callback;
		this.evaluateJavascript("document.getElementById(\'" + this.changePasswordFieldId + "\').value=" + JSONObject.quote(password) + ";document.getElementById(\'" + this.changePasswordConfirmFieldId + "\').value=" + JSONObject.quote(password) + ";document.getElementById(\'" + this.changePasswordConfirmFieldId + "\').dispatchEvent(new KeyboardEvent(\'keyup\',{\'key\':\'Enter\'}));", value -> this.clickChangePasswordSubmit(value));
		// Offsets the page load that the submit causes, so it does not count toward maxRedirects.
		--this.redirectCount;
	}
}
