/*
 * Wraps JPush: registration is always wanted, and the registration ID comes back as an empty
 * string when JPush returns null.
 */
package com.ae.portal.common.jpush

import android.content.Context
import cn.jpush.android.api.JPushInterface

class JPushHelper {

    /** Whether this build registers with JPush. */
    fun isNeedJPush(): Boolean = true

    fun getJPushRegID(context: Context): String {
        return JPushInterface.getRegistrationID(context).orEmpty()
    }
}
