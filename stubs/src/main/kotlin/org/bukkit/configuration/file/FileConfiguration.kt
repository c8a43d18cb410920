// Stand-in for Paper's FileConfiguration (no registry here serves it): a flat YAML file, read and written with SnakeYAML.
package org.bukkit.configuration.file

import java.io.File
import org.yaml.snakeyaml.Yaml

open class FileConfiguration {
    private val values = LinkedHashMap<String, Any?>()

    /**
     * Flat keys: Paper nests dotted paths, this stub doesn't.
     */
    fun getString(path: String) = values[path]?.toString()

    fun getStringList(path: String) = (values[path] as? List<*>)?.map { it.toString() } ?: emptyList()

    fun getBoolean(path: String, def: Boolean) = values[path] as? Boolean ?: def

    fun getLong(path: String, def: Long) = (values[path] as? Number)?.toLong() ?: def

    fun set(path: String, value: Any?) {
        values[path] = value
    }

    fun load(file: File) {
        values.putAll(Yaml().load<Map<String, Any?>>(file.readText()) ?: emptyMap())
    }

    fun save(file: File) = file.writeText(Yaml().dumpAsMap(values))
}
