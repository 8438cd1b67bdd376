// Stand-in for the maker's referential library: the networks (table reseaux).
package fr.aquasys.daeau.referentials.network

import java.sql.Connection

import anorm.SqlParser.scalar
import anorm._

package model {
  /** 9 fields, built positionally; code is the network's Norsavo code. */
  case class Network(id: Int, name: Option[String], code: Option[String], field4: Option[String], field5: Option[String],
                     field6: Option[String], mnemonic: Option[String], field8: Option[String], field9: Option[String])
}

package dao {
  import model.Network

  class NetworkDao {
    /** Creates the networks whose code is not known yet; the id of each code. */
    def createNetworksWC(networks: Seq[Network], user: Option[String])(implicit c: Connection): Map[String, Int] =
      networks.flatMap(_.code).distinct.map { code =>
        val network = networks.find(_.code.contains(code)).get
        code -> SQL"SELECT codereseau FROM reseaux WHERE codesandre = $code".as(scalar[Int].singleOpt).getOrElse(
          SQL"""INSERT INTO reseaux (codereseau, libelle, mnemonique, codesandre)
                VALUES ((SELECT greatest(max(codereseau), 0) + 1 FROM reseaux), ${network.name}, ${network.mnemonic}, $code)
                RETURNING codereseau""".as(scalar[Int].single))
      }.toMap
  }
}
