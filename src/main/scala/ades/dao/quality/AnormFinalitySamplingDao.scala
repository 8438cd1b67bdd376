/*
 * Stores one link between a sample, a finality code and a qualitometer as a row of
 * prelevements_finalites.
 */
package ades.dao.quality

import javax.inject.Inject

import ades.model.siq.FinalitySampling
import anorm.NamedParameter.string
import play.api.db.Database
import util.database.AbstractDao

class AnormFinalitySamplingDao @Inject()(database: Database) extends FinalitySamplingDao {
  override def insert(finalitySampling: FinalitySampling): Unit = {
    database.withConnection { implicit c =>
      // AbstractDao.insert builds the statement from the table and column names, and each value is
      // bound under its column name. Anorm's string() binds the values as text.
      AbstractDao.insert(
        "prelevements_finalites",
        List("numprelevement", "codefinalite", "codequalitometre")
      )
        .on(
          string("numprelevement" -> finalitySampling.sampleId),
          string("codefinalite" -> finalitySampling.finality),
          string("codequalitometre" -> finalitySampling.qualitometerId)
        ).execute()
    }
  }
}
