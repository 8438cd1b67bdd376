// Stand-in for the maker's utilities: keeps the first element for each key.
package fr.aquasys.utils

object AlgoUtil {
  def uniqBy[A, B](values: Seq[A], key: A => B): Seq[A] = {
    val seen = scala.collection.mutable.Set[B]()
    values.filter(v => seen.add(key(v)))
  }

  // One type parameter here, so that a call giving both type arguments picks the form above.
  def uniqBy[A](values: Seq[A])(key: A => Any)(implicit curried: DummyImplicit): Seq[A] = uniqBy(values, key)
}
