/*
 * Models one sampling operation at a station as a case class whose fields are all optional except
 * the operation date, and gives it two JSON decodings. The implicit format reads and writes JSON
 * objects by field name. The separate `reads` decodes a positional JSON array of 25 elements. It
 * reads the array as two tuples, of 16 and then 9 elements, and `f` merges them into the case
 * class.
 */
package brimeVel.domain.input

import ai.x.play.json.Jsonx
import fr.aquasys.daeau.quality.model.QualitometerPointOperationsEnv
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, JsPath, Reads}
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * Only `dateOperation` lacks a default, so any other field absent from an input ends up as None.
 */
case class BrimeVelOperationInput(
                                              dateOperation: DateTime,
                                              stationCode: Option[String] = None,
                                              stationName: Option[String] = None,
                                              xCoordinate: Option[Double] = None,
                                              yCoordinate: Option[Double] = None,
                                              xSampleCoordinate: Option[Double] = None,
                                              ySampleCoordinate: Option[Double] = None,
                                              projectionCode: Option[Int] = None,
                                              supportCode: Option[Int] = None,
                                              methodCode: Option[Int] = None,
                                              endDate: Option[DateTime] = None,
                                              verticalAreaProspectedCode: Option[String] = None,
                                              depth: Option[Double] = None,
                                              difficultyCode: Option[Int] = None,
                                              accreditationCode: Option[Int] = None,
                                              agreement: Option[String] = None,
                                              finalityCode: Option[Int] = None,
                                              comment: Option[String] = None,
                                              networkCode: Option[String] = None,
                                              networkName: Option[String] = None,
                                              producerCode: Option[String] = None,
                                              producerName: Option[String] = None,
                                              samplerCode: Option[String] = None,
                                              samplerName: Option[String] = None,
                                              campaignId: Option[Double] = None,
                                              analysis: Option[Seq[BrimeVelAnalysisInput]] = None,
                                              localisation : Option[String] = None,
                                              codePoint : Option[String] = None,
                                              listMesureEnvironnementale: Option[Seq[QualitometerPointOperationsEnv]] = None
                                            )

/**
 * Holds both decoders; callers choose the array form by passing `reads` explicitly, since only
 * `writes` is implicit.
 */
object BrimeVelOperationInput {
  /**
   * Despite its name this is a full Format keyed by field names; being implicit, it is the one
   * found wherever a Reads or Writes of this type is resolved implicitly.
   */
  implicit val writes: Format[BrimeVelOperationInput] = Jsonx.formatCaseClass[BrimeVelOperationInput]

  /**
   * Elements 0 to 15 in order; element 0 is required and must be a number, so a missing or null
   * date fails the whole read, while readNullable turns a missing or null element into None.
   */
  val readsPart1 = (JsPath \ 0).read[Long] and
    (JsPath \ 1).readNullable[String] and
    (JsPath \ 2).readNullable[String] and
    (JsPath \ 3).readNullable[Double] and
    (JsPath \ 4).readNullable[Double] and
    (JsPath \ 5).readNullable[Double] and
    (JsPath \ 6).readNullable[Double] and
    (JsPath \ 7).readNullable[Int] and
    (JsPath \ 8).readNullable[Int] and
    (JsPath \ 9).readNullable[Int] and
    (JsPath \ 10).readNullable[Long] and
    (JsPath \ 11).readNullable[String] and
    (JsPath \ 12).readNullable[Double] and
    (JsPath \ 13).readNullable[Int] and
    (JsPath \ 14).readNullable[Int] and
    (JsPath \ 15).readNullable[String] tupled

  /**
   * Elements 16 to 24; element 24 is decoded only with `BrimeVelAnalysisInput.reads`, so each
   * analysis must match that decoder.
   */
  val readsPart2 = (JsPath \ 16).readNullable[Int] and
    (JsPath \ 17).readNullable[String] and
    (JsPath \ 18).readNullable[String] and
    (JsPath \ 19).readNullable[String] and
    (JsPath \ 20).readNullable[String] and
    (JsPath \ 21).readNullable[String] and
    (JsPath \ 22).readNullable[String] and
    (JsPath \ 23).readNullable[String] and
    (JsPath \ 24).readNullable[Seq[BrimeVelAnalysisInput]](Reads.seq(BrimeVelAnalysisInput.reads)) tupled

  // Dates arrive as epoch millis; the campaign id is not part of the positional input
  val f: ((Long, Option[String], Option[String], Option[Double], Option[Double], Option[Double], Option[Double], Option[Int], Option[Int], Option[Int], Option[Long], Option[String], Option[Double], Option[Int], Option[Int], Option[String]), (Option[Int], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[Seq[BrimeVelAnalysisInput]])) => BrimeVelOperationInput = {
    // Destructures the two tuples in the same order as the array indices, so reordering either
    // builder silently shifts values between fields of the same type.
    case (
      (
        dateOperation, stationCode, stationName,
        xCoordinate, yCoordinate, xSampleCoordinate,
        ySampleCoordinate, projectionCode, supportCode,
        methodCode, endDate, verticalAreaProspectedCode,
        depth, difficultyCode, accreditationCode, agreement
        ),
      (
        finalityCode, comment, networkCode,
        networkName, producerCode, producerName,
        samplerCode, samplerName, analysis
        )
      ) =>
      // Arguments are positional: the None after samplerName fills `campaignId`, and localisation,
      // codePoint and listMesureEnvironnementale keep their None defaults; an epoch value of 0
      // becomes the instant 1970-01-01T00:00Z in the default time zone.
      BrimeVelOperationInput(
        new DateTime(dateOperation), stationCode, stationName,
        xCoordinate, yCoordinate, xSampleCoordinate,
        ySampleCoordinate, projectionCode, supportCode,
        methodCode, endDate.map(new DateTime(_)), verticalAreaProspectedCode,
        depth, difficultyCode, accreditationCode, agreement,
        finalityCode, comment, networkCode,
        networkName, producerCode, producerName,
        samplerCode, samplerName, None, analysis
      )
  }

  /**
   * Combining the two tupled readers gives a pair of tuples, which `f` maps into the case class; a
   * failure in either part fails the result.
   */
  val reads: Reads[BrimeVelOperationInput] = (
    readsPart1 and
      readsPart2
    ) (f)
}
