/*
 * Wraps one job execution id, with a JSON Format derived by Jsonx.
 */
package dorvaTix

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class DorvaTixFilter(jobExecutionId: Long)

object DorvaTixFilter {
  implicit val jsonReads: Format[DorvaTixFilter] = Jsonx.formatCaseClass[DorvaTixFilter]
}
