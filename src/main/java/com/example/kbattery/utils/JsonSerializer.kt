package com.example.kbattery.utils

import com.example.kbattery.data.ModuleItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Module list to and from JSON, with the org.json classes that Android ships.
 */
object JsonSerializer {
    fun serialize(modules: List<ModuleItem>): String = JSONArray(modules.map { module ->
        JSONObject()
            .put("id", module.id)
            .put("name", module.name)
            .put("description", module.description)
            .put("author", module.author)
            .put("tags", JSONArray(module.tags))
            .put("enableCommand", module.enableCommand)
            .put("disableCommand", module.disableCommand)
            .put("isEnabled", module.isEnabled)
            .put("size", module.size)
            .put("zipFilePath", module.zipFilePath)
    }).toString()

    fun deserialize(json: String): List<ModuleItem> {
        val array = JSONArray(json)
        return List(array.length()) { i ->
            val o = array.getJSONObject(i)
            val tags = o.optJSONArray("tags") ?: JSONArray()
            ModuleItem(
                id = o.getString("id"),
                name = o.getString("name"),
                description = o.optString("description"),
                author = o.optString("author"),
                tags = List(tags.length()) { tags.getString(it) },
                enableCommand = o.optString("enableCommand"),
                disableCommand = o.optString("disableCommand"),
                isEnabled = o.optBoolean("isEnabled"),
                size = o.optLong("size"),
                zipFilePath = if (o.isNull("zipFilePath")) null else o.getString("zipFilePath")
            )
        }
    }
}
