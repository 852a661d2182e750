package com.jalberix.app.data

import kotlinx.serialization.Serializable

/**
 * One parameter that a sub-domain accepts.
 */
@Serializable
data class ParamInfo(
    val name: String,
    val description: String = "",
)
