/*
 * Closes the add menu and shows a short toast with a fixed message. Nothing else happens.
 */
package com.syrilia.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal class ScanUnavailableAction(
    private val context: Context,
    private val showAddMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAddMenu.value = false
        Toast.makeText(context, "扫一扫功能开发中", Toast.LENGTH_SHORT).show()
    }
}
