/*
 * Holds a new token only in the tempToken state, without storing it, and sets needProfile to true.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

/** 保存临时 token 并进入资料填写 */
internal class TempTokenHandler(
    private val tempToken: MutableState<String?>,
    private val needProfile: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(newToken: String) {
        tempToken.value = newToken
        needProfile.value = true
    }
}
