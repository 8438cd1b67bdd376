/*
 * Reads and updates rows of the codes_norsavo_referentiel table through Anorm, keyed by the champ
 * column; each method borrows a connection from the injected Database for a single statement, with
 * values bound as SQL parameters by the interpolator.
 */
package norsavo.dao

import java.sql.Connection
import javax.inject.Inject

import anorm._
import play.api.db.Database
import norsavo.model.ReferentialNorsavoCode
import util.DateUtil

class AnormReferentialNorsavoCodeDao @Inject() (implicit db: Database) extends ReferentialNorsavoCodeDao {

  override def getAll(): Seq[ReferentialNorsavoCode] = {
    db.withConnection { implicit c: Connection =>
      SQL"select * from codes_norsavo_referentiel".as(ReferentialNorsavoCode.parser.*)
    }
  }

  override def get(field: String): Option[ReferentialNorsavoCode] = {
    db.withConnection { implicit c: Connection =>
      // singleOpt gives None when no row has this champ and throws if several rows do.
      SQL"select * from codes_norsavo_referentiel where champ=$field".as(ReferentialNorsavoCode.parser.singleOpt)
    }
  }

  /**
   * Returns the affected-row count, so 0 means no row had this field.
   */
  override def update(referentialNorsavoCode: ReferentialNorsavoCode): Int = {
    val updateDate = DateUtil.getDate(referentialNorsavoCode.updateDate)
    db.withConnection { implicit c: Connection =>
      SQL"""update codes_norsavo_referentiel set
                 code=${referentialNorsavoCode.code},
                 referentiel=${referentialNorsavoCode.referentialNumber},
                 datemaj=$updateDate,
                 majsandre=${referentialNorsavoCode.updateNorsavo},
                 usermaj=${referentialNorsavoCode.updateUser}
                  where champ=${referentialNorsavoCode.field}""".executeUpdate()
    }
  }

}
