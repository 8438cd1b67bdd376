package zenleza

import anorm.{RowParser, ~}
import anorm.SqlParser.{int, str}

package object model {
  /** Zenleza rain gauges are rows of pluviometres, as the SYNOP ones. */
  type PluviometerZenleza = synop.model.Pluviometer
  val PluviometerZenleza: synop.model.Pluviometer.type = synop.model.Pluviometer

  /** A row of stations_hydro. */
  case class HydrometerZenleza(id: Int, code: String)

  object HydrometerZenleza {
    val parser: RowParser[HydrometerZenleza] = (int("codestation") ~ str("codehydro")).map { case id ~ code => HydrometerZenleza(id, code) }
  }
}
