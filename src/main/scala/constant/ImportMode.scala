package constant

/**
 * How data are imported. Each data mode contains DATA's text, since callers find it with contains.
 */
object ImportMode {
  val DATA = "data"
  val NOTHING = "dataNothing"
  val REPLACE_HISTO = "dataReplaceHisto"
  val ADD_LAST_DATA = "dataAddLastData"
}
