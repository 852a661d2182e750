/*
 * Holds a version code, a version name, a download URL and an update log; unlike its siblings, it
 * is not marked serializable.
 */
package com.jalberix.app.data

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val updateLog: String
)
