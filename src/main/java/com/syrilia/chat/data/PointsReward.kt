/*
 * Carries a points change as three integers stored as given, with nothing computed between them.
 */
package com.syrilia.chat.data

data class PointsReward(val old_points: Int, val added_points: Int, val new_points: Int)
