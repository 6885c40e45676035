package app.epg

/** Um programa do guia; início e fim em segundos desde a época. */
class EpgEntry(
    @JvmField val title: String,
    @JvmField val desc: String,
    @JvmField val start: Long,
    @JvmField val stop: Long,
)
