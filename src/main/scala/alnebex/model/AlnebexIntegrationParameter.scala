/*
 * Integration input: optional campaign id and stations, required file content, with a derived
 * play-json format.
 */
package alnebex.model

import play.api.libs.json.Format

case class AlnebexIntegrationParameter(campaignId: Option[Double],
                                       stations: Option[Seq[String]],
                                       fileContent: String)

object AlnebexIntegrationParameter {
  import ai.x.play.json.Jsonx
  /**
   * Derived from the field names, so renaming a field changes its JSON key.
   */
  implicit val format: Format[AlnebexIntegrationParameter] = Jsonx.formatCaseClass[AlnebexIntegrationParameter]
}
