/*
 * Turns a quality-import default value that holds contributor ids into one that holds contributor
 * identifiers looked up through the contributors DAO, copying every other field as it is.
 */
package util.qualito

import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.rabbitmq.util.LogUtil
import model.{ImportQualityDefaultValue, ImportQualityDefaultValueFind}

object ContributorUtil {
  /**
   * Makes at most three DAO lookups, one for each contributor id that is set.
   */
  def getDefaultValue(oldDefaultValue : ImportQualityDefaultValue)(
    implicit logUtil : LogUtil, contributorDao : ContributorsDao) : ImportQualityDefaultValueFind = {

    // An unset id skips the DAO call, and an id that getWithId cannot resolve also gives None.
    val sampler = if(oldDefaultValue.sampler.isDefined) contributorDao.getWithId(oldDefaultValue.sampler.get) else None
    val producer = if(oldDefaultValue.producer.isDefined) contributorDao.getWithId(oldDefaultValue.producer.get) else None
    val labo = if(oldDefaultValue.labo.isDefined) contributorDao.getWithId(oldDefaultValue.labo.get) else None

    // Each contributor is identified by its siret, else its norsavo code, else its name
    ImportQualityDefaultValueFind(
      if(sampler.isDefined) {
        // Because name is an Option too, a contributor with no siret, no norsavo and no name gives
        // None here.
        if (sampler.get.siret.isDefined) sampler.get.siret
        else if (sampler.get.norsavo.isDefined) sampler.get.norsavo
        else sampler.get.name
      } else None,
      if(producer.isDefined) {
        if (producer.get.siret.isDefined) producer.get.siret
        else if (producer.get.norsavo.isDefined) producer.get.norsavo
        else producer.get.name
      } else None,
      if(labo.isDefined) {
        // The remaining arguments are positional, so their order must match the fields of
        // ImportQualityDefaultValueFind.
        if (labo.get.siret.isDefined) labo.get.siret
        else if (labo.get.norsavo.isDefined) labo.get.norsavo
        else labo.get.name
      } else None,
      oldDefaultValue.support,
      oldDefaultValue.fraction,
      oldDefaultValue.status,
      oldDefaultValue.qualification,
      oldDefaultValue.codeDeterminateur,
      oldDefaultValue.contactPrev,
      oldDefaultValue.contactDeterminateur,
      oldDefaultValue.method
    )
  }
}
