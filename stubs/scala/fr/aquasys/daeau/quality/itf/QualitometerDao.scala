// Stand-in for the maker's quality library: the DAOs of qualitometers, their points, events and
// environment measures (tables qualitometres, station_watermasses, station_contributors,
// qualitometer_points, qualitometer_events, qualitometer_environment_measures).
package fr.aquasys.daeau.quality.itf

import java.sql.Connection

import anorm.SqlParser._
import anorm.JodaParameterMetaData._
import anorm._
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.model._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

class QualitometerDao @Inject()(database: Database) {
  private val parser: RowParser[Qualitometer] = (
    double("codequalitometre") ~ str("codebss") ~ SqlParser.get[Option[String]]("nom") ~ SqlParser.get[Option[Double]]("nature") ~
      SqlParser.get[Option[DateTime]]("datecreation") ~ SqlParser.get[Option[DateTime]]("datefin") ~ SqlParser.get[Option[Double]]("x") ~
      SqlParser.get[Option[Double]]("y") ~ SqlParser.get[Option[Double]]("projection") ~ SqlParser.get[Option[Double]]("altitude") ~
      SqlParser.get[Option[String]]("commentaire") ~ SqlParser.get[Option[String]]("commune") ~ SqlParser.get[Option[String]]("designation") ~
      SqlParser.get[Option[String]]("finalite") ~ SqlParser.get[Option[String]]("typepoint") ~ SqlParser.get[Option[Double]]("bassin") ~
      SqlParser.get[Option[Int]]("jobexecutionid") ~ SqlParser.get[Option[DateTime]]("datemaj")) map {
    case id ~ code ~ name ~ nature ~ creation ~ close ~ x ~ y ~ proj ~ altitude ~ comment ~ towns ~ codeBss ~
      finality ~ typ ~ bassin ~ jobExecutionId ~ lastUpdate =>
      Qualitometer(id, code, name, nature, creation, close, x, y, proj, altitude, comment, towns, codeBss, None, None,
        None, finality, None, None, None, None, None, typ = typ, bassinId = bassin, lastUpdate = lastUpdate,
        jobExecutionId = jobExecutionId)
  }

  def get(code: String): Option[Qualitometer] = database.withConnection { implicit c =>
    SQL"SELECT * FROM qualitometres WHERE codebss = $code LIMIT 1".as(parser.singleOpt)
  }

  /** A station whose code or designation is the one given. */
  def findStation(code: String, designation: String): Option[Qualitometer] = database.withConnection { implicit c =>
    SQL"SELECT * FROM qualitometres WHERE codebss = $code OR designation = $designation LIMIT 1".as(parser.singleOpt)
  }

  def getBSSCode(id: Double): Option[String] = database.withConnection { implicit c =>
    SQL"SELECT codebss FROM qualitometres WHERE codequalitometre = $id".as(scalar[String].singleOpt)
  }

  def getAllCodes: Seq[QualitometerCode] = database.withConnection { implicit c =>
    SQL"SELECT codequalitometre, codebss FROM qualitometres".as((double(1) ~ str(2)).map(flatten).*)
      .map((QualitometerCode.apply _).tupled)
  }

  /** The other (old or new) BSS codes, kept as internal references of the stations' contributors. */
  def getAllOldOrNewBssCodes: Seq[QualitometerCode] = database.withConnection { implicit c =>
    SQL"SELECT station_id, internal_reference FROM station_contributors WHERE internal_reference IS NOT NULL"
      .as((double(1) ~ str(2)).map(flatten).*).map((QualitometerCode.apply _).tupled)
  }

  /** The station that holds this code as a contributor internal reference. */
  def getInternalReferenceByCode(code: String): Option[Qualitometer] = database.withConnection { implicit c =>
    SQL"""SELECT q.* FROM qualitometres q JOIN station_contributors s ON s.station_id = q.codequalitometre
          WHERE s.internal_reference = $code LIMIT 1""".as(parser.singleOpt)
  }

  /** (rows inserted, new id) */
  def insert(q: QualitometerWithLinks): Option[(Int, Double)] = database.withConnection(implicit c => insertWC(q))

