/*
 * Models a tap water sampling with its analyses, converts it into an Operation and supplies JSON
 * codecs; the envelope reader decodes its "data" member with the case-class format.
 */
package tap.domain

import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.functional.syntax._
import ades.model.siq.Operation

case class TapWaterSampling(
  refprel: String,
  time: DateTime,
  finalite: String,
  representativite: Option[String],
  conclusion: String,
  waterType: String,
  opCode: String,
  opName: String,
  opSiret: Option[String],
  samplerSiret: Option[String],
  dmajplv: Option[DateTime],
  dmodifplv: Option[DateTime],
  dmodifins: Option[DateTime],
  coord_x: Option[Double],
  coord_y: Option[Double],
  results: Seq[TapWaterAnalysis]
) {
  /**
   * Parameter id becomes the qualitometer while the operation id is always 0; time fills both
   * start and hourStart.
   */
  def toOperation(id: Double, support: Option[Double], sampler: Option[Double], optJobExecutionId: Option[Int], defaultProducer: Option[Double], myPoint: Option[Double]): Operation = {
    // None becomes Some(3.0), so support is never empty.
    val supportOrDefault = if(support.isDefined){support}else{Some(3.0)}
    // Likewise, None becomes Some(31.0).
    val myPointOrDefault = if(myPoint.isDefined){myPoint}else{Some(31.0)}
    Operation(id = 0, qualitometer = id, start = time, hourStart = Some(time), comment = Some(conclusion), point = myPointOrDefault, producer = defaultProducer, sampler = sampler, support = supportOrDefault, jobexecutionid = optJobExecutionId)
  }
}

object TapWaterSampling {
  /**
   * A full Format despite the name, used by reads below.
   */
  implicit val writes: Format[TapWaterSampling] = Jsonx.formatCaseClass[TapWaterSampling]

  /**
   * Yields a (licence, data, fields) tuple; missing or null "fields" gives None, while missing
   * "licence" or "data" fails the read.
   */
  implicit val reads = {
      (
        (__ \ "licence").read[String] and
        (__ \ "data").read[TapWaterSampling] and
        (__ \ "fields").readNullable[Seq[String]]).tupled
    }
}
