/*
 * Contract for creating a station's analysis table; Guice binds it to the Anorm implementation.
 */
package brimeVel.dao.analysis

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormAnalysisDao])
trait AnalysisDao {
  def create(stationId: Int)
}
