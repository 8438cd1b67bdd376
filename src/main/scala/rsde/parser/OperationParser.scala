/*
 * Turns one XML sample element into an Operation: it parses date, hour and depth, picks or creates
 * the qualitometer point for the sample, and returns Left with a message when no point is
 * obtained.
 */
package rsde.parser

import ades.dao.rpc.StationDao
import ades.model.siq.{Operation, QualitometerPointInput}
import fr.aquasys.daeau.quality.model.QualitometerPoint
import util.DateUtil

import scala.util.Try
import scala.xml.Node

object OperationParser {

  def parse(xml: Node, qualitometer: Double,
            points: Seq[QualitometerPoint],
            contributorId: Option[Double])
           (implicit stationDao: StationDao): Either[String, Operation] = {

    val sampleDate = DateUtil.dateFormater.parseDateTime(xml \ "DatePrel" text)
    // Keeps HeurePrel's first 10 and last 8 characters, joined by a space, before parsing.
    val sampleHour = Some(DateUtil.lorvonorDatehourFormater.parseDateTime((xml \ "HeurePrel").text.take(10) + " " +
            (xml \ "HeurePrel").text.takeRight(8)))
    val depth = Try((xml \ "ProfondeurPrel" text).toDouble).toOption
    // A single point is taken as is; otherwise the first whose start equals the sample date, else
    // one whose start and end depths both equal the depth, which finds none if depth is absent.
    val point = points.size match {
      case 1 => Some(points.head)
      case _ =>  points.find(p => {
       p.start.contains(sampleDate)
      }) match {
        case Some(p) => Some(p)
        case None => points.find(point =>
          point.startDepth.exists(depth.contains) && point.endDepth.exists(depth.contains) )
      }
    }


    val qualitoPoint = point match {
      case Some(_) => point
      case None =>
        stationDao.createQualitometerPoints(
          QualitometerPointInput(qualitometer, startDepth = depth, endDepth = depth,
            start = Some(sampleDate)))
    }

    qualitoPoint match {
      case Some(p) => Right(Operation(0, qualitometer, sampleDate, sampleHour, Some(sampleDate),
        sampleHour, None, Try(xml \ "CommentairesPrel" text).toOption, p.codepoint, contributorId,
        None, Try((xml \ "Support" \ "CdSupport" text).toDouble).toOption, Some((xml \ "CdPrelevement").text)))
      case None => Left(s"Error to get qualitometer point => number of points ${points.size}")
    }
  }
}
