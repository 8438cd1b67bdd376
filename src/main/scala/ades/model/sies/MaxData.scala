/*
 * Maps a row of a piezometric measures table into MaxData, a Measure whose fields datec and hourc
 * expose the day and time of day. MaxData.parser reads nine columns by name. datecreation and
 * heure are required, and the seven others may be null and become None.
 */
package ades.model.sies

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A measure as stored in a pz_<code> table, whose day and time of day are datec and hourc. */
class MaxData(val datec: DateTime, val hourc: DateTime, value: Option[Double], continuity: Option[Int],
              productionMode: Option[String], precision: Option[Double], validity: Option[String],
              qualification: Option[String], nature: Option[String])
  extends Measure(datec, hourc, value, continuity, productionMode, precision, validity, qualification, nature)

object MaxData {
  val parser: RowParser[MaxData] = (get[DateTime]("datecreation") ~ get[DateTime]("heure") ~
    get[Option[Double]]("valeur") ~ get[Option[Int]]("continuite") ~ get[Option[String]]("modeobtention") ~
    get[Option[Double]]("precision") ~ get[Option[String]]("validite") ~ get[Option[String]]("qualification") ~
    get[Option[String]]("naturemesure")).map {
    // The columns map in order: datecreation to the day, heure to the time of day, and the rest to
    // the Measure fields.
    case date ~ hour ~ value ~ continuity ~ mode ~ precision ~ validity ~ qualification ~ nature =>
      new MaxData(date, hour, value, continuity, mode, precision, validity, qualification, nature)
  }
}
