/*
 * Wraps the HTTP API used by the SDK on top of one shared OkHttp client, and holds the credentials
 * that are attached to every request. The constructor works out the base URL, timeouts and
 * optional certificate pinning. It then restores whichever credentials were stored: basic-auth
 * credentials, OAuth tokens, SSO metadata and auth data. buildRequest and addAuthHeaders stamp
 * each request with fixed headers plus whichever credentials are currently set. makeApiCall,
 * makeMultiPartApiCall and getConsultStatus run requests synchronously and return a Pair of
 * success flag and payload or ApiError. The save* methods replace the in-memory credentials after
 * a login response and persist them unless user storage is disabled.
 */
package app.api;

import android.content.Context;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.AppInfo;
import com.gardafen.members.sdk.data.CredentialRecord;
import com.gardafen.members.sdk.data.Metadata;
import com.gardafen.members.sdk.data.PhotoData;
import com.gardafen.members.sdk.data.TokenRecord;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.UploadCallback;
import com.gardafen.members.sdk.utils.EventType;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.JsonLists;
import com.gardafen.members.sdk.utils.Translations;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import app.ui.TdLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okio.BufferedSink;

import app.resources.BoolResources;
import app.resources.ResourceIds;

/**
 * Process-wide singleton obtained through getInstance; every instance field is shared mutable
 * state that callers on different threads read and overwrite without locking.
 */
@Instrumented
public final class ApiClient {
    /**
     * Content type for JSON requests.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * Last registrations_search call, kept so that a new search cancels the one still in flight.
     */
    private Call searchCall;
    /**
     * Call most recently started by makeApiCall, canceled by cancelLastCall; multipart uploads and
     * getConsultStatus never set it.
     */
    private Call lastCall;
    /**
     * Set by makeApiCall only when the caller passes setPendingCall, so outside code can reach and
     * cancel that specific call.
     */
    public Call pendingCall;
    private Call drugSearchCall;
    private Call allergySearchCall;
    /**
     * JWT set by saveJwtToken; when present, addHeader adds its own Bearer Authorization line.
     */
    public AuthToken jwtAuth;
    private OkHttpClient httpClient = new OkHttpClient();
    private Context context;
    /**
     * Static, so a value assigned before the first getInstance steers URL selection in the
     * constructor ("eu" selects the EU resource when euRegion is on); afterwards it holds the
     * resolved absolute base URL.
     */
    public static String baseUrl;
    public static boolean euRegion;
    /**
     * Static copy of the token passed to the first getInstance, sent as a header on every request.
     */
    public static String requestToken;
    private static ApiClient instance;
    public JSONObject authenticationSso, authenticationData;

    public String basicAuth = null;
    public String accessToken = null;
    public String refreshToken = null;

    /**
     * Private so that only getInstance creates the object. Order matters: the base URL must be
     * final before pinning reads its host, and credentials are loaded last so the first request
     * already carries them.
     */
    private ApiClient(Context context, String requestToken) {
        this.context = context;
        ApiClient.requestToken = requestToken;
        // With euRegion on, only the literal "eu" picks the EU URL; any other value, including
        // null or an earlier resolved URL, falls to the US URL.
        if(euRegion){
            if(baseUrl != null && baseUrl.equals("eu"))
                baseUrl = context.getResources().getString(ResourceIds.baseUrlEu);
            else
                baseUrl = context.getResources().getString(ResourceIds.baseUrlUs);
        }
        else if(baseUrl == null){
            baseUrl = context.getResources().getString(ResourceIds.baseUrlDefault);
        }
        // A stored "pref_server" preference overrides every region or default choice above.
        String pref_server = SdkCore.getStringPref("pref_server", null);
        if(pref_server != null){
            baseUrl = pref_server;
        }
        // Connect, read and write timeouts share one value: 120 seconds, or 60 when the
        // short-timeout resource flag is true.
        int timeout = 120;
        if(context.getResources().getBoolean(BoolResources.useShortTimeout))
            timeout = 60;
        // newBuilder derives from the default client, so the settings below are layered onto it
        // and the result replaces httpClient at the end.
        OkHttpClient.Builder builder = httpClient.newBuilder();
        builder = builder.connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS);

