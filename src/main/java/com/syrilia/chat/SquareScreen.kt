package com.syrilia.chat

/**
 * Screens inside the square tab. Internal, so the square page and its fragments share it.
 */
internal enum class SquareScreen { FEED, COMPOSE_POST, POST_DETAIL, REPORT_POST }
