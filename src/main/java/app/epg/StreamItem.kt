package app.epg

import org.json.JSONObject

/** Um item do catálogo (canal, filme ou série); `normalized` é a chave de busca e fica fora do JSON. */
data class StreamItem(
    val kind: String,
    val id: String,
    val name: String,
    val normalized: String,
    val icon: String,
    val categoryId: String,
    val ext: String,
    val num: String,
    val epg: String,
    val archive: Boolean,
    val rating: String,
    val year: Int,
    val added: Long,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("kind", kind)
        put("id", id)
        put("name", name)
        put("icon", icon)
        put("categoryId", categoryId)
        put("ext", ext)
        put("num", num)
        put("epg", epg)
        put("archive", archive)
        put("rating", rating)
        put("year", year)
        put("added", added)
    }
}
