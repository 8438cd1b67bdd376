/*
 * Declares specimen insertion; the default AnormSpecimenDao returns the new per-sample specimen
 * number.
 */
package ades.dao.quality

import ades.model.siq.Specimen
import com.google.inject.ImplementedBy

/**
  * Specimen DAO
  */
@ImplementedBy(classOf[AnormSpecimenDao])
trait SpecimenDao {

  def insert(specimen: Specimen): Option[Double]

}
