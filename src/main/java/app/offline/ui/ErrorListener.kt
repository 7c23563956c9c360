package app.offline.ui

import s0.v0_2
import s0.y0_2

class ErrorListener : y0_2.d_2 {
    override fun d0(error: v0_2) {
        // Errors are only printed as a stack trace and not handled further.
        error.printStackTrace()
    }

}
