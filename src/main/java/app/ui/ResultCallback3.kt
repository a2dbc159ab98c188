/*
 * Receives the success, cancel, failure with its exception, and completion outcomes for a
 * PermissionRequest.
 */
package app.ui

import com.gardafen.members.sdk.utils.PermissionRequest

interface ResultCallback3 {
    fun onSuccess(o: PermissionRequest)
    fun onCancel(o: PermissionRequest)
    fun onFailure(o: PermissionRequest, e: Exception)
    fun onComplete(o: PermissionRequest)
}
