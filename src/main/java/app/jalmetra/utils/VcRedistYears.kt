package app.jalmetra.utils

/** The wincomponent of each Visual C++ redistributable's year; 2015 to 2022 share one runtime, vcrun2022's. */
object VcRedistYears {
    private val COMPONENTS = mapOf(
        2005 to "vcrun2005",
        2008 to "vcrun2008",
        2010 to "vcrun2010",
        2012 to "vcrun2012",
        2013 to "vcrun2013",
        2015 to "vcrun2022",
        2017 to "vcrun2022",
        2019 to "vcrun2022",
        2022 to "vcrun2022",
    )

    private val YEAR = Regex("(?<!\\d)20\\d\\d(?!\\d)")

    fun component(year: Int): String? = COMPONENTS[year]

    /** The component of the first known year that [text] (a path, a dependency's id or name) names; null when it names none. */
    fun findIn(text: String): String? = YEAR.findAll(text).firstNotNullOfOrNull { component(it.value.toInt()) }
}
