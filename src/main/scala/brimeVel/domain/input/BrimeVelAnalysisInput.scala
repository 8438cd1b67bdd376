/*
 * Describes one analysis record with a required parameter code and thirty-seven optional
 * attributes, and supplies two JSON mappings for it. The implicit Format built by Jsonx handles
 * both reading and writing in the shape Jsonx derives. The separate reads value parses a
 * positional form instead: readsPart1 and readsPart2 read the first 35 slots of a JSON array, and
 * f joins their results into the case class. Dates arrive as epoch milliseconds and become
 * DateTime values, while jobexecutionid, laboratoryRef and numLabo are never filled from the
 * array.
 */
package brimeVel.domain.input

import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.functional.syntax._

/**
 * Only parameterCode must be given; every other field defaults to None, so a record can be built
 * from the code alone and extended with named arguments or copy.
 */
case class BrimeVelAnalysisInput(parameterCode: String,
                                            measureDate:Option[DateTime] = None,
                                            measure:Option[Double] = None,
                                            stationCode:Option[String] = None,
                                            stationName:Option[String] = None,
                                            supportCode:Option[Int] = None,
                                            fractionCode:Option[Int] = None,
                                            methodCode:Option[Int] = None,
                                            extractionMethodCode:Option[Int] = None,
                                            accreditationCode:Option[Int] = None,
                                            parameterName:Option[String] = None,
                                            sampleDate:Option[DateTime] = None,
                                            unitCode:Option[String] = None,
                                            unitSymbol:Option[String] = None,
                                            remarkCode:Option[Int] = None,
                                            insituCode:Option[Int] = None,
                                            difficultyCode:Option[Int] = None,
                                            detectionLimit:Option[Double] = None,
                                            quantificationLimit:Option[Double] = None,
                                            saturationLimit:Option[Double] = None,
                                            agrement:Option[String] = None,
                                            statusCode:Option[Int] = None,
                                            qualificationName:Option[String] = None,
                                            analysisComment:Option[String] = None,
                                            resultComment:Option[String] = None,
                                            networkCode:Option[String] = None,
                                            networkName:Option[String] = None,
                                            producerCode:Option[String] = None,
                                            producerName:Option[String] = None,
                                            samplerCode:Option[String] = None,
                                            samplerName:Option[String] = None,
                                            laboratoryCode:Option[String] = None,
                                            laboratoryName:Option[String] = None,
                                            qualificationCode:Option[Int] = None,
                                            continuity:Option[Boolean] = None,
                                            jobexecutionid:Option[Long] = None,
                                            laboratoryRef:Option[String] = None,
                                            numLabo:Option[String] = None)

/**
  * Factory object for a BrimeVelAnalysisInput.
  */
object BrimeVelAnalysisInput {
  /**
   * Although it is named writes, this is a full Format and the implicit one, so an implicit lookup
   * of either Reads or Writes for this type finds it rather than the array-based reads below;
   * parsing the array form needs reads to be passed explicitly.
   */
  implicit val writes: Format[BrimeVelAnalysisInput] = Jsonx.formatCaseClass[BrimeVelAnalysisInput]

  // Positional reads of a JSON array, split in two because of the 22-element tuple limit
  val readsPart1: Reads[(String, Option[Long], Option[Double], Option[String], Option[String], Option[Int], Option[Int], Option[Int], Option[Int], Option[Int], Option[String], Option[Long], Option[String], Option[String], Option[Int], Option[Int], Option[Int], Option[Double], Option[Double], Option[Double], Option[String], Option[Int])] = (
    (__ \ 0).read[String] and
      (__ \ 1).readNullable[Long] and
      (__ \ 2).readNullable[Double] and
      (__ \ 3).readNullable[String] and
      (__ \ 4).readNullable[String] and
      (__ \ 5).readNullable[Int] and
      (__ \ 6).readNullable[Int] and
      (__ \ 7).readNullable[Int] and
      (__ \ 8).readNullable[Int] and
      (__ \ 9).readNullable[Int] and
      (__ \ 10).readNullable[String] and
      (__ \ 11).readNullable[Long] and
      (__ \ 12).readNullable[String] and
      (__ \ 13).readNullable[String] and
      (__ \ 14).readNullable[Int] and
      (__ \ 15).readNullable[Int] and
      (__ \ 16).readNullable[Int] and
      (__ \ 17).readNullable[Double] and
      (__ \ 18).readNullable[Double] and
      (__ \ 19).readNullable[Double] and
      (__ \ 20).readNullable[String] and
      (__ \ 21).readNullable[Int]).tupled

