/*
 * Acts only on devices whose manufacturer is "samsung", where install registers an instance as
 * activity lifecycle callbacks. Every callback except onActivityDestroyed does nothing. The first
 * activity destruction runs the reflective fixes and then unregisters the instance, so the fixes
 * run at most once per install. Each fix sits in its own try block with an empty catch. A missing
 * class, field or method therefore skips only that fix and never throws.
 */
package me.zalbevex.solitaire

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log

// Points Samsung system singletons that hold an activity context at the application context
// once an activity is destroyed.
class SamsungLeakFixer private constructor(private val application: Application) : Application.ActivityLifecycleCallbacks {

	private fun clearSamsungLeaks() {
		val context = application.applicationContext
		// getSystemService(Class) exists only from API 23 (M), so the clipboard manager fix is
		// limited to those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				val managerClass = Class.forName("com.samsung.android.content.clipboard.SemClipboardManager")
				val clipboardUtils = application.getSystemService(managerClass)
				// The field is looked up on the runtime class of the returned service object, not
				// on the class name loaded above.
				val mContext = clipboardUtils.javaClass.getDeclaredField("mContext")
				mContext.isAccessible = true
				mContext[clipboardUtils] = context
			} catch (e: Exception) {
			}
		}
		try {
			val managerClass = Class.forName("com.samsung.android.emergencymode.SemEmergencyManager")
			val sInstance = managerClass.getDeclaredField("sInstance")
			sInstance.isAccessible = true
			// Passing null reads a static field: the singleton instance, whose mContext is then
			// replaced.
			val instance = sInstance[null]
			val mContext = managerClass.getDeclaredField("mContext")
			mContext.isAccessible = true
			mContext[instance] = context
		} catch (e: Exception) {
		}
		try {
			val clipboardUtilsClass = Class.forName("android.sec.clipboard.ClipboardUIManager")
			val getInstance = clipboardUtilsClass.getDeclaredMethod("getInstance", Context::class.java)
			getInstance.isAccessible = true
			// Invokes the static getInstance with the application context; its return value is
			// discarded.
			getInstance.invoke(null, context)
		} catch (e: Exception) {
		}
	}

	override fun onActivityCreated(activity: Activity, savedInstance: Bundle?) {}

	override fun onActivityStarted(activity: Activity) {}

	override fun onActivityResumed(activity: Activity) {}

	override fun onActivityPaused(activity: Activity) {}

	override fun onActivityStopped(activity: Activity) {}

	override fun onActivitySaveInstanceState(activity: Activity, savedInstance: Bundle) {}

	override fun onActivityDestroyed(activity: Activity) {
		clearSamsungLeaks()
		// Unregistering here means later activity destructions do not repeat the fixes.
		application.unregisterActivityLifecycleCallbacks(this)
	}

	companion object {
		/**
		 * Installs the Samsung leak fixes on the application when running on a Samsung device.
		 * @param application The application to apply fixes to.
		 */
		fun install(application: Application) {
			if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) {
				Log.i("SamsungLeakFixer", "Applying fixes for Samsung devices.")
				application.registerActivityLifecycleCallbacks(SamsungLeakFixer(application))
			} else {
				Log.i("SamsungLeakFixer", "Not a Samsung device. Ignoring.")
			} // Alas, not a Samsung device
		}
	}
}
