// Stand-in for the Adjust SDK, an attribution service that no registry serves here. It holds only
// the member the app calls. The attribution ID comes from Adjust's servers, which are not reached
// from here, so there is none.
package com.adjust.sdk

object Adjust {

    /** The attribution ID, null until Adjust's servers have answered. */
    @JvmStatic
    fun getAdid(): String? = null
}
