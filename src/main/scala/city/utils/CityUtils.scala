package city.utils

import city.dao.Aqua6boCityDao
import city.model.A6BO_City
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.city.model.City
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil

object CityUtils {
  /** Reads the town from the data API and stores it in the towns referential when it is not there
   * yet. An unknown town is logged as a warning and gives None. */
  def handleCity(inseeCode: String, logUtil: LogUtil, jobExecutionId: Long, cityDao: CityDao,
                 aqua6boCityDao: Aqua6boCityDao, jobLogUtil: JobLogUtil): Option[A6BO_City] =
    aqua6boCityDao.get(inseeCode) match {
      case Some(city) =>
        cityDao.createCities(Seq(City(city.code, Some(city.name))))
        Some(city)
      case None =>
        logUtil.info(s"City not found : $inseeCode")
        jobLogUtil.log(jobExecutionId, JobState.WARNING, s"City not found : $inseeCode", inseeCode)
        None
    }
}
