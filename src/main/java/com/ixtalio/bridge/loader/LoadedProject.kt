package com.ixtalio.bridge.loader

import java.io.File

import org.bukkit.plugin.Plugin

/**
 * Represents a loaded project with its plugin instance and file reference.
 *
 * @property projectId The unique identifier in Koda API
 * @property plugin The actual Bukkit Plugin instance
 * @property jarFile The JAR file this project was loaded from
 */
data class LoadedProject(
    val projectId: String,
    val plugin: Plugin,
    val jarFile: File
)
