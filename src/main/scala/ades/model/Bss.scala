package ades.model

/**
 * A BSS station code as asked (wantedCode), its old and new forms, the id of the station that holds
 * it once known, and the code stored in the database.
 */
case class Bss(wantedCode: String, oldCode: Option[String], newCode: Option[String], id: Option[Double] = None,
               dbCode: Option[String] = None)