  /**
   * Reads slots 22 to 34, which fill qualificationName through continuity in case class order. As
   * in readsPart1, a slot that is absent or JSON null gives None, but a slot holding the wrong
   * JSON type, such as a string at slot 34, fails the read. Slots past 34 are never looked at, so
   * longer arrays are accepted and their extra slots ignored.
   */
  val readsPart2: Reads[(Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[Int], Option[Boolean])] = (
  (__ \ 22).readNullable[String] and
      (__ \ 23).readNullable[String] and
      (__ \ 24).readNullable[String] and
      (__ \ 25).readNullable[String] and
      (__ \ 26).readNullable[String] and
      (__ \ 27).readNullable[String] and
      (__ \ 28).readNullable[String] and
      (__ \ 29).readNullable[String] and
      (__ \ 30).readNullable[String] and
      (__ \ 31).readNullable[String] and
      (__ \ 32).readNullable[String] and
      (__ \ 33).readNullable[Int] and
      (__ \ 34).readNullable[Boolean]).tupled

  // Dates arrive as epoch milliseconds
  val f: ((String, Option[Long], Option[Double], Option[String], Option[String], Option[Int], Option[Int], Option[Int], Option[Int], Option[Int], Option[String], Option[Long], Option[String], Option[String], Option[Int], Option[Int], Option[Int], Option[Double], Option[Double], Option[Double], Option[String], Option[Int]), (Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[Int], Option[Boolean])) => BrimeVelAnalysisInput = {
    // Slots 1 and 11 of part one hold epoch milliseconds, and each is turned into a DateTime with
    // new DateTime(_). For example, 0 becomes the epoch instant in the JVM default time zone, and
    // None stays None.
    case (part1, part2) =>

      // Tuple positions are one-based while array slots are zero-based, so part1._n holds slot n-1
      // and part2._n holds slot n+21; for example, part2._12 is slot 33, qualificationCode.
      // jobexecutionid and laboratoryRef are set to None here and numLabo keeps its default, since
      // the array has no slots for them.
      BrimeVelAnalysisInput(
        parameterCode = part1._1,
        measureDate = part1._2.map(new DateTime(_)),
        measure = part1._3,
        stationCode = part1._4,
        stationName = part1._5,
        supportCode = part1._6,
        fractionCode = part1._7,
        methodCode = part1._8,
        extractionMethodCode = part1._9,
        accreditationCode = part1._10,
        parameterName = part1._11,
        sampleDate = part1._12.map(new DateTime(_)),
        unitCode = part1._13,
        unitSymbol = part1._14,
        remarkCode = part1._15,
        insituCode = part1._16,
        difficultyCode = part1._17,
        detectionLimit = part1._18,
        quantificationLimit = part1._19,
        saturationLimit = part1._20,
        agrement = part1._21,
        statusCode = part1._22,
        qualificationName = part2._1,
        analysisComment = part2._2,
        resultComment = part2._3,
        networkCode = part2._4,
        networkName = part2._5,
        producerCode = part2._6,
        producerName = part2._7,
        samplerCode = part2._8,
        samplerName = part2._9,
        laboratoryCode = part2._10,
        laboratoryName = part2._11,
        qualificationCode = part2._12,
        continuity = part2._13,
        jobexecutionid = None,
        laboratoryRef = None
      )

  }

  /**
   * Combining the parts with and runs both over the same array and collects errors from both
   * halves before f is applied, so a bad slot in either half yields a JsError. Slot 0 is the only
   * required slot: a missing or non-string parameter code fails the read, as an empty array does.
   */
  val reads: Reads[BrimeVelAnalysisInput] = (readsPart1 and readsPart2)(f)
}
