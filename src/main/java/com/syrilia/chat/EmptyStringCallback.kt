/*
 * A single shared string callback that accepts any value and ignores it.
 */
package com.syrilia.chat

private object EmptyStringCallback : (String) -> Unit {
                    override fun invoke(it: String) {}
                }
