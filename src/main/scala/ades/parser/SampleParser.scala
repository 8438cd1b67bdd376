/*
 * Maps the children of one Prelevement element onto a Sample; the station, operation and producer
 * ids come from the caller and nothing is looked up here.
 */
package ades.parser

import ades.model.siq.Sample
import util.DateUtil.{dateFormater, hourFormater}

import scala.util.Try
import scala.xml.Node

/** Reads a Prelevement element of ADES into a Sample; Sample.parserAdes adds the producer it resolves. */
object SampleParser {
  /**
   * The day and hour are parsed untrimmed and throw when absent or malformed. An absent text child
   * gives Some(""), not None, while an integer child gives None when absent or not a whole number,
   * as "12.5".
   */
  def parse(xml: Node, qualitometer: Double, operation: Double, producer: Option[Double]): Sample = {
    Sample(
      id = 0,
      qualitometer = qualitometer,
      startDate = dateFormater.parseDateTime((xml \ "DateDebPrelevement").text),
      startHour = hourFormater.parseDateTime((xml \ "HeureDebPrelevement").text),
      comment = Try((xml \ "ComPrelevement").text).toOption,
      producer = producer,
      producerRef = Some((xml \ "RefPrelevementProducteur").text),
      support = Some((xml \ "Support" \ "CdSupport").text),
      operation = operation,
      piezometerLevel =  Try((xml \ "NiveauPiezoAvantPrelevement").text).toOption,
      representativeness = Try((xml \ "RepresentativitePrelevement").text.toInt).toOption,
      operator = Try((xml \ "OperateurPrelevement").text).toOption,
      startDepth = Try((xml \ "SiteMesureQualitometre" \ "DebProfSiteMesureQualitometre").text.toInt).toOption,
      endDepth = Try((xml \ "SiteMesureQualitometre" \ "FinProfSiteMesureQualitometre").text.toInt).toOption
    )
  }
}
