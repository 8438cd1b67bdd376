/*
 * Declares the insertion of one FinalitySampling; Guice defaults to AnormFinalitySamplingDao.
 */
package ades.dao.quality

import ades.model.siq.FinalitySampling
import com.google.inject.ImplementedBy

/**
  * Finality sampling DAO interface
  */
@ImplementedBy(classOf[AnormFinalitySamplingDao])
trait FinalitySamplingDao {

  def insert(finalitySampling: FinalitySampling): Unit

}
