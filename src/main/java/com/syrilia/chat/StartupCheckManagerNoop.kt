/*
 * An empty callback, for callers that need a () -> Unit that does nothing.
 */
package com.syrilia.chat

private val startupCheckManagerNoop: () -> Unit = {}
