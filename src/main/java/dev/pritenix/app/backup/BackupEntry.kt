package dev.pritenix.app.backup

import kotlinx.serialization.Serializable

/** Serialized form of one entry in a backup. */
@Serializable
data class BackupEntry(
    val date: String,
    val mood: Int? = null,
    val energy: Int? = null,
    val outlook: Int? = null,
    val notes: String,
    val updatedAt: String,
)