        // Pin certificates
        if(context.getResources().getBoolean(BoolResources.pinCertificates)){
            try {
                String host = baseUrl.replace("https://","");
                okhttp3.CertificatePinner.Builder certBuilder = new okhttp3.CertificatePinner.Builder().
                        add(host, "sha256/8Rw90Ej3Ttt8RRkrg+WYDS9n7IS03bk5bjP/UXPtaY8=").
                        add(host, "sha256/Ko8tivDrEjiY90yGasP6ZpBU4jwXvHqVvQI0GS3GNdA=").
                        add(host, "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=").
                        add(host, "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=").
                        add(host, "sha256/jQJTbIh0grw0/1TkHSumWb+Fs0Ggogr621gT3PvPKG0=").
                        add(host, "sha256/FEzVOUp4dF3gI0ZVPRJhFbSJVXR+uQmMH65xhs1glH4=").
                        add(host, "sha256/Y9mvm0exBk1JoQ57f9Vm28jKo5lFm/woKcVxrYxu80o=");

                okhttp3.CertificatePinner certificatePinner = certBuilder.build();
                builder.certificatePinner(certificatePinner);
            } catch(Exception pinningEx){
                // the client is built without pinning
            }
        }
        // Built after the pinning block whether or not pinning succeeded, so a pinning failure
        // still yields a working client with the timeouts applied.
        httpClient = builder.build();

