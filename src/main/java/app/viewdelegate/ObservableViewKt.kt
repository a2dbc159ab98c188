/*
 * Provides a property delegate for views that stores a value, reports each new value to an
 * optional callback and asks the view to redraw.
 */
package app.viewdelegate

import android.view.View
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

// View property delegate that notifies the callback and redraws the view on every change.
private class ObservableViewProperty<V>(
    initialValue: V,
    private val callback: ((V) -> Unit)?
) : ReadWriteProperty<View, V> {
    private var value: V = initialValue

    /**
     * The callback also runs once with the initial value when the delegate is created, before any
     * view has read it.
     */
    init {
        callback?.invoke(value)
    }

    override fun getValue(thisRef: View, property: KProperty<*>): V {
        return value
    }

    /**
     * Runs on every assignment, even when the value is unchanged; the callback sees the new value
     * before invalidate schedules the redraw.
     */
    override fun setValue(thisRef: View, property: KProperty<*>, value: V) {
        this.value = value
        callback?.invoke(value)
        thisRef.invalidate()
    }
}

/**
 * Exposes the private class only as ReadWriteProperty, for use with by on View properties.
 */
fun <V> observableView(initialValue: V, callback: ((V) -> Unit)? = null): ReadWriteProperty<View, V> =
    ObservableViewProperty(initialValue, callback)
