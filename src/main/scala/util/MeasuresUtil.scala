package util

import constant.ImportMode
import fr.aquasys.daeau.job.model.GenericData
import fr.aquasys.daeau.job.model.JobState.{NOTHING_TO_DO, SUCCESS}
import fr.aquasys.utils.JobLogUtil
import quavoTro.anorms.AnormQuavoTroDao.PLUVIOMETRY
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions

object MeasuresUtil {

  /**
   * Imports the measures after the last stored ones in the pluviometry or hydrometry measures of the
   * station, and logs the count. The station is asked for only when there are measures to import.
   */
  def importLastMeasures(category: String, code: String, user: String, jobExecutionId: Long, measures: Seq[GenericData])
                        (stationId: => Option[Int])(implicit quavoTroDao: QuavoTroDao, JobLogUtil: JobLogUtil): Unit =
    if (measures.isEmpty)
      JobLogUtil.log(jobExecutionId, NOTHING_TO_DO, s"No measures found for station $code", code)
    else stationId.foreach { id =>
      val options = Some(ImportOptions(integrationMode = Some(ImportMode.ADD_LAST_DATA)))
      val imported =
        if (category == PLUVIOMETRY) quavoTroDao.importPluviometryGeneric(id.toString, code, user, jobExecutionId, measures, options)
        else quavoTroDao.importIxtedorGeneric(id.toString, code, user, jobExecutionId, measures, options)
      JobLogUtil.log(jobExecutionId, SUCCESS, s"$imported measures integrated.", code)
    }
}
