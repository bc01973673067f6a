package com.ae.portal.common.adjust

import android.content.Context
import com.adjust.sdk.Adjust

class AdjustHelper {

    /** The Adjust attribution ID of this install, "" while Adjust has none. */
    fun fetchAdid(context: Context): String {
        return Adjust.getAdid().orEmpty()
    }
}
