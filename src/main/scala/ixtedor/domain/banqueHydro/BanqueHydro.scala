/*
 * Declares three code-only records (station, threshold and event), each with a Jsonx-generated
 * JSON Format that reads an object holding a single code string.
 */
package ixtedor.domain.banqueHydro

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class BHStation(code: String)

case class BHThreshold(code: String)

case class BHEvent(code: String)

object BHStation {
  implicit val format: Format[BHStation] = Jsonx.formatCaseClass[BHStation]
}

object BHThreshold {
  implicit val format: Format[BHThreshold] = Jsonx.formatCaseClass[BHThreshold]
}

object BHEvent {
  implicit val format: Format[BHEvent] = Jsonx.formatCaseClass[BHEvent]
}
