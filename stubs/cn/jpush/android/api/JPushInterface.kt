// Stand-in for the JPush SDK, a push service that no registry serves here. It holds only the member
// the app calls. The registration ID comes from JPush's servers, which are not reached from here, so
// there is none.
package cn.jpush.android.api

import android.content.Context

object JPushInterface {

    /** The push registration ID of this device, "" until JPush's servers have answered. */
    @JvmStatic
    fun getRegistrationID(context: Context): String = ""
}
