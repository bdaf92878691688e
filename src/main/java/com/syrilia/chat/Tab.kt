/*
 * Declares the app's four top-level tabs; each ordinal follows declaration order.
 */
package com.syrilia.chat

enum class Tab { Home, Square, Chat, Me }
