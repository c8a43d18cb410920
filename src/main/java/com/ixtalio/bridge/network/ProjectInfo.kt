package com.ixtalio.bridge.network

/**
 * 项目信息
 */
data class ProjectInfo(
    val id: String,
    val name: String,
    val version: String,
    val lastBuilt: String?
)
