// Stand-in for the maker's referential library: the towns (table cities).
package fr.aquasys.daeau.referentials.city

import java.sql.Connection

import anorm._
import javax.inject.Inject
import play.api.db.Database

package model {
  case class City(code: String, name: Option[String])
}

package itf {
  import model.City

  class CityDao @Inject()(database: Database) {
    def createCities(cities: Seq[City]): Int = database.withConnection(implicit c => createCitiesWC(cities))

    /** Inserts the towns not known yet. */
    def createCitiesWC(cities: Seq[City])(implicit c: Connection): Int = cities.map { city =>
      SQL"INSERT INTO cities (code, nom) VALUES (${city.code}, ${city.name}) ON CONFLICT (code) DO NOTHING".executeUpdate()
    }.sum
  }
}
