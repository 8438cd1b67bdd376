/*
 * Converts one tap-water lab result, read from JSON, into an Analysis row. The companion's Reads
 * takes a wrapper object and yields a licence string, the record and an optional list of field
 * names. toAnalysis first turns the raw rqana text into a numeric result, a remark code and a flag
 * that says whether the value is a quantitation limit. It then maps the other fields, filling gaps
 * with fixed defaults. Values it cannot read go to the job log and get remark "0".
 */
package tap.domain

import ades.model.siq.Analysis
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import _root_.util.JobParametersUtil._

import java.util.Locale
import scala.util.Try

case class TapWaterAnalysis (
  ref: String, code: Option[String], refEchantLabo: Option[String], dateReceptEchant: Option[DateTime],
  cdlab: Option[String], labSiret: Option[String], cdtypeanalyse: Option[String], analysecdorga: Option[String],
  date: Option[DateTime], insituana: String, cdparam: String, cdparamSE: String, rqana: String, rssigne: Option[String],
  rsana: String, cdUnitRefSE: String, cdUnitRef: String, cdfractionanalyse: Option[String], norsavoLab: Option[String],
  representativite: Option[String]) {
  /**
   * The row is always built with id 0, status "2" and qualification "1". Only the result, the
   * remark and the quantitation limit depend on rqana.
   */
  def toAnalysis(prelevementId: Double,
                 qualitometerId: Double,
                 laboId: Option[Double],
                 fractionSupport: Map[String, String],
                 jobExecutionId: Some[Long],
                 qualitoCode: String,
                 defaultProducer: Option[Double]
                )(implicit JobLogUtil: JobLogUtil): Analysis = {
    // (result, remark code, whether the result is also the quantitation limit)
    val parsedResult: (Option[Double], Option[String], Boolean) = rqana.headOption match {
      case Some(aChar) => aChar match {
        case 'A' => {
          if (rqana.equals("ABSENCE") || rqana.equals("Absence")) (None, Some("4"), false)
          else {
            jobLog(jobExecutionId, JobState.ERROR, "Error parsing rqana : " + rqana, qualitoCode, "")
            (None, Some("0"), false)
          }
        }
        case 'I' => (None, Some("5"), false)
        case 'P' => (None, Some("4"), false)
        case 'T' | 't' => (None, Some("7"), false)
        case 'D' | 'N' | 'O' | 'E' | '?' => (None, Some("0"), false)
        // The sign is dropped and the rest trimmed before parsing, so "> 5,2" gives result 5.2
        // with remark "3".
        case '>' => Try(TapWaterAnalysis.format.parse(rqana.substring(1).trim).doubleValue()).toOption match {
          case Some(value) => (Some(value), Some("3"), false)
          case None => {
            jobLog(jobExecutionId, JobState.ERROR, "Error parsing rqana : " + rqana, qualitoCode, "")
            (None, Some("0"), false)
          }
        }
        // For "<0,5" the result is 0.5 with remark "10", and the same 0.5 becomes the quantitation
        // limit. Text that will not parse gives 0.0 with remark "2" and is not logged.
        case '<' => Try(TapWaterAnalysis.format.parse(rqana.substring(1).trim).doubleValue()).toOption match {
          case Some(value) => (Some(value), Some("10"), true)
          case None => (Some(0.0), Some("2"), false)
        }
        case '#' => {
          if(rqana.equals("#VALUE!"))
            (None, Some("0"), false)
          else {
            jobLog(jobExecutionId, JobState.ERROR, "Error parsing rqana : " + rqana, qualitoCode, "")
            (None, Some("0"), false)
          }
        }
        // A plain number such as "12,3" gives 12.3 with remark "1".
        case _ => Try(TapWaterAnalysis.format.parse(rqana).doubleValue()).toOption match {
          case Some(value) => (Some(value), Some("1"), false)
          case None => {
            jobLog(jobExecutionId, JobState.ERROR, "Error parsing rqana : " + rqana, qualitoCode, "")
            (None, Some("0"), false)
          }
        }
      }
      // An empty rqana is logged only as a warning, not an error.
      case None =>  {
        jobLog(jobExecutionId, JobState.WARNING, "Empty rqana", qualitoCode, "")
        (None, Some("0"), false)
      }
    }

    Analysis(
      id = 0,
      qualitometerId = qualitometerId,
      prelevementId = prelevementId,
      producer = defaultProducer,
      labo = laboId,
      analysisDate = date,
      analysisHour = date,
      numlabo = refEchantLabo.map(s => s.substring(0, Math.min(s.length(), 20))),
      referencelabo = code,
      result = parsedResult._1,
      parameter = Some(cdparam),
      unit = Some(cdUnitRef),
      remark = parsedResult._2,
      location = insituana match {
        case "T" => Some("1")
        case "L" => Some("2")
        case _ => None
      },
      support = cdfractionanalyse match {
        case Some(c) => fractionSupport.get(c)
        case None => Some("3")
      },
      status = Some("2"),
      qualification = Some("1"),
      fraction = cdfractionanalyse.orElse(Some("23")),
      jobexecutionid = jobExecutionId,
      quantitationLimit = if(parsedResult._3) parsedResult._1 else None
    )
  }
}

object TapWaterAnalysis {
  implicit val writes: Format[TapWaterAnalysis] = Jsonx.formatCaseClass[TapWaterAnalysis]
  /**
   * Expects an object with "licence" and "data", and optionally "fields".
   */
  implicit val reads: Reads[(String, TapWaterAnalysis, Option[Seq[String]])] =
    ((__ \ "licence").read[String] and
    (__ \ "data").read[TapWaterAnalysis] and
    (__ \ "fields").readNullable[Seq[String]]).tupled

  /**
   * The French locale reads a comma as the decimal separator, so "1,5" parses to 1.5. This is the
   * one parser shared by all calls to toAnalysis.
   */
  val format = java.text.NumberFormat.getInstance(Locale.FRANCE)
}
