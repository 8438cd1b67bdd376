/*
 * Reads a single Long from a JSON object's jobExecutionId field.
 */
package domain

import play.api.libs.json._

object ModelInput{

  val defaultRead: Reads[Long] = (JsPath \ "jobExecutionId").read[Long]

}
