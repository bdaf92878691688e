/*
 * A shared action that does nothing when invoked.
 */
package com.syrilia.chat

internal val GroupChatDetailEmptyAction: () -> Unit = {}
