/*
 * Declares the import of one AdesQualitometer with its Bss, user and AdesFilter, returning a
 * Double; Guice defaults to AnormADESQualitometerDao.
 */
package ades.dao.quality

import ades.controller.AdesFilter
import ades.domain.quality.AdesQualitometer
import ades.model.Bss
import com.google.inject.ImplementedBy

/**
  * Qualitometer DAO interface
  */
@ImplementedBy(classOf[AnormADESQualitometerDao])
trait ADESQualitometerDao {

  def importAdesQualitometer(qualito: AdesQualitometer, bss: Bss, user: String, filters: AdesFilter): Double

}
