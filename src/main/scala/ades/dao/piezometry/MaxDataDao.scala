/*
 * Declares a lookup of piezometry MaxData by BSS code between two dates; Guice defaults to
 * AnormMaxDataDao.
 */
package ades.dao.piezometry

import ades.model.sies.MaxData
import com.google.inject.ImplementedBy
import org.joda.time.DateTime

/**
  * Data DAO interface
  */
@ImplementedBy(classOf[AnormMaxDataDao])
trait MaxDataDao extends MeasureDao {

  def getBetweenDate(bssCode: String, start: DateTime, end: DateTime): Seq[MaxData]

}
