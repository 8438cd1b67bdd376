/*
 * Wraps a count, an optional next string and a sequence of quality analyses, with a JSON format.
 */
package alvoria.model.quality

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class AlvoriaQualityResult(count: Int, next: Option[String], data: Seq[AlvoriaQualityAnalysis])

object AlvoriaQualityResult {
  /**
   * Derivation needs an implicit Format for AlvoriaQualityAnalysis in scope.
   */
  implicit val format: Format[AlvoriaQualityResult] = Jsonx.formatCaseClass[AlvoriaQualityResult]
}
