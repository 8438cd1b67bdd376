// Stand-in for the maker's referential library: the Norsavo codes of each field (table norsavo_codes).
package fr.aquasys.daeau.referentials.norsavoCode

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import javax.inject.Inject
import play.api.db.Database

package model {
  case class NorsavoCode(field: String, code: Int, name: String)

  /** A code found by its national reference. Its one caller (RSDE) reads `code` as an Option[Int], whereas NorsavoCode is
    * built with a plain Int (ADES), hence a class of its own. */
  case class NorsavoCodeReference(field: String, code: Option[Int], reference: String)
}

package constants {
  object NorsavoConstants {
    val PROJECTION = "PROJECTION"
    val USAGES_GENERAL = "USAGES_GENERAL"
  }
}

package dao {
  import model.{NorsavoCode, NorsavoCodeReference}

  class NorsavoCodeDao @Inject()(database: Database) {
    def getAll: Seq[NorsavoCode] = database.withConnection { implicit c =>
      SQL"SELECT field, code, name FROM norsavo_codes".as((str(1) ~ int(2) ~ str(3)).map {
        case f ~ code ~ name => NorsavoCode(f, code, name)
      }.*)
    }

    /** The code whose national reference is this one, in the first field that has it. */
    def findByCodeReferencial(reference: String): Option[NorsavoCodeReference] = database.withConnection { implicit c =>
      SQL"SELECT field, code FROM norsavo_codes WHERE reference = $reference ORDER BY field LIMIT 1".as((str(1) ~ int(2)).map {
        case f ~ code => NorsavoCodeReference(f, Some(code), reference)
      }.singleOpt)
    }

    /** Inserts the code when the field does not have it yet. */
    def createNorsavoCodeWC(n: NorsavoCode)(implicit c: Connection): Int =
      SQL"""INSERT INTO norsavo_codes (field, code, name) VALUES (${n.field}, ${n.code}, ${n.name})
            ON CONFLICT (field, code) DO NOTHING""".executeUpdate()
  }
}
