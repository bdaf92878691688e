package com.syrilia.chat

/**
 * Sub-tabs of the square screen. Private, so only this file can see them.
 */
private enum class SquareTab { SQUARE, MARKET }