  def insertWC(q: QualitometerWithLinks)(implicit c: Connection): Option[(Int, Double)] = {
    val id = SQL"""INSERT INTO qualitometres (codequalitometre, codebss, nom, nature, datecreation, datefin, x, y,
          projection, altitude, commentaire, commune, designation, finalite, typepoint, bassin, jobexecutionid, datemaj)
          VALUES ((SELECT coalesce(max(codequalitometre), 0) + 1 FROM qualitometres), ${q.code}, ${q.name.orElse(q.label)},
          ${q.nature}, ${q.dateOperation}, ${q.closeDate}, ${q.coordX}, ${q.coordY}, ${q.projection}, ${q.altitude},
          ${q.comment}, ${q.inseeCommune}, ${q.codeBss}, ${q.finality}, ${q.activity}, ${q.bassinId},
          ${q.importVersionId}, ${q.lastUpdate.orElse(q.dateMaj)})
          RETURNING codequalitometre""".as(scalar[Double].single)
    setWatermasses(id, q)
    Some((1, id))
  }

  def update(q: QualitometerWithLinks): Int = database.withConnection(implicit c => updateWC(q))

  def updateWC(q: QualitometerWithLinks)(implicit c: Connection): Int = {
    val id = q.id.getOrElse(0d)
    val count = SQL"""UPDATE qualitometres SET codebss = ${q.code}, nom = ${q.name.orElse(q.label)}, nature = ${q.nature},
          datecreation = ${q.dateOperation}, datefin = ${q.closeDate}, x = ${q.coordX}, y = ${q.coordY},
          projection = ${q.projection}, altitude = ${q.altitude}, commentaire = ${q.comment}, commune = ${q.inseeCommune},
          designation = ${q.codeBss}, finalite = ${q.finality}, typepoint = ${q.activity}, bassin = ${q.bassinId},
          jobexecutionid = ${q.importVersionId}, datemaj = ${q.lastUpdate.orElse(q.dateMaj)}
          WHERE codequalitometre = $id""".executeUpdate()
    setWatermasses(id, q)
    count
  }

  private def setWatermasses(id: Double, q: QualitometerWithLinks)(implicit c: Connection): Unit =
    q.watermasses.foreach { links =>
      SQL"DELETE FROM station_watermasses WHERE codequalitometre = $id".executeUpdate()
      links.foreach(l => SQL"""INSERT INTO station_watermasses (codequalitometre, codemassedeau, datedebut, datefin)
            VALUES ($id, ${l.watermassCode}, ${l.startDate}, ${l.endDate})""".executeUpdate())
    }
}

class QualitometerPointDao @Inject()(database: Database) {
  private val parser: RowParser[QualitometerPoint] = (
    double("codequalitometre") ~ SqlParser.get[Option[Double]]("codepoint") ~ SqlParser.get[Option[Double]]("profdebut") ~
      SqlParser.get[Option[Double]]("proffin") ~ SqlParser.get[Option[DateTime]]("datedebut") ~ SqlParser.get[Option[DateTime]]("datefin") ~
      SqlParser.get[Option[String]]("commentaire") ~ SqlParser.get[Option[Double]]("x") ~ SqlParser.get[Option[Double]]("y") ~
      SqlParser.get[Option[String]]("code") ~ SqlParser.get[Option[String]]("nom")) map {
    case id ~ point ~ startDepth ~ endDepth ~ start ~ end ~ comment ~ x ~ y ~ code ~ name =>
      QualitometerPoint(id, point, startDepth, endDepth, start, end, comment, x, y, code, name)
  }

  /** The station's points with this code (all its points when no code is given); None when there are none. */
  def find(qualitometerId: Double, code: Option[String]): Option[Seq[QualitometerPoint]] = database.withConnection { implicit c =>
    val points = code match {
      case Some(value) =>
        SQL"SELECT * FROM qualitometer_points WHERE codequalitometre = $qualitometerId AND code = $value ORDER BY codepoint".as(parser.*)
      case None => SQL"SELECT * FROM qualitometer_points WHERE codequalitometre = $qualitometerId ORDER BY codepoint".as(parser.*)
    }
    if (points.isEmpty) None else Some(points)
  }

