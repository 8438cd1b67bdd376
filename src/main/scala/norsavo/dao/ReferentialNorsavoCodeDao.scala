/*
 * Declares lookup and update of referential codes keyed by field; Guice binds it to the Anorm
 * implementation by default.
 */
package norsavo.dao

import com.google.inject.ImplementedBy
import norsavo.model.ReferentialNorsavoCode

/**
  * Dao for Norsavo referential codes
  */
@ImplementedBy(classOf[AnormReferentialNorsavoCodeDao])
trait ReferentialNorsavoCodeDao {

  def getAll(): Seq[ReferentialNorsavoCode]

  def get(field: String): Option[ReferentialNorsavoCode]

  def update(referentialNorsavoCode: ReferentialNorsavoCode): Int

}
