/*
 * Holds one vertical domain, with its key, display name, icon and nested sub-domains, serialized
 * by kotlinx.serialization, and maps known domain keys to Chinese labels.
 */
package com.jalberix.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input with no subDomains field, which then defaults to an empty list.
 */
@Serializable
data class VerticalDomain(
    val key: String,
    val name: String,
    val icon: String,
    val subDomains: List<SubDomain> = emptyList()
) {
    /**
     * Keys are matched exactly and case-sensitively, so "finance" yields "金融" but "Finance"
     * returns "Finance" unchanged.
     */
    companion object {
        // Unknown keys fall back to the key with its first letter capitalised.
        fun chineseName(key: String): String = when (key) {
            "academic" -> "学术"
            "finance" -> "金融"
            "health" -> "健康"
            "social_media" -> "社交媒体"
            "agriculture" -> "农业"
            "security" -> "安全"
            "legal" -> "法律"
            "energy" -> "能源"
            "gaming" -> "游戏"
            "business" -> "商业"
            "travel" -> "旅行"
            "ip" -> "知识产权"
            "resource" -> "资源"
            "environment" -> "环境"
            "code" -> "代码"
            "film" -> "电影"
            else -> key.replaceFirstChar { it.uppercase() }
        }
    }
}
