/*
 * Declares the ZenbeRio selection, filter, filter value, site, simple site and site type rows,
 * each with a reads that parses a JSON array of them. The Format each reads wraps is built inline
 * and is not an implicit member, so nothing here reads a single object. Five of the rows keep only
 * id; ZenbeRioSiteType also has parameter.
 */
package zenberio.model.selection

import ai.x.play.json.Jsonx
import play.api.libs.json.Reads

case class ZenbeRioSelection(id: Long)
case class ZenbeRioSelectionFilter(id: Long)
case class ZenbeRioSelectionFilterValue(id: Long)
case class ZenbeRioSelectionSite(id: Long)
case class ZenbeRioSimpleSite(id: Long)
/** A row of gns_sites_types?select=id,parameter. */
case class ZenbeRioSiteType(id: Long, parameter: String)

object ZenbeRioSelection {
  val reads: Reads[Seq[ZenbeRioSelection]] = Reads.seq(Jsonx.formatCaseClass[ZenbeRioSelection])
}

object ZenbeRioSelectionFilter {
  val reads: Reads[Seq[ZenbeRioSelectionFilter]] = Reads.seq(Jsonx.formatCaseClass[ZenbeRioSelectionFilter])
}

object ZenbeRioSelectionFilterValue {
  val reads: Reads[Seq[ZenbeRioSelectionFilterValue]] = Reads.seq(Jsonx.formatCaseClass[ZenbeRioSelectionFilterValue])
}

object ZenbeRioSelectionSite {
  val reads: Reads[Seq[ZenbeRioSelectionSite]] = Reads.seq(Jsonx.formatCaseClass[ZenbeRioSelectionSite])
}

object ZenbeRioSimpleSite {
  val reads: Reads[Seq[ZenbeRioSimpleSite]] = Reads.seq(Jsonx.formatCaseClass[ZenbeRioSimpleSite])
}

object ZenbeRioSiteType {
  val reads: Reads[Seq[ZenbeRioSiteType]] = Reads.seq(Jsonx.formatCaseClass[ZenbeRioSiteType])
}
