package com.ae.portal

import android.content.Intent
import android.view.View
import com.ae.portal.view.LandingActivity

/** Measures the lines and shows the picker. */
suspend fun chooseLineCoroutine(activity: MainActivity) {
    activity.startLineProfiler { list ->
        activity.showHomeConnectionPicker(list)
    }
}

/** After the wipe, back through the launcher, which fetches the config and the lines again. */
suspend fun clearCacheCoroutine(activity: MainActivity) {
    activity.startActivity(Intent(activity, LandingActivity::class.java))
    activity.finish()
}

/** Hides the status text once the page has loaded. */
suspend fun onProgressChangedCoroutine(activity: MainActivity, progress: Int) {
    if (progress >= 100) {
        activity.binding.statusText.visibility = View.GONE
    }
}
