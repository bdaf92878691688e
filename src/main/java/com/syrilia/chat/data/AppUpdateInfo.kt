package com.syrilia.chat.data

// ─────────────────────────────── 应用更新 ───────────────────────────────
data class AppUpdateInfo(
    val has_update: Boolean,
    val version_id: Int = 0,
    val version_code: Int = 0,
    val version_name: String = "",
    val download_url: String = "",
    val update_type: String = "",
    val is_force: Boolean = false,
    val title: String = "",
    val content: List<String> = emptyList(),
    val file_size: String = "",
    val current_version: Int = 0,
)
