package xsd

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * A file to validate: its content in base64, as for the Alnebex import, and the name of its XSD
 * under MODELS_DIRECTORY/XSD.
 */
case class xsdParam(fileContent: String, xsdName: String)

object xsdParam {
  implicit val format: Format[xsdParam] = Jsonx.formatCaseClass[xsdParam]
}
