// Stand-in for the maker's referential library: the water masses (table watermasses).
package fr.aquasys.daeau.referentials.watermass

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import javax.inject.Inject
import play.api.db.Database

package model {
  /** 22 fields, built positionally. */
  case class Watermass(code: String, euCode: Option[String], name: Option[String],
                       field4: Option[String], field5: Option[String], field6: Option[String], field7: Option[String],
                       field8: Option[String], field9: Option[String], field10: Option[String], field11: Option[String],
                       field12: Option[String], field13: Option[String], field14: Option[String], field15: Option[String],
                       field16: Option[String], field17: Option[String], field18: Option[String], field19: Option[String],
                       field20: Option[String], label: Option[String], field22: Option[Int])
}

package object domain {
  type WatermassInput = model.Watermass
  val WatermassInput: model.Watermass.type = model.Watermass
}

package itf {
  import model.Watermass

  class WatermassDao @Inject()(database: Database) {
    def get(code: String): Option[Watermass] = database.withConnection { implicit c =>
      SQL"SELECT code, codeeu, nom FROM watermasses WHERE code = $code".as((str("code") ~ SqlParser.get[Option[String]]("codeeu") ~
        SqlParser.get[Option[String]]("nom")).map { case code ~ eu ~ name =>
        Watermass(code, eu, name, None, None, None, None, None, None, None, None, None, None, None, None, None, None,
          None, None, None, None, None)
      }.singleOpt)
    }

    def create(w: Watermass): Int = database.withConnection(implicit c => createWatermassesWC(Seq(w)))

    /** Inserts the water masses not known yet. */
    def createWatermassesWC(watermasses: Seq[Watermass])(implicit c: Connection): Int = watermasses.map { w =>
      SQL"""INSERT INTO watermasses (code, codeeu, nom) VALUES (${w.code}, ${w.euCode}, ${w.name})
            ON CONFLICT (code) DO NOTHING""".executeUpdate()
    }.sum
  }
}
