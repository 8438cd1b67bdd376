package zenberio.model.selection

import play.api.libs.json.{Json, Reads}

/** Rows of the selection service, each a list of JSON objects; the ids are the ones the DAO sends back. */
case class ZenbeRioSelection(id: Long)
case class ZenbeRioSelectionFilter(id: Long)
case class ZenbeRioSelectionFilterValue(id: Long)
case class ZenbeRioSelectionSite(id: Long)
case class ZenbeRioSimpleSite(id: Long)
/** A row of gns_sites_types?select=id,parameter. */
case class ZenbeRioSiteType(id: Long, parameter: String)

object ZenbeRioSelection {
  val reads: Reads[Seq[ZenbeRioSelection]] = Reads.seq(Json.reads[ZenbeRioSelection])
}

object ZenbeRioSelectionFilter {
  val reads: Reads[Seq[ZenbeRioSelectionFilter]] = Reads.seq(Json.reads[ZenbeRioSelectionFilter])
}

object ZenbeRioSelectionFilterValue {
  val reads: Reads[Seq[ZenbeRioSelectionFilterValue]] = Reads.seq(Json.reads[ZenbeRioSelectionFilterValue])
}

object ZenbeRioSelectionSite {
  val reads: Reads[Seq[ZenbeRioSelectionSite]] = Reads.seq(Json.reads[ZenbeRioSelectionSite])
}

object ZenbeRioSimpleSite {
  val reads: Reads[Seq[ZenbeRioSimpleSite]] = Reads.seq(Json.reads[ZenbeRioSimpleSite])
}

object ZenbeRioSiteType {
  val reads: Reads[Seq[ZenbeRioSiteType]] = Reads.seq(Json.reads[ZenbeRioSiteType])
}
