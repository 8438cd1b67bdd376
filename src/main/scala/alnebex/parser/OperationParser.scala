package alnebex.parser

import ades.dao.rpc.StationDao
import ades.model.siq.{Operation, QualitometerPointInput}
import util.DateUtil.dateFormater
import util.DateUtil.lorvonorDatehourFormater

import scala.util.Try
import scala.xml.Node

object OperationParser {

  def parse(xml: Node, qualitometer: Double, points:Seq[fr.aquasys.daeau.quality.model.QualitometerPoint], contributorId: Option[Double])(implicit stationDao: StationDao): Either[String, Operation] = {

    val sampleDate  = dateFormater.parseDateTime((xml \ "DatePrel").text)
    // Keeps the first 10 and last 8 characters of HeurePrel joined by a space, so for a
    // 19-character value only the character at index 10 changes. A parse failure here throws
    // instead of returning Left. A missing or non-numeric CdSupport gives no support.
    val sampleHour = Some(lorvonorDatehourFormater.parseDateTime((xml \ "HeurePrel").text.take(10) + " " + (xml \ "HeurePrel").text.takeRight(8)))
    val depth = Try((xml \ "ProfondeurPrel").text.toDouble).toOption

    // A single point is used whatever its date or depth. Otherwise the point whose start equals
    // the sample date wins, then one whose start and end depths both equal the sample depth.
    val qualitoPoint = points.size match {
      case 1 => Some(points.head)
      case _ => points.find(_.start.contains(sampleDate)).orElse(points.find(p => p.startDepth.exists(depth.contains) && p.endDepth.exists(depth.contains)))
    }

    (qualitoPoint.orElse(stationDao.createQualitometerPoints(new QualitometerPointInput(qualitometer, start = Some(sampleDate), startDepth = depth, endDepth = depth))), points) match {
      // With no match, a point is created through stationDao; Left only results when creation also
      // gives None.
      case (Some(p), _) =>
        Right(Operation(
          id = 0.0,
          qualitometer = qualitometer,
          start = sampleDate,
          hourStart = sampleHour,
          end = Some(sampleDate),
          hourEnd = sampleHour,
          maj = None,
          comment = Try((xml \ "CommentairesPrel").text).toOption,
          point = p.codepoint,
          producer = contributorId,
          sampler = None,
          support = Try(((xml \ "Support" \ "CdSupport").text).toDouble).toOption,
          localization = if((xml \ "LocalExactePrel").nonEmpty) Some((xml \ "LocalExactePrel").text) else Some((xml \ "CdPrelevement").text)
        ))

      // The reported count is of the points passed in.
      case (None, l) => Left(s"Error to get qualitometer point => number of points ${l.size}")
    }
  }
}
