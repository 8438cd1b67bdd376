/*
 * Declares sample insertion returning an optional Double, single-field updates by sample and
 * qualitometer, and majInfoPrincipal per BSS code.
 */
package ades.dao.quality

import ades.model.siq.Sample
import com.google.inject.ImplementedBy

/**
  * Sample DAO
  */
@ImplementedBy(classOf[AnormSampleDao])
trait SampleDao {

  def insert(sample: Sample): Option[Double]

  def update(field: String, value: Any, sample: Double, qualitometre: Double): Unit

  def majInfoPrincipal(codebss: String, numprelev: Double): Unit

}
