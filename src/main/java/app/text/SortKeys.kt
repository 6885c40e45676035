package app.text

import app.epg.CatalogSearch
import app.epg.StreamItem
import java.text.Normalizer
import java.util.Locale

/** Chaves de busca e de ordenação do catálogo. */
object SortKeys {
    /** NFD, minúsculas, sem acentos e sem nada além de [a-z0-9]. */
    @JvmStatic
    fun normalize(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).lowercase(Locale.ROOT)
            .replace(CatalogSearch.COMBINING_MARKS, "")
            .replace(CatalogSearch.NON_ALPHANUMERIC, "")

    /** Ano da data de lançamento (4 primeiros dígitos, > 1900), senão o "(aaaa)" do fim do nome, senão 0. */
    @JvmStatic
    fun releaseYear(name: String, date: String): Int {
        val fromDate = date.trim().take(4).toIntOrNull()
        if (fromDate != null && fromDate > 1900) return fromDate
        return CatalogSearch.YEAR_IN_PARENS.find(name)?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

    @JvmStatic
    fun score(item: StreamItem): Double = item.rating.toDoubleOrNull() ?: 0.0

    @JvmStatic
    fun keyOf(item: StreamItem): Double = score(item)
}
