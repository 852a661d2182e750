/*
 * Serializable search hit where only title and url are required; the other fields default to empty
 * strings.
 */
package com.jalberix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResult(
    val title: String,
    val url: String,
    val snippet: String = "",
    val source: String = "",
    val date: String = "",
)
