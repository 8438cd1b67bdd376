/*
 * Turns an optional ADES XML specimen node into a Specimen tied to the given sample id and the
 * sample's qualitometer. No node gives None, while absent or malformed fields become None or empty
 * values.
 */
package ades.model.siq

import org.joda.time.DateTime
import scala.util.Try
import scala.xml.Node

import util.DateUtil

case class Specimen(id: Double, sampleId: Double, startDate: Option[DateTime], startHour: Option[DateTime], reference: String, comment: Option[String], preservationMethod: Option[String], qualitometerId: Double)

object Specimen {
  def parseAdes(xml: Option[Node], sample: Sample, sampleId: Double): Option[Specimen] = {
    xml match {
      case Some(specimen) => {
        // An absent element yields empty text, which the date parser rejects, so Try turns both
        // missing and malformed dates into None.
        val startDate  = Try(DateUtil.dateFormater.parseDateTime((specimen \ "DateConstitutionEchantillonEau").text)).toOption
        val startHour  = Try(DateUtil.hourFormater.parseDateTime((specimen \ "HeureConstitutionEchantillonEau").text)).toOption
        val reference  = Try((specimen \ "RefEchantillonEauPreleveur").text).toOption.getOrElse("")
        // headOption keeps an absent element (None) apart from a present but empty one (Some("")).
        val comment    =
            (specimen \  "ComEchantillonEau")
                .headOption match {
                    case Some(echantillon) => Some(echantillon.text)
                    case None        => None
                }
        val preservationMethod =
            (specimen \  "MetConsAna" \ "CdMethode")
            .headOption match {
                    case Some(method) => Some(method.text)
                    case None         => None
                }

        // The id is set to 0 here, and the qualitometer comes from the sample, not from the XML.
        Some(Specimen(0, sampleId, startDate, startHour, reference, comment, preservationMethod, sample.qualitometer))
      }
      case None => None
    }
  }
}
