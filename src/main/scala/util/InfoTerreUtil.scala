/*
 * Fetches borehole records from a WFS geology service, filtered by department number, INSEE city
 * code or BSS code, and parses each returned feature into an InfoTerreBorehole. Each of the three
 * methods pages through results 1000 features at a time, recursing with a growing accumulator
 * until a page comes back empty. The base URL comes from the BRGM_GEOLOGIE_URL environment
 * variable, falling back to the built-in default.
 */
package util

import fr.aquasys.daeau.referentials.norsavoCode.model.NorsavoCode
import infoTerre.model.InfoTerreBorehole

import scala.annotation.tailrec
import scala.xml.XML

object InfoTerreUtil {
  val BOREHOLE_NATURE = 6
  val WGS84_PROJECTION = 16
  val INSTALLATION_TYPE_BOREHOLE = 0

  /**
   * Tail-recursive paging: each call requests one page starting at index and appends its parsed
   * boreholes to acc. For example, pages of 1000, 1000 and 300 followed by an empty page take four
   * requests (index 0, 1000, 2000, 3000) and return 2300 boreholes.
   */
  @tailrec
  def getInfoTerreBoreholesByDeptment (department: Int, acc: Seq[InfoTerreBorehole], index: Int, norsavoCodes: Seq[NorsavoCode], jobExecutionId: Long): Seq[InfoTerreBorehole] = {
    // The department number is concatenated as-is into an already URL-encoded filter literal.
    val response = XML.load(sys.env.getOrElse("BRGM_GEOLOGIE_URL", "http://geoservices.brgm.fr/geologie") + "?SERVICE=WFS&VERSION=1.1.0&REQUEST=getFeature&TYPENAME=BSS_TOTAL_AVEC_LABEL&maxFeatures=1000&STARTINDEX=" +
      index.toString +
      "&FILTER=%3CFilter%3E%3CPropertyIsLike%20wildCard%3D%22*%22%20singleChar%3D%22.%22%20escape%3D%22!%22%3E%3CPropertyName%3Enum_departement%3C%2FPropertyName%3E%3CLiteral%3E" +
      department.toString +
      "%3C%2FLiteral%3E%3C%2FPropertyIsLike%3E%3C%2FFilter%3E")

    // \\ finds featureMember elements at any depth, and each is parsed from its
    // BSS_TOTAL_AVEC_LABEL child. jobExecutionId.toInt keeps only the low 32 bits of the Long.
    val boreholeList =
      (response \\ "featureMember")
        .map(elem =>  {
          InfoTerreBorehole.parseInfoTerre(elem \ "BSS_TOTAL_AVEC_LABEL", jobExecutionId.toInt, norsavoCodes)}
        )

    // Only an empty page ends the loop, so a short final page still triggers one more request.
    if(boreholeList.nonEmpty) getInfoTerreBoreholesByDeptment(department,acc ++ boreholeList, index+1000, norsavoCodes, jobExecutionId)
    else acc
  }

  /**
   * Same paging scheme as the department search, filtered by the INSEE code string.
   */
  @tailrec
  def getInfoTerreBoreholesByCity (codeInsee: String, acc: Seq[InfoTerreBorehole], index: Int, norsavoCodes: Seq[NorsavoCode], jobExecutionId: Long): Seq[InfoTerreBorehole] = {
    val response = XML.load(sys.env.getOrElse("BRGM_GEOLOGIE_URL", "http://geoservices.brgm.fr/geologie") + "?SERVICE=WFS&VERSION=1.1.0&REQUEST=getFeature&TYPENAME=BSS_TOTAL_AVEC_LABEL&maxFeatures=1000&STARTINDEX=" +
      index.toString + "&FILTER=%3CFilter%3E%3CPropertyIsLike%20wildCard%3D%22*%22%20singleChar%3D%22.%22%20escape%3D%22!%22%3E%3CPropertyName%3Einsee_commune%3C%2FPropertyName%3E%3CLiteral%3E"
      + codeInsee + "%3C%2FLiteral%3E%3C%2FPropertyIsLike%3E%3C%2FFilter%3E")

    val boreholeList =
      (response \\ "featureMember")
        .map(elem =>  {
          InfoTerreBorehole.parseInfoTerre(elem \ "BSS_TOTAL_AVEC_LABEL", jobExecutionId.toInt, norsavoCodes)}
        )

    if(boreholeList.nonEmpty) getInfoTerreBoreholesByCity(codeInsee,acc ++ boreholeList, index+1000, norsavoCodes, jobExecutionId)
    else acc
  }

  /**
   * Same paging scheme, filtered by the BSS code string.
   */
  @tailrec
  def getInfoTerreBoreholesByBSS (codeBss: String, acc: Seq[InfoTerreBorehole], index: Int, norsavoCodes: Seq[NorsavoCode], jobExecutionId: Long): Seq[InfoTerreBorehole] = {
    val response = XML.load(sys.env.getOrElse("BRGM_GEOLOGIE_URL", "http://geoservices.brgm.fr/geologie") + "?SERVICE=WFS&VERSION=1.1.0&REQUEST=getFeature&TYPENAME=BSS_TOTAL_AVEC_LABEL&maxFeatures=1000&STARTINDEX=" +
      index.toString + "&FILTER=%3CFilter%3E%3CPropertyIsLike%20wildCard%3D%22*%22%20singleChar%3D%22.%22%20escape%3D%22!%22%3E%3CPropertyName%3Ebss_id%3C%2FPropertyName%3E%3CLiteral%3E"
      + codeBss + "%3C%2FLiteral%3E%3C%2FPropertyIsLike%3E%3C%2FFilter%3E")

    val boreholeList =
      (response \\ "featureMember")
        .map(elem =>  {
          InfoTerreBorehole.parseInfoTerre(elem \ "BSS_TOTAL_AVEC_LABEL", jobExecutionId.toInt, norsavoCodes)
        }
        )

     // Recursion continues while pages are non-empty, advancing the start index by the page size
     // of 1000.
     if(boreholeList.nonEmpty) getInfoTerreBoreholesByBSS(codeBss,acc ++ boreholeList, index + 1000, norsavoCodes, jobExecutionId)
    else acc
  }
}
