/*
 * Declares operation storage: insert with an optional job execution id, single-field update by id,
 * and the latest operation for a BSS code. It also purges by code and qualitometer, optionally
 * from or between dates, and looks up by id.
 */
package ades.dao.quality

import ades.model.siq.Operation
import com.google.inject.ImplementedBy
import org.joda.time.DateTime

/**
  * Operation DAO Interface
  */
@ImplementedBy(classOf[AnormOperationDao])
trait OperationDao {

  def insert(operation: Operation, jobExecutionId: Option[Long]): Option[Double]

  def update(field: String, value: Any, id: Double): Unit

  def getLastOperation(bssCode: String): Option[Operation]

  def purgeAll(code: String, qualitometerId: Double): Unit

  def purgeData(code: String, qualitometerId: Double, beginDate: DateTime): Unit

  /**
   * This overload also bounds the purge by an end date.
   */
  def purgeData(code: String, qualitometerId: Double, beginDate: DateTime, endDate: DateTime): Unit

  def majInfoPrincipal(codebss: String, numprelev: Double): (Int, Int)

  def getLastDate(id: Double): Option[DateTime]

  def getAllFor(id: Double): Seq[Operation]

}
