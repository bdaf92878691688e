/*
 * Accepts new text only when its length is at most maxLength; longer input is dropped whole.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

class PostTextLimiter(private val maxLength: Int, private val text: MutableState<String>) :
    (String) -> Unit {

    override fun invoke(it: String) {
        if (it.length <= maxLength) {
            text.value = it
        }
    }
}
