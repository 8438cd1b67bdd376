/*
 * Holds optional file-reading settings, with a JSON Format for parsing them from and writing them
 * to JSON.
 */
package landaRia

import play.api.libs.json._

import ai.x.play.json.Jsonx

/**
 * Every field defaults to None, so callers set only the settings they need.
 */
case class ReadFileParams(
    nbCols: Option[Int] = None,
    dateFormat: Option[String] = None,
    hasHeader: Option[Boolean] = None,
    nbHeaders: Option[Int] = None,
    sheet: Option[String] = None,
    excludedValue: Option[String] = None,
    commaSeparator: Option[Boolean] = None,
    semicolonSeparator: Option[Boolean] = None,
    tabulationSeparator: Option[Boolean] = None,
    spaceSeparator: Option[Boolean] = None,
    customSeparator: Option[String] = None)

object ReadFileParams {
    /**
     * Being implicit in the companion object, this Format is found without an import wherever
     * ReadFileParams is converted to or from JSON.
     */
    implicit val format: Format[ReadFileParams] = Jsonx.formatCaseClass[ReadFileParams]
}
