/*
 * Wraps a list of ReportReason values in one immutable data class.
 */
package com.syrilia.chat.data

data class ReportReasonsResp(val reasons: List<ReportReason>)
