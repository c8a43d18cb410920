// Stand-in for Paper's org.bukkit API (no registry here serves it): only the members that Koda Bridge calls.
package org.bukkit

import org.bukkit.plugin.PluginManager
import org.bukkit.scheduler.BukkitScheduler

interface Server {
    val pluginManager: PluginManager
    val scheduler: BukkitScheduler
}
