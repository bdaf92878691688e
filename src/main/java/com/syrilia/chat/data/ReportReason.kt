/*
 * Holds one report reason as a type code, label and description.
 */
package com.syrilia.chat.data

data class ReportReason(val type: String, val label: String, val description: String)
