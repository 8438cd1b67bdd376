/*
 * Mixing this in gives an implicit chronological ordering for Joda DateTime values.
 */
package util

import org.joda.time.{DateTime, DateTimeComparator}

trait SortDateTime {
  implicit val ordering = new Ordering[DateTime] {
    val dtComparer = DateTimeComparator.getInstance()
    // Compares whole instants, so the same moment in different zones counts as equal.
    override def compare(x: DateTime, y: DateTime) = dtComparer.compare(x, y)    
  }
}
