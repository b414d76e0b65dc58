/*
 * Resolves a theme attribute into the raw data of a TypedValue, which the caller may supply.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.TypedValue

fun Context.resolveThemeAttribute(
    attr: Int,
    typedValue: TypedValue = TypedValue(),
    resolveRefs: Boolean = true
): Int {
    theme.resolveAttribute(attr, typedValue, resolveRefs)
    return typedValue.data
}
