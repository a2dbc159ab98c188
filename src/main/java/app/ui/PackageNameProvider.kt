/*
 * Returns the application package name reported by the given context.
 */
package app.ui

import android.content.Context

object PackageNameProvider {
    fun getPackageName(context: Context): String = context.packageName
}
