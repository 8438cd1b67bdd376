package ades.dao

import ades.model.Contributor
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model.ContributorLight
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime

/**
  * Contributor Dao
  */
@Singleton
class ContributorDao @Inject()(implicit logUtil: LogUtil, ContributorsDao: ContributorsDao) extends Producer {

  /**
    * Get or insert a contributor
    * @param contributor Contributor to get or insert
    * @param jobExecutionId Job execution id
    * @return Database ID of the contributor
    */
  def getOrInsert(contributor: Contributor, jobExecutionId: Long): Int = {
    // The record is stamped with the job execution id and the current time.
    val c = ContributorLight(
      Some(contributor.id), contributor.siret, Some(contributor.name), contributor.norsavo, Some(jobExecutionId),
      None, Some(new DateTime())
    )

    // Only the first returned contributor's id is used, since one is passed in; this throws if
    // createContributors returns no row or a row without an id.
    ContributorsDao.createContributors(Seq(c), None).head.id.get
  }
}
