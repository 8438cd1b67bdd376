/*
 * Turns one sampling XML node into an Operation for a qualitometer, first resolving which point
 * the sample belongs to and creating one through the station DAO when none matches. Dates come
 * from DateUtil formatters, and a Left is returned only when no point could be found or created.
 */
package lorvonor.parser

import ades.dao.rpc.StationDao
import ades.model.siq.{Operation, QualitometerPointInput}
import fr.aquasys.daeau.quality.model.QualitometerPoint
import org.joda.time.DateTime
import util.DateUtil

import scala.util.Try
import scala.xml.Node

/**
  * Parser to get operation input from lorvonor file
  */
object OperationParser {
  def parse (xml : Node, qualitometer : Double, points : Seq[QualitometerPoint], contributorId : Option[Double])(implicit stationDao: StationDao) : Either[String, Operation] = {
    val sampleDate : DateTime = DateUtil.dateFormater.parseDateTime((xml \ "DatePrel").text)
    // Joins the first 10 and last 8 characters of HeurePrel, dropping whatever lies between them.
    val sampleHour : Option[DateTime] = Some(DateUtil.lorvonorDatehourFormater.parseDateTime((xml \ "HeurePrel").text.take(10) + " " + (xml \ "HeurePrel").text.takeRight(8)))

    val depth = Try((xml \ "ProfondeurPrelevement").text.toDouble).toOption

    // an existing point matching the sample date, else the sample depth; otherwise a new point is created
    val qualitoPoint = if (points.size == 1) {
      Some(points.head)
    } else {
      points.find(p => p.start.contains(sampleDate)) match {
        case Some(p) => Some(p)
        case _ =>
          // A depth match needs both start and end depth equal to the sample depth; with no depth
          // nothing matches.
          points.find(p => p.startDepth.exists(e => depth.contains(e)) && p.endDepth.exists(e => depth.contains(e)))
      }
    } match {
      case Some(p) => Some(p)
      case _ =>
        // The new point spans exactly the sample depth and starts at the sample date.
        stationDao.createQualitometerPoints(QualitometerPointInput(qualitometer, startDepth = depth, endDepth = depth, start = Some(sampleDate)))
    }

    qualitoPoint match {
      case Some(p) =>
          // A missing or non-numeric CdSupport gives no support.
          Right(Operation(0, qualitometer, sampleDate, sampleHour, Some(sampleDate), sampleHour, None,
            Try((xml \ "CommentairesPrel").text).toOption, p.codepoint, contributorId, None,
            Try((xml \ "Support" \ "CdSupport").text.toDouble).toOption, Some((xml \ "CdPrelevement").text)))
      case None => Left(s"Error to get qualitometer point => number of points ${points.size}")
    }
  }
}
