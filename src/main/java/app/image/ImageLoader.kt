package app.image

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import app.api.ApiClient
import app.ui.TdLog as AppLog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.gardafen.members.sdk.SdkCore as Sdk
import com.gardafen.members.sdk.utils.FieldUtils

object ImageLoader {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private fun getAuthHeader(): String {
        val client = Sdk.httpClient ?: return ""
        // Precedence is credentials, then access token, then JWT, because later assignments
        // overwrite earlier ones. With no client or no value the header is an empty string.
        var authValue = ""

        if (FieldUtils.isNetworkAvailable()) {
            val jwtToken = client.jwtAuth?.token
            if (jwtToken != null) {
                authValue = "Bearer $jwtToken"
            }
        }

        val credentials = client.basicAuth
        if (credentials != null) {
            authValue = credentials
        } else {
            val accessToken = client.accessToken
            if (accessToken != null) {
                authValue = "Bearer $accessToken"
            }
        }

        return authValue
    }

    /**
     * Load bitmap asynchronously using Glide
     * @param context Any context (its application context is used)
     * @param url Image URL to load
     * @param imageView Optional ImageView to set the bitmap on
     * @param callback Callback for success/failure, called on the main thread
     * @param isLocalUrl When true, the URL is loaded as given, without resolving it or adding headers
     * @param circleCrop Whether the image is cropped to a circle
     */
    @JvmStatic
    @JvmOverloads
    fun load(
        context: Context,
        url: String,
        imageView: ImageView?,
        callback: ImageLoadListener?,
        isLocalUrl: Boolean,
        circleCrop: Boolean = false
    ) {
        // Glide is bound to the application context, so the request follows the application
        // lifecycle rather than the caller's.
        val appContext = context.applicationContext

        // Local URLs are neither resolved nor sent with headers.
        val glideUrl = if (isLocalUrl) {
            GlideUrl(url)
        } else {
            GlideUrl(
                ApiClient.resolveUrl(url),
                LazyHeaders.Builder()
                    .addHeader("Mobile-APP-Request", FieldUtils.getAppRequestHeader(appContext))
                    .addHeader("Gardafen-API-Request-Token", ApiClient.requestToken)
                    .addHeader("Authorization", getAuthHeader())
                    .build()
            )
        }

        val listener = object : RequestListener<Bitmap> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                AppLog.error(this, "Image loading failed: ${if (e != null) e.message else ""}")
                // The callback is always posted to the main handler, as the documented contract
                // requires.
                callback?.let { mainHandler.post { it.onLoadFailed() } }
                // Returning false lets Glide go on to notify the target as usual.
                return false
            }

            override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                callback?.let { mainHandler.post { it.onLoadSucceeded(resource) } }
                return false
            }
        }

        var requestBuilder = Glide.with(appContext)
            .asBitmap()
            .timeout(10000)
            .load(glideUrl)

        if (circleCrop) {
            requestBuilder = requestBuilder.apply(RequestOptions().circleCrop())
        }

        // Sets the disk cache strategy by reflection; a missing method is ignored
        try {
            // Done by reflection; if the lookup or call throws, the request keeps Glide's default
            // caching.
            val method = requestBuilder.javaClass.getMethod("diskCacheStrategy", DiskCacheStrategy::class.java)
            method.invoke(requestBuilder, DiskCacheStrategy.ALL)
        } catch (e: Exception) {
        }

        val request = requestBuilder.listener(listener)

        // With no ImageView, the callback is the way the bitmap reaches the caller.
        if (imageView != null) request.into(imageView) else request.submit()
    }
}
