/*
 * Declares analysis storage keyed by a code. It covers batch insert returning a Seq[Double],
 * removal, and a lookup of one analysis id by BSS code, sample number, parameter and optional
 * qualifiers. It also covers an update by id that records a job execution id.
 */
package ades.dao.quality

import ades.model.siq.Analysis
import com.google.inject.ImplementedBy
import org.joda.time.DateTime

/**
  * Analysis DAO interface
  */
@ImplementedBy(classOf[AnormAnalysisDao])
trait AnalysisDao {

  def insert(code: String, analysisSeq: Seq[Analysis]) : Seq[Double]

  /**
   * Protected, so only implementing classes can call it, not users of the trait.
   */
  protected def createTableIfNotPresent(code: String): Unit

  def remove(code: String, analysisSeq: Seq[Analysis]): Unit

  def find(codeBss: String, numPrelevement: Int, codeParametre: String, codeUnite: Option[String], fraction: Option[String], lieu: Option[String], analyseDate: Option[DateTime], support: Option[String]): Option[Double]

  def updateAnalysis(codeBss: String, numPrelevement: Int, codeParametre: String, idAnalysis: Double, jobexecutionid: Long): Int
}
