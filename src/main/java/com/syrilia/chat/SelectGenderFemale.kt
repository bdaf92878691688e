/*
 * Sets the shared gender state to the fixed lowercase string "female" each time it is invoked,
 * overwriting any earlier choice.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class SelectGenderFemale(private val genderState: MutableState<String>) : () -> Unit {
                            override fun invoke() {
                                genderState.value = "female"
                            }
                        }
