/*
 * Adds an @nickname mention to the input field state and records uid-to-token in atTokenMap.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** 处理 @ 用户插入到输入框，并记录到 atTokenMap。 */
internal class AtMentionInserter(
    private val textFieldValue: MutableState<TextFieldValue>,
    private val atTokenMap: MutableState<Map<String, String>>,
) : (String, String) -> Unit {
    override fun invoke(uid: String, nickname: String) {
        val token = "@" + nickname.trim()
        // 若输入框里已经含有该昵称 token，则不再重复插入。
        if (!textFieldValue.value.text.contains(token)) {
            // Example: "hi  " becomes "hi @Ann " and empty text becomes "@Ann "; the cursor goes
            // to the end.
            val newText = (textFieldValue.value.text.trimEnd() + " $token ").trimStart()
            textFieldValue.value =
                TextFieldValue(newText, TextRange(newText.length))
        }
        // Recorded even when the token was already present; a repeated uid overwrites its earlier
        // entry.
        atTokenMap.value = atTokenMap.value + (uid to token)
    }
}
