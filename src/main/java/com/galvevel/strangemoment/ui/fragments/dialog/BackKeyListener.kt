/*
 * Swallows the back key by returning true for KEYCODE_BACK; other keys return false and are
 * handled normally.
 */
package com.galvevel.strangemoment.ui.fragments.dialog

import android.content.DialogInterface
import android.view.KeyEvent

internal object BackKeyListener : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }

        return false
    }
}
