package com.syrilia.chat

// Default content type for list items: none.
object ChatDetailItemNoKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item maps to null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
