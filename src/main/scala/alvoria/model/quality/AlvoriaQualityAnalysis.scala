/*
 * Holds one water-quality analysis record: sample location, producer, sampling start date,
 * parameter and fraction codes, and an optional measured result with its limits; the companion
 * object supplies a Play JSON format so records can be read from and written to JSON.
 */
package alvoria.model.quality

import ai.x.play.json.Jsonx
import play.api.libs.json.Format
import play.api.libs.json._

case class AlvoriaQualityAnalysis(
             longitude: Option[Double],
             latitude: Option[Double],
             code_producteur: String,
             nom_producteur: String,
             date_debut_prelevement: String,
             code_param: Int,
             code_fraction: Int,
             resultat: Option[Double],
             code_remarque_analyse: Option[Int],
             code_lieu_analyse: Option[Int],
             code_methode: Option[Int],
             code_unite: Option[String],
             code_statut_analyse: Option[String],
             code_qualification: Option[String],
             limite_quantification: Option[Double],
             limite_detection: Option[Double]
             )

object AlvoriaQualityAnalysis {
  /**
   * Despite the name, this is a full Format, so it serves implicit JSON reads as well as writes
   * for this class.
   */
  implicit val writes: Format[AlvoriaQualityAnalysis] = Jsonx.formatCaseClass[AlvoriaQualityAnalysis]

}
