// Stand-in for the maker's referential library: the contributors (table contributors).
package fr.aquasys.daeau.referentials.contributor

import anorm.SqlParser._
import anorm.JodaParameterMetaData._
import anorm._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

package model {
  case class Contributor(id: Double, name: Option[String], siret: Option[String], norsavo: Option[String])

  case class ContributorLight(id: Option[Int], siret: Option[String], name: Option[String], norsavoCode: Option[String],
                              idJobCreation: Option[Long], author: Option[String], updateDate: Option[DateTime] = None)
}

package domain {
  import model.Contributor

  case class ContributorInput(name: Option[String], siret: Option[String] = None, norsavo: Option[String] = None)

  object ContributorInput {
    def toContributor(id: Int, c: ContributorInput): Contributor = Contributor(id, c.name, c.siret, c.norsavo)
  }
}

package itf {
  import domain.ContributorInput
  import model.{Contributor, ContributorLight}

  class ContributorsDao @Inject()(database: Database) {
    private val parser = (int("id") ~ SqlParser.get[Option[String]]("nom") ~ SqlParser.get[Option[String]]("siret") ~
      SqlParser.get[Option[String]]("norsavo")).map { case id ~ name ~ siret ~ norsavo => Contributor(id, name, siret, norsavo) }
    private val lightParser = parser.map(c => ContributorLight(Some(c.id.toInt), c.siret, c.name, c.norsavo, None, None))

    /** The contributor whose SIRET or Norsavo code is this code. */
    def get(code: String): Option[Contributor] = database.withConnection { implicit c =>
      SQL"SELECT * FROM contributors WHERE siret = $code OR norsavo = $code ORDER BY id LIMIT 1".as(parser.singleOpt)
    }

    def getWithId(id: Int): Option[Contributor] = database.withConnection { implicit c =>
      SQL"SELECT * FROM contributors WHERE id = $id".as(parser.singleOpt)
    }

    def getContributorWithSiret(siret: String): Seq[ContributorLight] = database.withConnection { implicit c =>
      SQL"SELECT * FROM contributors WHERE siret = $siret ORDER BY id".as(lightParser.*)
    }

    def getAllWithNorsavoCode(): Seq[ContributorLight] = database.withConnection { implicit c =>
      SQL"SELECT * FROM contributors WHERE norsavo IS NOT NULL ORDER BY id".as(lightParser.*)
    }

    /** The new contributor's id. */
    def insert(c: ContributorInput, user: Option[String]): Option[Int] =
      Some(create(ContributorLight(None, c.siret, c.name, c.norsavo, None, user, Some(DateTime.now))))

    /** Each contributor with its id: the one with the same SIRET (else Norsavo code), or else a new one. */
    def createContributors(contributors: Seq[ContributorLight], user: Option[String]): Seq[ContributorLight] =
      contributors.map { light =>
        val known = light.siret.orElse(light.norsavoCode).flatMap(get).map(_.id.toInt)
        light.copy(id = known.orElse(Some(create(light.copy(author = light.author.orElse(user))))))
      }

    private def create(l: ContributorLight): Int = database.withConnection { implicit c =>
      SQL"""INSERT INTO contributors (nom, siret, norsavo, jobexecutionid, login, datemaj)
            VALUES (${l.name}, ${l.siret}, ${l.norsavoCode}, ${l.idJobCreation}, ${l.author}, ${l.updateDate}) RETURNING id"""
        .as(scalar[Int].single)
    }
  }
}
