/*
 * Reads a pluviometres row into an id and a code: codepluviometre as an Int and identifiant as a
 * non-null string.
 */
package synop.model

import anorm.{RowParser, ~}
import anorm.SqlParser.{int, str}

/** A row of pluviometres (zenleza.model.PluviometerZenleza). */
case class Pluviometer(id: Int, code: String)

object Pluviometer {
  val parser: RowParser[Pluviometer] = (int("codepluviometre") ~ str("identifiant")).map { case id ~ code => Pluviometer(id, code) }
}
