/*
 * Bundles debug logging, main-thread toasts, short identity tags, system-property reading,
 * suppressed-exception chaining and a view tag setter. Every typed systemProp overload reads
 * through the String overload, which turns a SecurityException into null. The Long overload parses
 * the text with parseSystemPropLong and throws IllegalStateException through error() when the text
 * is malformed or out of range. The Int overload reuses the Long one. An unset property yields the
 * caller's default.
 */
package kotlin

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.lifecycle.ViewModelStoreOwner

import midetia.underwaterwatchface.livefishwatchfaces.R

@JvmField
var INTERACTIVE_UPDATE_RATE_MS: Long = 1000

fun log(tag: String, msg: String) {
	Log.d(tag, msg)
}

fun log(context: Context, tag: String, msg: String) {
	log(tag, msg)
}

fun wLog(context: Context, message: String) {
	log(context, "wear", message)
}

// Callers run on worker threads too, so the toast is always shown from the main looper.
fun toast(context: Context, msg: String) {
	Handler(Looper.getMainLooper()).post { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
}

/**
 * Appends the short class name and the identity hash in hex, e.g. "Foo{1b6d3586"; anonymous
 * classes have an empty simpleName, so the text after the last dot of the full name is used
 * instead, e.g. "Outer$1".
 */
internal fun buildShortClassTag(cls: Any?, out: StringBuilder) {
	if (cls == null) {
		out.append("null")
		return
	}

	var result = cls.javaClass.simpleName
	if (result.length <= 0) {
		result = cls.javaClass.name
		val lastDot = result.lastIndexOf('.')
		if (lastDot > 0) {
			result = result.substring(lastDot + 1)
		}
	}

	out.append(result)
	out.append('{')
	out.append(Integer.toHexString(System.identityHashCode(cls)))
}

/**
 * Returns null both when the property is unset and when a security manager forbids reading it.
 */
internal fun systemProp(propertyName: String): String? {
	return try {
		System.getProperty(propertyName)
	} catch (e: SecurityException) {
		null
	}
}


/**
 * Widens to Long, checks the range there, then narrows; the Int bounds guarantee toInt never
 * truncates.
 */
internal fun systemProp(
	propertyName: String,
	defaultValue: Int,
	minValue: Int = 1,
	maxValue: Int = Int.MAX_VALUE
): Int = systemProp(propertyName, defaultValue.toLong(), minValue.toLong(), maxValue.toLong()).toInt()

internal fun systemProp(
	propertyName: String,
	defaultValue: Boolean
): Boolean {
	val value = systemProp(propertyName)
	return if (value != null) {
		// toBoolean is true only for "true" in any case; any other text gives false, not the
		// default.
		value.toBoolean()
	} else {
		defaultValue
	}
}

// Parses a decimal long, returning null on malformed input or overflow.
private fun parseSystemPropLong(s: String): Long? {
	val radix = 10
	val length = s.length
	if (length == 0) return null

	val start: Int
	val negative: Boolean
	val limit: Long

	val firstChar = s[0]
	// '+' and '-' sort below '0', so a possible sign lands here; any other character below '0'
	// rejects the string.
	if (firstChar < '0') {
		// a leading sign has to be followed by digits
		if (length == 1) return null

		start = 1

		if (firstChar == '-') {
			negative = true
			// Negatives may reach Long.MIN_VALUE, positives only -Long.MAX_VALUE, so
			// "-9223372036854775808" parses but "9223372036854775808" does not.
			limit = Long.MIN_VALUE
		} else if (firstChar == '+') {
			negative = false
			limit = -Long.MAX_VALUE
		} else
			return null
	} else {
		start = 0
		negative = false
		limit = -Long.MAX_VALUE
	}

	// the value is accumulated negatively so that Long.MIN_VALUE fits
	val limitForMaxRadix = (-Long.MAX_VALUE) / 36

	var limitBeforeMul = limitForMaxRadix
	var result = 0L
	var i = start
	while (i < length) {
		val digit = Character.digit(s[i], radix)
		if (digit < 0) {
			return null
		}
		// The coarse bound is replaced once by the exact limit / 10; crossing it again means the
		// next multiply would overflow.
		if (result < limitBeforeMul) {
			if (limitBeforeMul != limitForMaxRadix) {
				return null
			}
			limitBeforeMul = limit / radix
			if (result < limitBeforeMul) {
				return null
			}
		}
		result *= radix
		// Checks result - digit >= limit without overflowing the subtraction: for
		// "9223372036854775808", result -9223372036854775800 is below -Long.MAX_VALUE + 8, so
		// null.
		if (result < limit + digit) {
			return null
		}
		result -= digit
		i++
	}
	// Flips the sign back for positive input.
	return if (negative) result else -result
}


internal fun systemProp(
	propertyName: String,
	defaultValue: Long,
	minValue: Long = 1L,
	maxValue: Long = Long.MAX_VALUE
): Long {
	val value = systemProp(propertyName)
	if (value != null) {
		val longValue = parseSystemPropLong(value)
			?: error("System property '$propertyName' has unrecognized value '$value'")
		// The default is returned unchecked; only a value that is present is held to the range.
		if (longValue !in minValue..maxValue)
			error("System property '$propertyName' should be in range $minValue..$maxValue, but is '$longValue'")
		return longValue
	}

	return defaultValue
}

/**
 * java.lang.Throwable.addSuppressed throws IllegalArgumentException on self-suppression, so that
 * case is skipped.
 */
fun Throwable.addSuppressed(exception: Throwable) {
	if (this !== exception)
		(this as java.lang.Throwable).addSuppressed(exception)
}

/**
 * Stores the owner under the view-tree id on this view; passing null overwrites it with null.
 */
public fun View.set(owner: ViewModelStoreOwner?) {
	this.setTag(R.id.view_tree_view_model_store_owner, owner)
}
