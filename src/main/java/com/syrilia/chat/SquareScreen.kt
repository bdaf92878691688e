package com.syrilia.chat

/**
 * Screens inside the square tab. The enum is private, so only this file can use it.
 */
private enum class SquareScreen { FEED, COMPOSE_POST, POST_DETAIL, REPORT_POST }
