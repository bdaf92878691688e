/*
 * Returns null for every item, including null, so all items share one key.
 */
package com.syrilia.chat

internal object NullKeySelector : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
