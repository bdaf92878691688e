package com.syrilia.chat

/**
 * Sub-tabs of the square screen. Internal, shared by the square page and its tab row.
 */
internal enum class SquareTab { SQUARE, MARKET }
