/*
 * JSON models of the paged answers of the groundwater-level API. Each result holds an optional
 * next-page link and one page of measures. The validated series carries the level, how it was
 * obtained, its status, its qualification and its producer. The real-time series carries only a
 * time and an NGF level. The Joda imports supply the DateTime formats that the Jsonx formats need.
 */
package alvoria.model.piezo

import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json.Format
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * The pages of niveaux_nappes/chroniques and chroniques_tr. Parameter names are the JSON keys;
 * timestamp_mesure is in epoch milliseconds.
 */
case class AlvoriaPiezoMeasure(timestamp_mesure: DateTime,
                               niveau_nappe_eau: Double,
                               mode_obtention: String,
                               statut: String,
                               qualification: String,
                               code_continuite: Option[String],
                               code_producteur: Option[String],
                               nom_producteur: Option[String])

object AlvoriaPiezoMeasure {
  /**
   * niveau_nappe_eau, mode_obtention, statut and qualification are required, so a measure missing
   * any of them fails the read of its whole page.
   */
  implicit val format: Format[AlvoriaPiezoMeasure] = Jsonx.formatCaseClass[AlvoriaPiezoMeasure]
}

case class AlvoriaPiezoResult(next: Option[String], data: Seq[AlvoriaPiezoMeasure])

object AlvoriaPiezoResult {
  implicit val format: Format[AlvoriaPiezoResult] = Jsonx.formatCaseClass[AlvoriaPiezoResult]
}

case class AlvoriaTrPiezoMeasure(timestamp_mesure: DateTime, niveau_eau_ngf: Double)

object AlvoriaTrPiezoMeasure {
  implicit val format: Format[AlvoriaTrPiezoMeasure] = Jsonx.formatCaseClass[AlvoriaTrPiezoMeasure]
}

case class AlvoriaTrPiezoResult(next: Option[String], data: Seq[AlvoriaTrPiezoMeasure])

object AlvoriaTrPiezoResult {
  implicit val format: Format[AlvoriaTrPiezoResult] = Jsonx.formatCaseClass[AlvoriaTrPiezoResult]
}
