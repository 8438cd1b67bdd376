/*
 * Builds Sample values from three sources: database rows, ADES XML nodes and Operation values. The
 * row parser reads fourteen columns in order. parserAdes first resolves the sampling contributor
 * to a database id, using a caller-owned buffer that it also fills, and then hands the XML to
 * SampleParser. The toSample overloads create not-yet-stored samples with id 0.
 */
package ades.model.siq

import ades.model._
import ades.dao.ContributorDao
import anorm._
import anorm.SqlParser._
import org.joda.time.DateTime
import util.DateUtil._
import scala.util.Try
import scala.collection.mutable.ListBuffer
import scala.xml.Node

case class Sample(id: Double,
                  qualitometer: Double,
                  var startDate: DateTime,
                  var startHour: DateTime,
                  comment: Option[String] = None,
                  producer: Option[Double] = None,
                  producerRef: Option[String] = None,
                  support: Option[String] = None,
                  operation: Double,
                  piezometerLevel: Option[String] = None,
                  representativeness: Option[Int] = None,
                  operator: Option[String] = None,
                  startDepth: Option[Int] = None,
                  endDepth: Option[Int] = None,
                  codemethodefractionprincipal: Option[String] = None,
                  zoneverticale: Option[String] = None)

object Sample {
  /**
   * Only fourteen columns are read, so codemethodefractionprincipal and zoneverticale always stay
   * None here. The pattern in map binds by position, so it must follow the order of the ~ chain.
   */
  val parser: RowParser[Sample] = {
    double("numprelevement") ~
      double("codequalitometre") ~
      get[DateTime]("datedebut") ~
      get[DateTime]("heuredebut") ~
      get[Option[String]]("commentaire") ~
      get[Option[Double]]("codeproducteurprincipal") ~
      get[Option[String]]("referenceproducteurprincipal") ~
      get[Option[String]]("codesupportprincipal") ~
      get[Double]("codeoperation") ~
      get[Option[String]]("niveaupiezoavantprelevement") ~
      get[Option[Int]]("representativite") ~
      get[Option[String]]("operateur") ~
      get[Option[Int]]("profdebut") ~
      get[Option[Int]]("proffin") map {
      case id~qualitometer~startDate~startHour~comment~producer~producerRef~support~operation~piezometerLevel~representativeness~operator~startDepth~endDepth =>
        Sample(id, qualitometer, startDate, startHour, comment, producer, producerRef, support, operation, piezometerLevel, representativeness, operator, startDepth, endDepth)
    }
  }
  /**
   * The buffer must be the same instance across calls for lookups to be reused. Its key is
   * norsavo, else siret, else "0". For example, a contributor with no norsavo and siret "123" is
   * keyed "123". Only the first Intervenant child is used, and head throws if there is none.
   */
  def parserAdes(xml : Node, qualitometer : Double, operation : Double, contributorBuffer : ListBuffer[(Double, String)], jobExecutionId : Long)(implicit contributorDao : ContributorDao) : Sample = {
    val contributor = Contributor.parseAdes((xml \ "Intervenant").head)
    // Reuse an already known contributor id (keyed by norsavo code, else siret) before hitting the database
    val contributorId = contributorBuffer.find(c => c._2.equals(contributor.norsavo.getOrElse(contributor.siret.getOrElse("0")))) match {
      // Ids are stored as Double in the buffer, so toInt turns them back into the Int the match
      // yields.
      case Some(contributor) => contributor._1.toInt
      case None =>
       // On a miss, the id is inserted or looked up and then cached, so a later sample with the
       // same key skips the DAO.
       val id = contributorDao.getOrInsert(contributor, jobExecutionId)
        contributorBuffer += ((id.toDouble, contributor.norsavo.getOrElse(contributor.siret.getOrElse("0"))))
        id
    }
    ades.parser.SampleParser.parse(xml, qualitometer, operation, Some(contributorId.toDouble))
  }
  /**
   * startDate and startHour both take operation.start. A numeric support is truncated, so 3.0
   * becomes "3". producerRef stays None.
   */
  def toSample(operation: Operation, qualitometerId: Double) : Sample = {
      Sample(
      id=0,
      qualitometer = qualitometerId,
      startDate = operation.start,
      startHour = operation.start,
      comment = operation.comment,
      producer = operation.producer,
      support = operation.support match {
        case Some(value) => Some(value.toInt.toString)
        case None => None
      },
      operation = operation.id
    )
  }
  def toSample(operation: Operation, qualitometerId: Double, producerRef : Option[String]) : Sample = {
    Sample(
      id=0,
      qualitometer = qualitometerId,
      startDate = operation.start,
      startHour = operation.start,
      comment = operation.comment,
      producer = operation.producer,
      producerRef = producerRef,
      support = operation.support match {
        case Some(value) => Some(value.toInt.toString)
        // Unlike the two-argument overload, a missing support defaults to "3" instead of None.
        case None => Some("3")
      },
      operation = operation.id
    )
  }
}
