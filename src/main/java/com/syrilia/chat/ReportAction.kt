/*
 * Handles the report choice by closing the more menu and then showing a short toast in the given
 * context.
 */
package com.syrilia.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

/**
 * @file: 举报菜单动作回调
 * @path: com/syrilia/chat/ReportAction.kt
 */
internal class ReportAction(
    private val ctx: Context,
    private val showMoreMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMoreMenu.value = false
        Toast.makeText(ctx, "举报功能开发中", Toast.LENGTH_SHORT).show()
    }
}
