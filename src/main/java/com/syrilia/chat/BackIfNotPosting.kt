/*
 * Calls the wrapped back callback only when the shared posting flag is false; otherwise does
 * nothing.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

class BackIfNotPosting(
        private val onBack: () -> Unit,
        private val posting: MutableState<Boolean>
    ) : () -> Unit {

        override fun invoke() {
            if (!posting.value) {
                onBack()
            }
        }
    }
