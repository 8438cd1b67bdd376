/*
 * Defines a singleton, built by the injector with a Play database and a log helper, that offers an
 * import of quality operations for one station within a job execution.
 */
package quavoTro.anorms

import java.sql.Connection

import fr.aquasys.daeau.job.model.QualityOperation
import fr.aquasys.rabbitmq.util.LogUtil
import quavoTro.model.ImportOptions
import javax.inject.{Inject, Singleton}
import play.api.db.Database

/**
 * One shared instance per injector, with database and logUtil injected implicitly.
 */
@Singleton
class AnormQualityImportDao @Inject() (implicit database: Database, logUtil: LogUtil) {

  /**
   * The connection comes from the caller's implicit scope, so the caller decides the transaction
   * it runs in, and options may be left out, which defaults it to None.
   */
  def importOperations(stationId: String, stationCode: String, jobExecutionId: Long, operations: Seq[QualityOperation], options: Option[ImportOptions] = None)(implicit c: Connection): Int = 0
}
