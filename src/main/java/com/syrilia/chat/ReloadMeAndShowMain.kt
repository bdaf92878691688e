/*
 * A click-handler object that launches a coroutine to reload the current user through load with
 * the given states, then sets the screen state to Screen.MAIN.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Serves as a plain () -> Unit handler. It returns at once, and the work runs in scope.
 */
internal class ReloadMeAndShowMain(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val api: ApiService,
    private val me: MutableState<MeResp?>,
    private val screen: MutableState<Screen>
) : Function0<Unit> {
    /**
     * Each call launches its own coroutine, so two quick taps start two loads.
     */
    override operator fun invoke() {
        // The screen switches to MAIN only after the load returns. If the load throws, the screen
        // stays as it was.
        scope.launch {
            load(loading, err, api, me)
            screen.value = Screen.MAIN
        }
    }
}