        // When storage is disabled nothing is read from the database and the client starts with no
        // credentials.
        if(!FieldUtils.isUserStorageDisabled()) {
            CredentialRecord credential = new Select().from(CredentialRecord.class).executeSingle();
            // Stored basic-auth credentials win over stored OAuth tokens; TokenRecord is consulted
            // only when no complete CredentialRecord exists.
            if (credential != null && credential.user != null && credential.password != null) {
                basicAuth = Credentials.basic(credential.user, credential.password);
                // An empty stored refresh token is ignored and refreshToken stays null.
                if(credential.refreshToken != null && !credential.refreshToken.isEmpty())
                    refreshToken = credential.refreshToken;
            } else {
                // Fall back to stored OAuth tokens
                TokenRecord token = new Select().from(TokenRecord.class).executeSingle();
                if (token != null) {
                    accessToken = token.accessToken;
                    refreshToken = token.refreshToken;
                }
            }
        }
        loadSsoAuth();
        loadAuthData();
    }

    /**
     * Fresh builder for JSON requests. FORCE_NETWORK bypasses the HTTP cache so each call reaches
     * the server; callers set method, body and URL.
     */
    private Request.Builder buildRequest(){
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.cacheControl(okhttp3.CacheControl.FORCE_NETWORK);
        requestBuilder.addHeader("Accept", "application/json");
        requestBuilder.addHeader("Gardafen-API-Request-Token", requestToken);
        requestBuilder.addHeader("Mobile-APP-Request", FieldUtils.getAppRequestHeader(context));
        addAuthHeaders(requestBuilder);
        return requestBuilder;
    }

    /**
     * Adds one header per credential present. addHeader appends rather than replaces, so if both
     * basicAuth and a token are set the request carries several Authorization lines in this order.
     * Also used by makeMultiPartApiCall, which builds its request without buildRequest.
     */
    private void addAuthHeaders(Request.Builder builder){
        if (basicAuth != null) {
            TdLog.infoChunked(this," http auth : [hidden]");
            builder.addHeader("Authorization", basicAuth);
        }
        if (accessToken != null) {
            TdLog.infoChunked(this," oauth access token: [hidden]");
            TdLog.infoChunked(this," oauth refresh token: [hidden]");
            builder.addHeader("Authorization", "Bearer " + accessToken);
        }
        if (refreshToken != null) {
            builder.addHeader("oauth-refresh-token", refreshToken);
        }
        if (jwtAuth != null && jwtAuth.token != null) {
            TdLog.infoChunked(this," jwt auth : [hidden]");
            builder.addHeader("Authorization", "Bearer " + jwtAuth.token);
        }
        if (authenticationSso != null){
            // SSO and auth-data objects travel as their serialized JSON text in custom headers.
            builder.addHeader("authentication-sso", authenticationSso.toString());
        }
        if (authenticationData != null){
            builder.addHeader("authentication-data", authenticationData.toString());
        }
    }

    public void cancelLastCall(){
        if(lastCall == null)
            return;
        lastCall.cancel();
    }

    /**
     * Drops all in-memory credentials. Persisted credentials are cleared through analytics only
     * when user storage is enabled. Each save* method calls this first so that only the new
     * credential type remains.
     */
    public void clearAuth() {
        jwtAuth = null;
        accessToken = null;
        refreshToken = null;
        basicAuth = null;
        if(FieldUtils.isUserStorageDisabled())
            return;
        SdkCore.analytics.clearCredentials();
    }

    /**
     * Relative paths are joined to baseUrl with exactly one slash: "users" and "/users" both
     * become baseUrl + "/users"; anything starting with "http" (any case) is returned unchanged.
     */
    public static String resolveUrl(String url){
        if(!url.toLowerCase().startsWith("https") && !url.toLowerCase().startsWith("http")){
            if(url.startsWith("/")) {
                url = baseUrl + url;
            }
            else {
                url = baseUrl + "/" + url;
            }
        }
        return url;
    }

    /**
     * Synchronized lazy creation; once the instance exists, later context and requestToken
     * arguments are ignored.
     */
    public static synchronized ApiClient getInstance(Context context, String requestToken) {
        if(instance == null) {
            instance = new ApiClient(context, requestToken);
        }
        return instance;
    }

    /**
     * Returns the non-empty "error" string of a JSONObject payload; null for any other payload
     * type, a null payload, or a missing or empty "error".
     */
    public static String extractErrorMessage(Pair<Boolean,?> result){
        if(result.second != null && result.second instanceof JSONObject){
            JSONObject response = (JSONObject)result.second;
            String errorMessage = response.optString("error");
            if(!errorMessage.isEmpty())
                return errorMessage;
        }
        return null;
    }

    /**
     * Maps a response's "error_code", falling back to "response_code" and then 0, into a code and
     * message. The final line turns any empty message into code -1, meaning "no error". For
     * example, {"error_code":0} with no "valid" key yields (-1, ""), and code 100 without
     * "sdk_error_message" also yields -1.
     */
    public static Pair<Integer,String> parseResponseError(JSONObject response){

        int errorCode = 0;
        try {
            errorCode = response.getInt("error_code");
        } catch (JSONException eeee) {
            try {
                errorCode = response.getInt("response_code");
            } catch (Exception kee) {
                errorCode = 0;
            }

        }

        String errorMessage = "";
        switch(errorCode) {
            case -1:
                break;
            // Code 0 carries no error by itself; only the "valid"/"registered" flags, returned by
            // member login, turn it into 7 or 1.
            case 0:
                // First check if response has valid key which it will if
                // member login failed
                if(response.has("valid") && !response.optBoolean("valid")){
                    // Rewritten to 7 here but keeps this shorter message; the case-7 text below is
                    // only used when the server itself sends 7.
                    errorCode = 7;
                    errorMessage = "Member Not Valid";
                    break;
                }
                else if(response.has("valid") && response.optBoolean("valid")
                        && response.has("registered") && !response.optBoolean("registered")){
                    errorCode = 1;
                    errorMessage = "Member not registered";
                }
                break;
            // Server "message" replaces the default text when present.
            case 2:
                errorMessage = "Some required fields were not passed.";
                try {
                    errorMessage = response.getString("message");
                }
                catch(Exception ee){
                }
                break;
            case 1:
                errorMessage = "The authentication token passed is not valid.";
                break;
            case 500:
                errorMessage = "Uncaught Exception - internal error.";
                break;
            case 3:
                errorMessage = "Invalid username and/or password.";
                break;
            case 4:
                errorMessage = "Can't Register Minor.";
                break;
            case 5:
                errorMessage = "Record not found.";
                break;
            case 7:
                errorMessage = "WARNING.\n\n Invalid username and/or password.You will have one more chance to log in before account is locked. \n\n If you have forgotten your password, use the Reset Password button.";
                break;
            case 20:
                errorMessage = "Access Denied.";
                break;
            case 6: {
                // The call-center number is read at call time, so SdkCore.sdkHelper must be set
                // before codes 6, 23 or 24 are parsed.
                errorMessage = "Account Locked.\n\n Maximum login attempts exceeded. Your account has been locked for 30 minutes.\n\n If you need your account unlocked, please call "
                        + SdkCore.sdkHelper.getCallCenterPhone() + ".";
                break;
            }
            case 21:
                errorMessage = "Login Expired.";
                break;
            case 22: {
                errorMessage = "Not Eligible for Registration.";
                try {
                    errorMessage = response.getString("message");
                }
                catch(Exception ee){
                }
                break;
            }
            case 23: {
                errorMessage = "We were unable to process your registration. Please contact the Call Center at "
                        + SdkCore.sdkHelper.getCallCenterPhone() + ".";
                break;
            }
            case 24: {
                errorMessage = "We were unable to process your unregister request. Please contact the Call Center at "
                        + SdkCore.sdkHelper.getCallCenterPhone() + ".";
                break;
            }
            case 25:
                errorMessage = "Action Failed.";
                break;
            // Code 100 passes through an SDK-specific code, defaulting to 9, and message; the code
            // is kept only if a message also arrives.
            case 100:
                errorCode = 9;
                if(response.has("sdk_error_code"))
                    errorCode = response.optInt("sdk_error_code");
                if(response.has("sdk_error_message"))
                    errorMessage = response.optString("sdk_error_message");
                break;
            // Any unlisted code, e.g. 404, keeps that code with the "No Response" text.
            default:
                errorMessage = "No Response";
        }
        return new Pair<>(errorMessage.isEmpty() ? -1 : errorCode, errorMessage);
    }

    /**
     * Replaces only the final match of oldStr; e.g. ("png","jpg","a.png.png") gives "a.png.jpg".
     * With no match the input is returned as is.
     */
    public static String replaceLastOccurrence(String oldStr, String newStr, String url) {
        String baseString = url;
        int lastIndex = baseString.lastIndexOf(oldStr);
        if (lastIndex == -1) {
            return baseString;
        }
        return baseString.substring(0, lastIndex) + newStr + baseString.substring(lastIndex + oldStr.length());
    }

    /**
     * Synchronous POST of {"consultation_id": id} to baseUrl/consult_status. It returns the parsed
     * body on 200 and null on an empty id, any other status, or any exception. This call is not
     * tracked, so cancelLastCall cannot stop it.
     */
    public JSONObject getConsultStatus(String consultationId){
        TdLog.infoChunked(this," getConsultStatus: " + consultationId);
        if(consultationId.isEmpty()){
            return null;
        }
        try {
            Request.Builder builder = buildRequest();
            JSONObject json = new JSONObject();
            json.put("consultation_id", consultationId);

            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json.toString());
            builder.post(body);
            builder.addHeader("Content-Type", "application/json");
            builder.url(baseUrl + "/consult_status");
            Request request = OkHttp3Instrumentation.build(builder);
            Response response = OkHttp3Instrumentation.newCall(httpClient, request).execute();

            if (response.code() == 200) {
                ResponseBody rBody = response.body();
                return new JSONObject(rBody.string());
            }
            else {
                // Only the non-200 path closes the response here; on 200, reading the body to a
                // string consumes it.
                response.close();
                TdLog.error(this, " getConsultStatus Code: " + response.code());
            }
        } catch(Exception ex) {
            TdLog.error(this, " getConsultStatus Exception: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Runs a blocking search, so it must be off the UI thread; only the error dialog is posted to
     * the UI thread. Returns (true, body) only when the call succeeded and parseResponseError
     * reports -1.
     */
    public Pair<Boolean,JSONObject> searchRegistrations(final MainActivity mainActivity, String term){
        // The previous search call is canceled before the new one starts; makeApiCall then stores
        // the new call in searchCall.
        if(searchCall != null && !searchCall.isCanceled()){
            // cancel any pending search requests
            searchCall.cancel();
        }
        HashMap<String,Object> payload = new HashMap<>();
        payload.put("term", term);
        Pair<Boolean,?> response = makeApiCall(HttpMethod.GET, "registrations_search", payload, false);

        if(response.first){

            Pair<Integer,String> pairResult = ApiClient.parseResponseError((JSONObject)response.second);

            if(pairResult.first != -1 ){
                // Run on UI thread
                final Pair<Integer,String> errorInfo = pairResult;
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mainActivity.showErrorMessage(errorInfo.second);
                        // Re-enables analytics together with showing the error.
                        SdkCore.isAnalyticsEnabled = true;
                    }
                });
                return new Pair<>(false, null);
            }
            return new Pair<>(true, (JSONObject)response.second);
        }
        return new Pair<>(false, null);
    }

    /**
     * Like searchRegistrations, but the payload's first element is the requested path so the
     * caller can tell allergy results from drug results; (null, null) signals failure.
     */
    public Pair<String,JSONObject> searchEhr(final MainActivity mainActivity, String term, String path){

        // Cancel any pending search requests
        if (path.equals("/ehr/allergy_search_v2") && allergySearchCall != null && !allergySearchCall.isCanceled()) {
            allergySearchCall.cancel();
        } else if (path.equals("ehr/drug_search") && drugSearchCall != null && !drugSearchCall.isCanceled()) {
            drugSearchCall.cancel();
        }

        HashMap<String,Object> payload = new HashMap<>();
        payload.put("term", term);
        Pair<Boolean,?> response = makeApiCall(HttpMethod.GET, path, payload, false);
        if(response.first) {
            Pair<Integer, String> pairResult = ApiClient.parseResponseError((JSONObject) response.second);

            if (pairResult.first != -1) {
                final Pair<Integer,String> errorInfo = pairResult;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.showErrorMessage(errorInfo.second);
                    }
                });
                return new Pair<>(null, null);
            }

            return new Pair<>(path, (JSONObject) response.second);
        }
        return new Pair<>(null, null);
    }

    /**
     * HTTP methods used by makeApiCall.
     */
    public enum HttpMethod{
        GET,
        POST,
        HEAD,
        DELETE
    };

    /**
     * Send encoded request to the api using OkHttp.
     * GET, HEAD and DELETE append params to the url, other methods send them as a JSON body.
     * @return Json object or array if code is 200, error otherwise
     */
    public Pair<Boolean,?> makeApiCall(HttpMethod method, String url, HashMap<String, Object> params, boolean setPendingCall){

        // Every call except a token refresh counts as session activity and resets the session
        // start time.
        if(!url.equals("authentication/token_refresh")){
            SdkCore.sessionStartTime = System.currentTimeMillis();
        }

        // Stability tracking
        if(SdkCore.sdkHelper != null && url.contains("screens/request_consult/new") && params != null){
            Object o_memberId = params.get("member_id");
            if(o_memberId == null){
                SdkCore.sdkHelper.onError(new Exception("makeApiCall: no member_id"));
            }
            else if(o_memberId.toString().isEmpty()){
                SdkCore.sdkHelper.onError(new Exception("makeApiCall, member_id empty"));
            }
        }

        Call asyncCall = null;
        try{
            String fullUrl = resolveUrl(url);
            Request.Builder builder = buildRequest();

            // POST has no case here; every method other than GET, HEAD or DELETE falls into the
            // body branch below, which calls builder.post.
            switch (method){
                case GET:
                    builder.get();
                    break;
                case HEAD:
                    builder.head();
                    break;
                case DELETE:
                    builder.delete();
                    break;
            }

            // Non-null params are appended as a query string; with params of {"term":"a b"} on
            // "registrations_search" the URL ends in "?term=a+b".
            if(method == HttpMethod.GET || method == HttpMethod.HEAD || method == HttpMethod.DELETE){
                if(params != null)
                    fullUrl += "?" + encodeParams(params);
            }
            else {
                if(params == null){
                    params = new HashMap<>();
                }
                User user = SdkCore.analytics.getConfig();
                // The stored user_data is sent along with every request body
                if(user != null && user.data != null) {
                    // user_data is added to the body only when a stored config with data exists,
                    // overwriting any caller value under that key.
                    params.put("user_data", user.data);
                }
                String jsonBody = JsonLists.toJsonObject(params).toString();
                RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonBody);
                TdLog.infoChunked(this," POST body: [hidden]");
                builder.post(body);
                builder.addHeader("Content-Type", "application/json");
            }
            TdLog.infoChunked(this," url: " + fullUrl);
            builder.url(fullUrl);
            Request okHttpRequest = OkHttp3Instrumentation.build(builder);
            TdLog.infoChunked(this, "headers: " + okHttpRequest.headers().names());
            asyncCall = OkHttp3Instrumentation.newCall(httpClient, okHttpRequest);

            // Remembers the call under the raw (unresolved) path so searchRegistrations and
            // searchEhr can cancel it on the next search.
            if(url.equals("registrations_search"))
                searchCall = asyncCall;
            else if(url.equals("ehr/drug_search"))
                drugSearchCall = asyncCall;
            else if(url.equals("/ehr/allergy_search_v2"))
                allergySearchCall = asyncCall;
            if(setPendingCall)
                pendingCall = asyncCall;

            lastCall = asyncCall;

            Response response = asyncCall.execute();
            TdLog.infoChunked(this, " code: " + response.code());
            if(response.code() == 200) {
                try {
                    // Downloads are recognized by response content type and written to disk
                    // instead of parsed; a missing body or content type ends in the inner catch as
                    // a 500 ApiError.
                    if(FileExtensions.FileExtension.isSupported(response.body().contentType().toString())){
                        return saveDownloadedFile(response.body());
                    }
                    else {
                        String responseStr = response.body().string();
                        TdLog.infoChunked(this, " response: [hidden]");
                        // The body is tried as an object first and then as an array; text that is
                        // neither throws, and the catch below turns it into a 500 error.
                        try {
                            return new Pair<>(true, new JSONObject(responseStr));
                        } catch (JSONException jee) {
                            return new Pair<>(true, new JSONArray(responseStr));
                        }
                    }
                } catch (Exception responseEx) {
                    TdLog.error(this, " response exception: " + responseEx.getMessage());
                    return new Pair<>(false, new ApiError(500, Translations.getErrorMessage()));
                }
            }
            // Error
            String errorMsg = Translations.getErrorMessage();
            try {
                String responseStr = response.body().string();
                TdLog.infoChunked(this, " response: " + responseStr);
                SdkCore.sdkHelper.onTaskResult(EventType.NETWORK, "makeApiCall for url: " + url + " error code: " + response.code() + ", response: " + responseStr);
                JSONObject responseJson = new JSONObject(responseStr);
                errorMsg = responseJson.optString("error");
            } catch (Exception ex) {}

            return new Pair<>(false,  new ApiError(response.code(),errorMsg));
        }
        catch(SSLPeerUnverifiedException sslEx){
            MainActivity activity = MainActivity.instance;
            if(activity != null)
                activity.hideLoading();
            TdLog.error(this, " api call exception: " + sslEx.getClass() + " : " + sslEx.getMessage());
        }
        catch(Exception ex) {
            TdLog.error(this, " api call exception: " + ex.getClass() + " : " + ex.getMessage());
            String errorMsg = "";
            //don't show message if call was canceled
            if(asyncCall == null || !asyncCall.isCanceled()){
                errorMsg = Translations.getErrorMessage();
            }
            return new Pair<>(false, new ApiError(500,errorMsg));
        }
        return new Pair<>(false, new ApiError(500, Translations.getErrorMessage()));
    }

    /**
     * Uploads one file part whose bytes come from UploadCallback, which also receives the
     * listener. The request is tagged with data.uuid so it can be looked up by that tag. Known
     * keys are removed from the caller's params map.
     */
    public Pair<Boolean, ?> makeMultiPartApiCall(String url, PhotoData data, HashMap<String,?> params, final UploadCallback.Listener listener) {

        try {
            String fullUrl = resolveUrl(url);
            TdLog.infoChunked(this, " makeMultiPartApiCall, url: " + url + " ,params: " + (params == null ? null : params.keySet()));
            Pair<Boolean, ?> result = null;

            okhttp3.MultipartBody.Builder multiPartBuilder = new okhttp3.MultipartBody.Builder("ExampleMultiPartBoundary")
                    .setType(okhttp3.MultipartBody.FORM);

            // ":nopm:" markers are stripped, and a ".png" name is lowercased and renamed, e.g.
            // "Scan.PNG" becomes "scan.jpg".
            String uploadFileName = data.uploadFilename.replace(":nopm:","");
            if(uploadFileName.toLowerCase().endsWith(".png")) {
                uploadFileName = replaceLastOccurrence("png","jpg",uploadFileName.toLowerCase());
            }

            // The Content-Disposition is built by hand. The title is unquoted and the filename
            // quoted, e.g. form-data; name=photo; filename="scan.jpg"; member_id=12.
            StringBuilder disposition = new StringBuilder();
            disposition.append("form-data");
            disposition.append("; name=");
            disposition.append(data.title);
            disposition.append("; filename=\"");
            disposition.append(uploadFileName);
            disposition.append("\"");

            // Known keys go first in the disposition
            String[] extraParams = {"attachment_type_cd", "member_id"};
            if(params != null){
                for(String key : extraParams){
                    if(params.containsKey(key)) {
                        disposition.append("; ");
                        disposition.append(key);
                        disposition.append("=");
                        disposition.append(params.get(key));
                    }
                    params.remove(key);
                }
            }
            if(params != null){
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    disposition.append("; ");
                    disposition.append(entry.getKey());
                    disposition.append("=");
                    disposition.append(entry.getValue());
                }
            }
            // The part body is the UploadCallback itself, so the bytes it supplies are what gets
            // sent.
            UploadCallback callback = new UploadCallback(context, data, listener);
            multiPartBuilder.addPart(new okhttp3.Headers.Builder()
                    .add("Content-Disposition", disposition.toString()).build(), callback);

            Request.Builder builder = new Request.Builder()
                    .addHeader("Accept", "application/json,text/plain")
                    .addHeader("Accept-Language", "en-us")
                    .addHeader("Proxy-Connection", "keep-alive")
                    .addHeader("Gardafen-API-Request-Token", requestToken)
                    .addHeader("Mobile-APP-Request", FieldUtils.getAppRequestHeader(context))
                    .tag(data.uuid)
                    .url(fullUrl).post(multiPartBuilder.build());

            addAuthHeaders(builder);

            Request okHttpRequest =  OkHttp3Instrumentation.build(builder);
            TdLog.infoChunked(this, " url: " + fullUrl);
            Response response = OkHttp3Instrumentation.newCall(httpClient, okHttpRequest).execute();
            TdLog.infoChunked(this, " code: " + response.code());

            // A 200 response can still be a failure. The first key found among "status", "errors"
            // and "error" decides, e.g. {"errors":["x"]} gives false while {"errors":[]} or no key
            // at all gives true. The parsed object is returned either way.
            if(response.code() == 200) {
                try {
                    String responseStr = response.body().string();
                    TdLog.infoChunked(this, " response: " + responseStr);
                    JSONObject res = new JSONObject(responseStr);
                    boolean isSuccess = true;
                    try {
                        String status = res.getString("status");
                        if("error".equals(status))
                            isSuccess = false;
                    } catch (JSONException jee) {
                        try {
                            String errors = res.getString("errors");
                            if(errors == null || "null".equals(errors) || "[]".equals(errors))
                                isSuccess = true;
                            else
                                isSuccess = false;
                        } catch (JSONException jeee) {
                            try {
                                String error = res.getString("error");
                                if(error == null || "null".equals(error))
                                    isSuccess = true;
                                else
                                    isSuccess = false;
                            } catch (JSONException jeeee) {
                                isSuccess = true;
                            }
                        }

                    }

                    result = new Pair<Boolean, JSONObject>(isSuccess, res);
                } catch (Exception responseEx) {
                    TdLog.error(this, " response exception: " + responseEx.getMessage());
                    result = new Pair<>(false, new ApiError(500, Translations.getErrorMessage()));
                }
            } else {
                // Same error-message rule as makeApiCall: a JSON body without "error" leaves an
                // empty message.
                String errorMsg = Translations.getErrorMessage();
                try {
                    String responseStr = response.body().string();
                    TdLog.infoChunked(this, " response: " + responseStr);
                    JSONObject responseJson = new JSONObject(responseStr);
                    errorMsg = responseJson.optString("error");
                } catch (Exception eeee) {}
                result = new Pair<>(false, new ApiError(response.code(), errorMsg));
            }

            return result;
        } catch(Exception ex) {
            ex.printStackTrace();
            TdLog.error(this, " api call exception: " + ex.getClass() + " : " + ex.getMessage());
            return new Pair<>(false,  new ApiError(500, Translations.getErrorMessage()));
        }
    }

    /**
     * Routes a login response to one credential type, in priority order: JWT with refresh token,
     * then JWT alone, then basic-auth credentials. The else-if is true when person_id is present,
     * or when both client_id and client_token are. SSO and user data are saved regardless.
     */
    public void saveAuthentication(JSONObject json) {
        // Save jwt token if exists
        if (json.has("jwt_token") && json.has("refresh_token")) {
            saveJwtTokens(json);
        } else if (json.has("jwt_token")) {
            saveJwtToken(json);
        }
        // Otherwise save credentials
        else if (json.has("person_id") || json.has("client_id") && json.has("client_token")) {
            saveCredentials(json);
        }
        saveSsoAuth(json);
        saveUserData(json);
    }

    private void saveUserData(JSONObject json){
        // Overwritten every time, so a response without "data" clears the in-memory auth data
        // while the stored app info is left untouched.
        authenticationData = json.optJSONObject("data");
        if(authenticationData != null) {
            SdkCore.analytics.clearAppInfo();
            SdkCore.analytics.saveAppInfo(authenticationData);
        }
    }

    /**
     * Not persisted: the JWT from a bare "jwt_token" response lives only in memory and is gone
     * once the process restarts.
     */
    private void saveJwtToken(JSONObject json) {
        clearAuth();
        jwtAuth = new AuthToken(json);
    }

    /**
     * A response without "authentication_sso" sets the field to null, which stops the SSO header,
     * but keeps the stored metadata.
     */
    private void saveSsoAuth(JSONObject json){
        authenticationSso = json.optJSONObject("authentication_sso");
        if(authenticationSso != null) {
            SdkCore.analytics.clearMetadata();
            SdkCore.analytics.saveMetadata(authenticationSso);
        }
    }

    /**
     * Builds basic auth from person_id and authentication_token, or from client_id and
     * client_token when both are non-empty. It then stores them in the first existing
     * CredentialRecord or a new one.
     */
    public void saveCredentials(JSONObject json) {
        clearAuth();
        String user = json.optString("person_id");
        String password = json.optString("authentication_token");
        String twoFactorToken = json.optString("two_factor_token");
        // Client credentials
        String clientId = json.optString("client_id");
        String clientToken = json.optString("client_token");
        String clientRefreshToken = json.optString("client_refresh_token");
        // Use client credentials instead of the person's if both are present
        if (!clientId.isEmpty() && !clientToken.isEmpty()) {
            user = clientId;
            password = clientToken;
        }

        List<CredentialRecord> records = FieldUtils.isUserStorageDisabled() ? null : new Select().from(CredentialRecord.class).execute();
        CredentialRecord credential = (records != null && records.size() != 0) ? records.get(0) : new CredentialRecord();

        basicAuth = Credentials.basic(user, password);
        // clearAuth already nulled refreshToken, so it stays null unless a client refresh token is
        // present, while the record always stores the new value, even if empty.
        if(!clientRefreshToken.isEmpty()) {
            refreshToken = clientRefreshToken;
        }
        credential.user = user;
        credential.password = password;
        credential.refreshToken = clientRefreshToken;
        // An empty two-factor token leaves any value already in a reused record unchanged.
        if (!twoFactorToken.isEmpty()) {
            credential.twoFactorToken = twoFactorToken;
        }
        if(!FieldUtils.isUserStorageDisabled())
            credential.save();
    }

    /**
     * Replaces credentials with OAuth tokens. Absent keys become empty strings because of
     * optString. Stored basic credentials are cleared before the new TokenRecord is saved, so the
     * constructor picks up these tokens on the next start.
     */
    public void saveJwtTokens(JSONObject json) {
        clearAuth();
        accessToken = json.optString("jwt_token");
        refreshToken = json.optString("refresh_token");
        TokenRecord tokenRecord = new TokenRecord();
        tokenRecord.accessToken = accessToken;
        tokenRecord.refreshToken = refreshToken;
        if(!FieldUtils.isUserStorageDisabled()){
            SdkCore.analytics.clearCredentials();
            tokenRecord.save();
        }
    }

    /**
     * Joins entries as key=URL-encoded-value with "&". Keys are not encoded, and a null value
     * throws. Each entry is removed from the map as it is read, so the caller's map is empty
     * afterwards.
     */
    private String encodeParams(HashMap<String, ?> params) throws Exception {
        Iterator<? extends Map.Entry<String, ?>> iter = params.entrySet().iterator();
        String url = "";

        while (iter.hasNext()) {
            Map.Entry<String, ?> entry = iter.next();
            String fieldPair = entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(),"UTF-8");
            if(url.isEmpty())
                url += fieldPair;
            else
                url += "&" + fieldPair;
            iter.remove();
        }
        return url;
    }

    /**
     * Streams the body into the download directory under a fixed name per extension, so a second
     * download of the same type overwrites the first. Returns (true, FileExtensions) only for a
     * non-empty file; the response is always closed.
     */
    private Pair<Boolean,?> saveDownloadedFile(ResponseBody response){
        try {
            String contentType = response.contentType().toString();
            String fileExtension = FileExtensions.extensionForMimeType(contentType);
            if(fileExtension == null){
                SdkCore.sdkHelper.onError(new Exception("Unsupported file type downloaded: " + contentType));
                return new Pair<Boolean,Object>(false, new ApiError(500, "Failed to download file"));
            }
            String filename = "example." + fileExtension;
            File fd = new File(FieldUtils.getDownloadDirectory(context), filename);
            // The sink is closed in its own finally so the file handle is released even when the
            // copy fails; the outer catch then reports the write failure.
            BufferedSink fileData = okio.Okio.buffer(okio.Okio.sink(fd));
            try {
                fileData.writeAll(response.source());
            } finally {
                fileData.close();
            }
            if(fd.exists() && fd.length() != 0){
                return new Pair<>(true, new FileExtensions(fd, contentType));
            }
        } catch(Exception fee){
            return new Pair<>(false, new ApiError(500, "Failed to write file to disk"));
        } finally {
            response.close();
        }

        return new Pair<>(false, new ApiError(500, "Failed to download file"));
    }

    /**
     * Restores the auth-data header from stored app info; text that is not valid JSON is ignored
     * and the field stays null.
     */
    private void loadAuthData(){
        AppInfo info = SdkCore.analytics.getAppInfo();
        if(info != null && info.authData != null){
            try {
                authenticationData = new JSONObject(info.authData);
            }
            catch(JSONException ex){}
        }
    }

    /**
     * Restores the SSO header from stored metadata in the same way; invalid JSON leaves
     * authenticationSso null, so no SSO header is sent.
     */
    private void loadSsoAuth(){
        Metadata data = SdkCore.analytics.getMetadata();
        if(data != null && data.authentication != null){
            try {
                authenticationSso = new JSONObject(data.authentication);
            }
            catch(JSONException ex){}
        }
    }
}
