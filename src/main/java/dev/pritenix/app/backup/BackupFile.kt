/*
 * Top-level backup document: format version, export timestamp string and entry list.
 */
package dev.pritenix.app.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupFile(
    val version: Int = 2,
    val exportedAt: String,
    val entries: List<BackupEntry>,
)
