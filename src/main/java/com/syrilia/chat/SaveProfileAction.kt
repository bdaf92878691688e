/*
 * Saves the edited profile by putting the five field states into one map, sending it to the API
 * and reporting the outcome through the shared message state. A loading flag is held for the
 * duration. It must run inside a coroutine because both the request and the pause after success
 * suspend.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService
import kotlinx.coroutines.delay

internal class SaveProfileAction(
            private val loadingState: MutableState<Boolean>,
            private val msgState: MutableState<String?>,
            private val api: ApiService,
            private val onSaved: () -> Unit,
            private val onBack: () -> Unit,
            private val usernameState: MutableState<String>,
            private val bioState: MutableState<String>,
            private val genderState: MutableState<String>,
            private val birthdayState: MutableState<String>,
            private val locationState: MutableState<String>,
        ) {
            suspend operator fun invoke() {
                loadingState.value = true
                // Clears any earlier message so that only this attempt's result is shown.
                msgState.value = null
                try {
                    val data = mapOf(
                        "username" to usernameState.value,
                        "bio" to bioState.value,
                        "gender" to genderState.value,
                        "birthday" to birthdayState.value,
                        "location" to locationState.value
                    )
                    val r = api.updateProfile(data)
                    // A non-zero code counts as a rejected update: the response's msg is shown,
                    // and neither callback runs.
                    if (r.code != 0) {
                        msgState.value = r.msg
                    } else {
                        msgState.value = "保存成功"
                        // The success text stays visible for 500 ms before onSaved and then onBack
                        // run, in that order.
                        delay(500)
                        onSaved()
                        onBack()
                    }
                } catch (e: Throwable) {
                    msgState.value = "保存失败：" + e.message
                }
                // Both the success path and the failure paths fall through to here, so the loading
                // flag is always reset.
                loadingState.value = false
            }
        }
