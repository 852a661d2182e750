/*
 * Serializable entry pairing a key and description with a parameter list that defaults to empty.
 */
package com.jalberix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SubDomain(
    val key: String,
    val description: String,
    val params: List<ParamInfo> = emptyList(),
)
