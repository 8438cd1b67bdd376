// Stand-in for the maker's quality library: the qualitometer (water-quality station) models.
package fr.aquasys.daeau.quality.model

import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json.Format
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/** 53 fields, built positionally by the ADES and SelsaNor jobs and by name elsewhere. */
case class Qualitometer(id: Double,
                        code: String,
                        name: Option[String],
                        nature: Option[Double],
                        creation: Option[DateTime],
                        close: Option[DateTime],
                        x: Option[Double],
                        y: Option[Double],
                        proj: Option[Double],
                        altitude: Option[Double],
                        comment: Option[String],
                        towns: Option[String],
                        codeBss: Option[String],
                        startDepth: Option[Double],
                        endDepth: Option[Double],
                        recommendDepth: Option[Double],
                        finality: Option[String],
                        waterBodyNature: Option[Double],
                        waterSourceType: Option[String],
                        address: Option[String],
                        fieldMode: Option[Double],
                        stateCode: Option[Double],
                        location: Option[String] = None,
                        watershed: Option[String] = None,
                        typ: Option[String] = None,
                        bassinId: Option[Double] = None,
                        despoCode: Option[String] = None,
                        dateMaj: Option[DateTime] = None,
                        jobExecution: Option[Int] = None,
                        codeSystemeRef: Option[String] = None,
                        stationType: Option[String] = None,
                        field32: Option[String] = None, field33: Option[String] = None, field34: Option[String] = None,
                        field35: Option[String] = None, field36: Option[String] = None, field37: Option[String] = None,
                        field38: Option[String] = None, field39: Option[String] = None, field40: Option[String] = None,
                        field41: Option[String] = None, field42: Option[String] = None, field43: Option[String] = None,
                        field44: Option[String] = None, field45: Option[String] = None, field46: Option[String] = None,
                        user: Option[String] = None,
                        lastUpdate: Option[DateTime] = None,
                        field49: Option[String] = None, field50: Option[String] = None,
                        jobExecutionId: Option[Int] = None,
                        field52: Option[String] = None,
                        cityCode: Option[String] = None) {
  def projection: Option[Double] = proj
  def townCode: Option[String] = towns
}

case class QualitometerCode(id: Double, code: String)

/** A sampling point of a qualitometer; `inseeCode` (the 10th field) is the point's code, also read as `typ`. */
case class QualitometerPoint(qualitometerId: Double,
                             codepoint: Option[Double] = None,
                             startDepth: Option[Double] = None,
                             endDepth: Option[Double] = None,
                             start: Option[DateTime] = None,
                             end: Option[DateTime] = None,
                             comment: Option[String] = None,
                             x: Option[Double] = None,
                             y: Option[Double] = None,
                             inseeCode: Option[String] = None,
                             name: Option[String] = None) {
  def typ: Option[String] = inseeCode
}

case class QualitometerEvent(qualitometerId: Double,
                             id: Int,
                             date: Option[DateTime],
                             field4: Option[String],
                             comment: Option[String],
                             field6: Option[String],
                             field7: Option[String],
                             field8: Option[String],
                             field9: Option[String])

/** An environment measure taken during an operation. */
case class QualitometerPointOperationsEnv(qualitometerId: Double,
                                          field2: Option[Double] = None,
                                          field3: Option[Double] = None,
                                          date: Option[DateTime] = None,
                                          field5: Option[Double] = None,
                                          field6: Option[Double] = None,
                                          field7: Option[Double] = None,
                                          field8: Option[Double] = None,
                                          field9: Option[Double] = None,
                                          norsavoEnvironmentalCode: Option[Double] = None,
                                          norsavoUnitCode: Option[String] = None,
                                          field12: Option[String] = None)

object QualitometerPointOperationsEnv {
  implicit val format: Format[QualitometerPointOperationsEnv] = Jsonx.formatCaseClass[QualitometerPointOperationsEnv]
}
