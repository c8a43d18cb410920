// Stand-in for Paper's org.bukkit.plugin API (no registry here serves it): only the members that Koda Bridge calls.
package org.bukkit.plugin

import java.io.File

interface Plugin {
    val name: String
}

/** A plugin's plugin.yml. */
class PluginDescriptionFile(yaml: Map<String, Any?>) {
    /**
     * A missing key reads "null"; Paper throws.
     */
    val name = yaml["name"].toString()
    val version = yaml["version"].toString()
    val main = yaml["main"].toString()
    val commands = (yaml["commands"] as? Map<*, *>)?.keys?.map { it.toString() } ?: emptyList()
}

interface PluginManager {
    fun loadPlugin(file: File): Plugin?
    fun enablePlugin(plugin: Plugin)
    fun disablePlugin(plugin: Plugin)
}
