/*
 * Names the four feed tabs; the enum is private, so only this file can use it.
 */
package com.syrilia.chat

private enum class FeedTab { RECOMMEND, FOLLOW, LATEST, HOT }
