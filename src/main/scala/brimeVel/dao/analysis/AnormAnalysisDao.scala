/*
 * Creates a per-station table of analysis results in the injected database, named by suffixing the
 * station id. The IF NOT EXISTS clause makes the statement idempotent, so calling create again for
 * the same station leaves an existing table and its rows untouched.
 */
package brimeVel.dao.analysis

import anorm._
import javax.inject.Inject
import play.api.db.Database

class AnormAnalysisDao @Inject() (implicit database: Database) extends AnalysisDao {

  /**
   * Runs inside withConnection, which opens a connection for the block and releases it afterwards;
   * the Boolean returned by execute is discarded.
   */
  override def create(stationId: Int): Unit = {
    database.withConnection { implicit c =>
      // The #$ splice inserts the id as raw SQL text rather than as a bind parameter, because a
      // table name cannot be bound; station 42 yields table analyses_42. Because stationId is an
      // Int, the spliced text is always a number.
      SQL"""
                CREATE TABLE IF NOT EXISTS analyses_#$stationId (
                    numanalyse real,
                    numprelevement real,
                    codequalitometre real,
                    dateanalyse timestamp without time zone,
                    heureanalyse timestamp without time zone,
                    codeproducteur real,
                    referenceproducteur character varying(100),
                    codelabo real,
                    numlabo character varying(20),
                    referencelabo character varying(100),
                    accreditation character varying(1),
                    resultat real,
                    codeparametre character varying(5),
                    codeunite character varying(5),
                    coderemarque character varying(2),
                    codelieu character varying(1),
                    codedifficulte character varying(1),
                    codequalification character varying(1),
                    codemethode character varying(5),
                    codefraction character varying(5),
                    codemethodefraction character varying(5),
                    codesupport character varying(5),
                    statutmesure character varying(1),
                    commentaireanalyse text,
                    commentaireresultat text,
                    numechantillon integer,
                    incertitudeanalytique real,
                    codesolvant character varying(5),
                    methodeextraction character varying(5),
                    rendementextraction real,volumefiltre real,
                    coderesponsable integer,  resultatref real,
                    limitequantification real,
                    limitedetection real,
                    seuilsaturation real,
                    numoperation character varying(5),
                    numdossier character varying(5),
                    profdebut real,
                    proffin real
                )
        """
        .execute()
    }
  }
}
