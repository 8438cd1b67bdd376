package zenleza.dao

import com.google.inject.ImplementedBy
import zenleza.domain.ZenlezaStationInput
import zenleza.model.{HydrometerZenleza, PluviometerZenleza}

/**
 * Guice uses AnormZenlezaStationDao whenever no explicit binding for this trait is configured.
 */
@ImplementedBy(classOf[AnormZenlezaStationDao])
trait ZenlezaStationDao {

  def getZenlezaStation(code: String): Option[PluviometerZenleza]
  def getZenlezaStationHydro(code: String): Option[HydrometerZenleza]

  def updateZenlezaStation(id: Int, station: ZenlezaStationInput, user: Option[String]): Int

  def createZenlezaStation(station: ZenlezaStationInput, user: Option[String]): Int
}
