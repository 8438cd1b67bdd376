/*
 * Maps a database row to ReferentialNorsavoCode with an Anorm row parser. The champ column is
 * required and read as a string. The code, referentiel, datemaj, majsandre and usermaj columns are
 * nullable and become None when null; the parser's field order matches the constructor's.
 */
package norsavo.model

import anorm.{RowParser, ~}
import anorm.SqlParser.{get, str}
import org.joda.time.DateTime

/** A row of codes_norsavo_referentiel: the code and referential number kept for a field (champ). */
case class ReferentialNorsavoCode(field: String, code: Option[String], referentialNumber: Option[String],
                                  updateDate: Option[DateTime], updateNorsavo: Option[String], updateUser: Option[String])

object ReferentialNorsavoCode {
  val parser: RowParser[ReferentialNorsavoCode] =
    (str("champ") ~ get[Option[String]]("code") ~ get[Option[String]]("referentiel") ~ get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("majsandre") ~ get[Option[String]]("usermaj")).map {
      case field ~ code ~ referential ~ updateDate ~ updateNorsavo ~ updateUser =>
        ReferentialNorsavoCode(field, code, referential, updateDate, updateNorsavo, updateUser)
    }
}
