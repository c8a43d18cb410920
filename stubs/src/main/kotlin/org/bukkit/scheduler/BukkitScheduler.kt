// Stand-in for Paper's org.bukkit.scheduler API (no registry here serves it): only the members that Koda Bridge calls.
package org.bukkit.scheduler

import java.util.function.Consumer
import org.bukkit.plugin.Plugin

interface BukkitTask

interface BukkitScheduler {
    fun runTask(plugin: Plugin, task: Consumer<in BukkitTask>)
    fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long): BukkitTask
    fun runTaskTimerAsynchronously(plugin: Plugin, task: Runnable, delay: Long, period: Long): BukkitTask
}
