/*
 * Station persistence interface that Guice binds to AnormSynopStationDao unless another binding is
 * given.
 */
package synop.dao

import com.google.inject.ImplementedBy
import synop.domain.SynopStationInput
import synop.model.Pluviometer

@ImplementedBy(classOf[AnormSynopStationDao])
trait SynopStationDao {
  def getSynopStation(code: String): Option[Pluviometer]

  def updateSynopStation(id: Int,
                         station: SynopStationInput,
                         user: Option[String]): Int

  /**
   * Returns the new station's codepluviometre.
   */
  def createSynopStation(station: SynopStationInput,
                         user: Option[String]): Int
}
