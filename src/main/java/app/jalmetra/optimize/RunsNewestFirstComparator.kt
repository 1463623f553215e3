package app.jalmetra.optimize

import java.io.File

/** Orders run folders by name, descending (newest first). */
private class RunsNewestFirstComparator : Comparator<File> {
    /**
     * The swapped arguments give descending order, so names must sort chronologically as plain
     * strings.
     */
    override fun compare(a: File, b: File): Int = b.name.compareTo(a.name)
}
