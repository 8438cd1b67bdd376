package ades.controller

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * The filter of the ADES jobs: the stations asked, by codes (codesMode) or by departments and
 * network (filtersMode), and how their description and data are imported.
 */
case class AdesFilter(selectStationsMode: String = "codesMode",
                      stationCodes: Option[Seq[String]] = None,
                      departmentCodes: Option[String] = None,
                      network: Option[Int] = None,
                      dontCheckInternalReferences: Option[Boolean] = None,
                      producer: Option[Seq[Int]] = None,
                      descriptionImportMode: Option[String] = None,
                      addCodesToADESNetwork: Option[Boolean] = None,
                      selectedNetwork: Option[Int] = None,
                      syncEvents: Option[Boolean] = None,
                      syncNetworks: Option[Boolean] = None)

object AdesFilter {
  implicit val format: Format[AdesFilter] = Jsonx.formatCaseClassUseDefaults[AdesFilter]
}
