package ades.model

/**
 * A groundwater station code as asked (wantedCode), with its old (code_bss) and new (bss_id) forms,
 * and the id and code of the matching station in the database, once found.
 */
case class Bss(wantedCode: String, oldCode: Option[String], newCode: Option[String], id: Option[Double] = None, dbCode: Option[String] = None)
