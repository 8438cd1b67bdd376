package xsd

import play.api.libs.json.{Format, Json}

/**
 * A file to validate: its content in base64, as for the Alnebex import, and the name of its XSD
 * under MODELS_DIRECTORY/XSD.
 */
case class xsdParam(fileContent: String, xsdName: String)

object xsdParam {
  implicit val format: Format[xsdParam] = Json.format[xsdParam]
}