  /** The number of the station's point with this code that is valid at the date. */
  def FindByDate(qualitometerId: Double, code: Option[String], date: Option[DateTime]): Option[Double] =
    find(qualitometerId, code).flatMap(_.find(p => date.forall(d => p.start.forall(!_.isAfter(d)) && p.end.forall(_.isAfter(d))))
      .flatMap(_.codepoint))

  /** Inserts the point under the station's next point number and returns it with that number. */
  def insert(point: QualitometerPoint, qualitometerId: Double): Option[QualitometerPoint] =
    database.withConnection(implicit c => Some(insertWC(point, qualitometerId)))

  def insertAll(points: Seq[QualitometerPoint], qualitometerId: Double): Seq[QualitometerPoint] =
    database.withConnection(implicit c => insertAllWC(points, qualitometerId))

  def insertAllWC(points: Seq[QualitometerPoint], qualitometerId: Double)(implicit c: Connection): Seq[QualitometerPoint] =
    points.map(insertWC(_, qualitometerId))

  private def insertWC(p: QualitometerPoint, qualitometerId: Double)(implicit c: Connection): QualitometerPoint = {
    val number = SQL"""INSERT INTO qualitometer_points (codequalitometre, codepoint, profdebut, proffin, datedebut, datefin,
          commentaire, x, y, code, nom) VALUES ($qualitometerId,
          (SELECT coalesce(max(codepoint), 0) + 1 FROM qualitometer_points WHERE codequalitometre = $qualitometerId),
          ${p.startDepth}, ${p.endDepth}, ${p.start}, ${p.end}, ${p.comment}, ${p.x}, ${p.y}, ${p.inseeCode}, ${p.name})
          RETURNING codepoint""".as(scalar[Double].single)
    p.copy(qualitometerId = qualitometerId, codepoint = Some(number))
  }

  def getCountWC(qualitometerId: Double)(implicit c: Connection): Int =
    SQL"SELECT count(*) FROM qualitometer_points WHERE codequalitometre = $qualitometerId".as(scalar[Int].single)

  /** Moves the start of the station's points with this code. */
  def updateDate(qualitometerId: Double, code: Option[String], start: Option[DateTime]): Int = database.withConnection { implicit c =>
    SQL"UPDATE qualitometer_points SET datedebut = $start WHERE codequalitometre = $qualitometerId AND code = $code".executeUpdate()
  }

  def update(qualitometerId: Double, code: Option[String], name: Option[String], x: Option[Double], y: Option[Double],
             projection: Option[Double]): Int = database.withConnection { implicit c =>
    SQL"""UPDATE qualitometer_points SET nom = $name, x = $x, y = $y, projection = $projection
          WHERE codequalitometre = $qualitometerId AND code = $code""".executeUpdate()
  }
}

class QualitometerPointOperationsEnvDao @Inject()(database: Database) {
  def insert(m: QualitometerPointOperationsEnv, typ: Int): Int = database.withConnection { implicit c =>
    SQL"""INSERT INTO qualitometer_environment_measures (codequalitometre, date, codeparametre, codeunite, typ)
          VALUES (${m.qualitometerId}, ${m.date}, ${m.norsavoEnvironmentalCode}, ${m.norsavoUnitCode}, $typ)""".executeUpdate()
  }
}

class QualitometerEventDao @Inject()(database: Database) {
  /** Replaces the station's events. */
  def setQualitometerEventsWC(qualitometerId: Double, events: Seq[QualitometerEvent])(implicit c: Connection): Unit = {
    SQL"DELETE FROM qualitometer_events WHERE codequalitometre = $qualitometerId".executeUpdate()
    events.zipWithIndex.foreach { case (e, i) =>
      SQL"""INSERT INTO qualitometer_events (codequalitometre, numero, date, commentaire)
            VALUES ($qualitometerId, ${i + 1}, ${e.date}, ${e.comment})""".executeUpdate()
    }
  }
}
