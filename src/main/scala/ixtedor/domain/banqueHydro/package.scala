package ixtedor.domain

import domain.MeasureInput
import play.api.libs.functional.syntax._
import play.api.libs.json.{Reads, __}

package object banqueHydro {
  type BHMeasure = MeasureInput

  object BHMeasure {
    /** A page of measures, data, and the link of the next page relative to AQUA6BO_URL/data/, next. */
    val readBH: Reads[(Seq[BHMeasure], Option[String])] =
      ((__ \ "data").read[Seq[BHMeasure]] and (__ \ "next").readNullable[String]).tupled
  }
}
