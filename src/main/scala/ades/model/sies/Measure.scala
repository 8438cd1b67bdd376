package ades.model.sies

import _root_.util.DateUtil.{dateFormater, hourFormater}
import org.joda.time.DateTime

import scala.util.Try
import scala.xml.Node

/**
 * One piezometric measure: its day, its time of day, the water level and how it was obtained
 * (continuity, production mode, precision, validity, qualification, nature).
 */
case class Measure(date: DateTime,
                   hour: DateTime,
                   value: Option[Double],
                   continuity: Option[Int] = None,
                   productionMode: Option[String] = None,
                   precision: Option[Double] = None,
                   validity: Option[String] = None,
                   qualification: Option[String] = None,
                   nature: Option[String] = None)

object Measure {
  /** Reads a MesurePiezo element of the ADES answer; the day and the time of day are required. */
  def parseAdes(xml: Node): Measure = {
    def text(label: String) = Some((xml \ label).text.trim).filter(_.nonEmpty)
    Measure(
      dateFormater.parseDateTime((xml \ "DateMesurePiezo").text.trim),
      hourFormater.parseDateTime((xml \ "HeureMesurePiezo").text.trim),
      text("NiveauEauMesurePiezo").flatMap(v => Try(v.toDouble).toOption),
      text("CdContinuite").flatMap(v => Try(v.toInt).toOption),
      text("CdModeObtention"),
      text("PrecisionMesurePiezo").flatMap(v => Try(v.toDouble).toOption),
      text("CdStatut"),
      text("CdQualification"),
      text("CdNatureMesure"))
  }
}
