/*
 * Holds station and parameter selection options for a quality data query, with defaults, and
 * converts them to and from JSON.
 */
package alvoria.domain.quality

import constant.IntegrationType
import play.api.libs.json.Format

case class AlvoriaQualityFilter(
    selectStationsMode: String = "codesMode",
    dataIntegration: Option[String] = Some(IntegrationType.DATA_INTEGRATION),
    parameterCodes: Option[String] = None,
    stationCodes: Option[Seq[String]] = None,
    addCodesToADESNetwork: Option[Boolean] = None,
    selectedNetwork: Option[Int] = None,
    departmentCodes: Option[String] = None,
    network: Option[Int] = None
)

object AlvoriaQualityFilter {
  import ai.x.play.json.Jsonx
  /**
   * The format is built from the case class fields, so renaming or adding a field changes the JSON
   * keys that are read and written.
   */
  implicit val format: Format[AlvoriaQualityFilter] = Jsonx.formatCaseClass[AlvoriaQualityFilter]
}
