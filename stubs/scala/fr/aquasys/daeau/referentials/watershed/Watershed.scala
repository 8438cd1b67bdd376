// Stand-in for the maker's referential library: the watersheds (table watersheds).
package fr.aquasys.daeau.referentials.watershed

import anorm.SqlParser._
import anorm._
import javax.inject.Inject
import play.api.db.Database

package model {
  case class Watershed(id: Double, code: Option[String], name: Option[String])
}

package itf {
  import model.Watershed

  class WatershedDao @Inject()(database: Database) {
    def getbyCode(code: String): Option[Watershed] = database.withConnection { implicit c =>
      SQL"SELECT id, code, nom FROM watersheds WHERE code = $code LIMIT 1".as((int("id") ~ SqlParser.get[Option[String]]("code") ~
        SqlParser.get[Option[String]]("nom")).map { case id ~ code ~ name => Watershed(id, code, name) }.singleOpt)
    }

    /** The new watershed's id. */
    def create(w: Watershed): Option[Int] = database.withConnection { implicit c =>
      SQL"INSERT INTO watersheds (code, nom) VALUES (${w.code}, ${w.name}) RETURNING id".as(scalar[Int].singleOpt)
    }
  }
}
