package infoTerre

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/** The boreholes to import: those of departments, of towns (INSEE codes) or with given BSS ids. */
case class InfoTerreFilter(departments: Option[Seq[Int]] = None, cities: Option[Seq[String]] = None, bssCodes: Option[Seq[String]] = None)

object InfoTerreFilter {
  implicit val format: Format[InfoTerreFilter] = Jsonx.formatCaseClass[InfoTerreFilter]
}
