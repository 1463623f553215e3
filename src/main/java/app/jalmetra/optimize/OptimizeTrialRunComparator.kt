package app.jalmetra.optimize

import java.io.File
import java.util.Comparator

/** Orders files by name, descending. */
class OptimizeTrialRunComparator : Comparator<File> {
  /**
   * Arguments are swapped for descending order; names compare as strings, so "9" precedes "10".
   */
  override fun compare(a: File, b: File): Int = compareValues(b.name, a.name)
}
