package zenleza

/** Zenleza rain gauges have the shape of the SYNOP ones. */
package object domain {
  type ZenlezaStationInput = synop.domain.SynopStationInput
  val ZenlezaStationInput: synop.domain.SynopStationInput.type = synop.domain.SynopStationInput
}
