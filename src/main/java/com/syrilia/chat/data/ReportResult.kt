/*
 * Holds a single report_id string as an immutable data class value.
 */
package com.syrilia.chat.data

data class ReportResult(val report_id: String)
