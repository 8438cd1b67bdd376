/*
 * Stores Sample rows in the prelevements table through Anorm on a Play Database. insert gives each
 * new sample the number one past the highest already stored for its qualitometer, and returns that
 * number or None. update sets one column of the row picked by sample number and qualitometer.
 * majInfoPrincipal first makes sure a per-station analyses_ table exists, named through
 * tableSuffix. It then copies the most frequent values in that table's rows for one sample onto
 * prelevements and qualitometres_points_operations.
 */
package ades.dao.quality

import ades.model.siq.Sample

import javax.inject.Inject

import util.database.AbstractDao

import play.api.db.Database

import scala.util.Try

import org.joda.time.DateTime

import anorm._

/**
 * Sample DAO implementation using Anorm.
 */
class AnormSampleDao @Inject()(database: Database) extends SampleDao {
  
  /** @inheritdoc */
  override def insert(sample: Sample): Option[Double] = database.withTransaction { implicit c =>
    // Sample numbers are counted per qualitometer: the next one is the current max plus one. With
    // no sample yet, coalesce gives 0, so the first number is 1. The table lock, held until the
    // insert commits, keeps two inserts from reading the same max.
    SQL("LOCK TABLE prelevements IN SHARE ROW EXCLUSIVE MODE").execute()
    // An aggregate without GROUP BY always yields exactly one row, so single cannot fail for lack
    // of rows. Coalesce gives 0 rather than NULL when no row matches, e.g. max 4 yields 4 and an
    // empty qualitometer yields 0.
    SQL("select coalesce(max(numprelevement),0) from prelevements where codequalitometre={qualitometre}")
      .on('qualitometre -> sample.qualitometer).as(RowParser.successful.single) match {
      // Only a Double value in the single column matches this case. Any other runtime type falls
      // to the catch-all case below, and no insert is tried.
      case Row(pk: Double) => {
        // Continuing the example, max 4 gives id 5.0 and max 0 gives 1.0. The same value is bound
        // as numprelevement and returned to the caller.
        val id = pk+1
        
        // An insert failure is caught here, rolled back and reported as None instead of being thrown.
        Try( 
          AbstractDao.insert(
            "prelevements",
            List("numprelevement", "codequalitometre", "datedebut", "heuredebut", "commentaire",
            "codeproducteurprincipal", "referenceproducteurprincipal", "codesupportprincipal",
            "codeoperation", "niveaupiezoavantprelevement", "representativite",
            "operateur", "profdebut", "proffin", "codemethodefractionprincipal", "zoneverticale")
          ).on(
            "numprelevement" -> id,
            "codequalitometre" -> sample.qualitometer,
            "datedebut" -> sample.startDate.toDate,
            "heuredebut" -> sample.startHour.toDate,
            "commentaire" -> sample.comment,
            "codeproducteurprincipal" -> sample.producer,
            "referenceproducteurprincipal" -> sample.producerRef, 
            "codesupportprincipal" -> sample.support, 
            "codeoperation" -> sample.operation, 
            "niveaupiezoavantprelevement" -> sample.piezometerLevel, 
            "representativite" -> sample.representativeness,
            "operateur" -> sample.operator,
            "profdebut" -> sample.startDepth,
            "proffin" -> sample.endDepth,
            "codemethodefractionprincipal" -> sample.codemethodefractionprincipal,
            "zoneverticale" -> sample.zoneverticale
          ).execute()
        ).toOption match {
          // Returning normally lets withTransaction commit the insert and release the table lock.
          // The caller receives the number the row was stored under.
          case Some(_) => Some(id)
          // The rollback discards the failed insert and frees the lock taken above, so the failure
          // reaches the caller only as None.
          case None => c.rollback(); None
        }
        
      }
      // Reached when the max value does not match as a Double; the method then returns None
      // without writing anything.
      case _ => None
    }
  }
  /** @inheritdoc */
  override def update(field: String, value: Any, sample: Double, qualitometre: Double): Unit = database.withConnection { implicit c =>
    // The column to set comes from the caller's field string. The row is chosen by the
    // numprelevement and codequalitometre parameters bound below, and the value is bound under the
    // name held in field.
    AbstractDao.update("prelevements", List(field), "numprelevement", "codequalitometre")
      .on(anorm.NamedParameter(field, value match {
        // Anorm needs a concrete parameter type to bind, so the untyped value is narrowed here to
        // Int, String, Long or Double. Any other runtime type is replaced by None.
        case i: Int => i
        case value: java.lang.String => value
        case l: Long => l
        case d: Double => d
        // Joda DateTime values are converted to java.util.Date before binding, as insert does for
        // its date columns.
        case t: DateTime => t.toDate
        // Values of any type not listed above are bound as None instead of the value passed in.
        case _ => None
      }),
      'numprelevement -> sample,
      'codequalitometre -> qualitometre
      ).execute()
     } 
  
  /** @inheritdoc */
  override def majInfoPrincipal(stationCode: String, numprelev: Double): Unit = {
			// The suffix picks which analyses_ table the queries below read. For example, station
			// code "BSS-01/X" reads analyses_BSS_01_X.
			val codebss = tableSuffix(stationCode)
			// The table is created first so the queries below find it, even if empty. Passing the
			// already-cleaned suffix is harmless, because cleaning it again leaves it unchanged.
			createTableIfNotPresent(codebss)
      // Each statement picks the most frequent value combination among the sample's analyses, via
      // count(*) desc and the first row only, then writes it onto the sample or its operation. For
      // example, codelabo rows 10, 10 and 12 with the same numlabo and referencelabo give counts 2
      // and 1, so 10 is written. Equal counts leave the winner to the database's row order. With
      // no analyses rows the subquery is empty and nothing is updated. #$ splices the suffix into
      // the SQL text, while $ binds numprelev as a parameter. These statements run through
      // withConnection, not withTransaction as insert does. The last four join prelevements to
      // reach codeoperation and cast the text codes to double precision.
      database.withConnection { implicit c =>
         // Laboratoire principal
         SQL"""UPDATE prelevements
                SET codelaboprincipal =codelabo, numlaboprincipal= numlabo, referencelaboprincipal= referencelabo
                FROM     (
                    SELECT count(*) as nb, codelabo, numlabo,codequalitometre as id, referencelabo
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    GROUP BY codelabo ,numlabo,codequalitometre, referencelabo
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE      numprelevement = $numprelev and codequalitometre =info.id
        """.executeUpdate()
        // code fraction principal
         SQL"""
                UPDATE prelevements
                SET codefractionprincipal =codefraction
                FROM     (
                    SELECT count(*) as nb, codefraction,codequalitometre as id
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    GROUP BY codefraction,codequalitometre
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE      numprelevement = $numprelev and codequalitometre =info.id
        """.executeUpdate()
        // code support principal
         SQL"""
                UPDATE prelevements
                SET codesupportprincipal =codesupport
                FROM     (
                    SELECT count(*) as nb, codesupport,codequalitometre as id
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    GROUP BY codesupport,codequalitometre
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE      numprelevement = $numprelev and codequalitometre =info.id
        """.executeUpdate()
        // code producteur principal
         SQL"""
                UPDATE prelevements
                SET codeproducteurprincipal =codeproducteur
                FROM     (
                    SELECT count(*) as nb, codeproducteur,codequalitometre as id
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    GROUP BY codeproducteur,codequalitometre
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE      numprelevement = $numprelev and codequalitometre =info.id
        """.executeUpdate()
        // Code producteur principal dans le qualito
        SQL"""
            UPDATE qualitometres_points_operations
            SET codeproducteur = info.codeproducteur
            FROM     (
                SELECT count(*) as nb, a.codeproducteur, a.codequalitometre as id, p.codeoperation as ope
                FROM analyses_#$codebss a join prelevements p
                on (a.numprelevement = p.numprelevement and a.codequalitometre = p.codequalitometre)
                WHERE a.numprelevement = $numprelev
                GROUP BY a.codeproducteur, a.codequalitometre, p.codeoperation
                ORDER BY 1 desc
                FETCH FIRST 1 ROWS ONLY
             ) info
            WHERE qualitometres_points_operations.codequalitometre = info.id
            AND qualitometres_points_operations.codeoperation = info.ope
        """.executeUpdate()
        // SB dans le qualito
        SQL"""
            UPDATE qualitometres_points_operations
            SET supportbiologique = cast(info.codesupport as double precision)
            FROM     (
                SELECT count(*) as nb, a.codesupport, a.codequalitometre as id, p.codeoperation as ope
                FROM analyses_#$codebss a join prelevements p
                on (a.numprelevement = p.numprelevement and a.codequalitometre = p.codequalitometre)
                WHERE a.numprelevement = $numprelev
                GROUP BY a.codesupport, a.codequalitometre, p.codeoperation
                ORDER BY 1 desc
                FETCH FIRST 1 ROWS ONLY
             ) info
            WHERE qualitometres_points_operations.codequalitometre = info.id
            AND qualitometres_points_operations.codeoperation = info.ope
        """.executeUpdate()
        // Qualification dans le qualito
        SQL"""
            UPDATE qualitometres_points_operations
            SET qualification = cast(info.codequalification as double precision)
            FROM     (
                SELECT count(*) as nb, a.codequalification, a.codequalitometre as id, p.codeoperation as ope
                FROM analyses_#$codebss a join prelevements p
                on (a.numprelevement = p.numprelevement and a.codequalitometre = p.codequalitometre)
                WHERE a.numprelevement = $numprelev
                GROUP BY a.codequalification, a.codequalitometre, p.codeoperation
                ORDER BY 1 desc
                FETCH FIRST 1 ROWS ONLY
             ) info
             WHERE qualitometres_points_operations.codequalitometre = info.id
             AND qualitometres_points_operations.codeoperation = info.ope
        """.executeUpdate()
        // Statut dans le qualito
        SQL"""
            UPDATE qualitometres_points_operations
            SET statut = cast(info.statutmesure as double precision)
            FROM     (
                SELECT count(*) as nb, a.statutmesure, a.codequalitometre as id, p.codeoperation as ope
                FROM analyses_#$codebss a join prelevements p
                on (a.numprelevement = p.numprelevement and a.codequalitometre = p.codequalitometre)
                WHERE a.numprelevement = $numprelev
                GROUP BY a.statutmesure, a.codequalitometre, p.codeoperation
                ORDER BY 1 desc
                FETCH FIRST 1 ROWS ONLY
             ) info
             WHERE qualitometres_points_operations.codequalitometre = info.id
             AND qualitometres_points_operations.codeoperation = info.ope
        """.executeUpdate()
       
      }
		}
  
  /** Table name suffix for the given code: every character that is not
   *  a letter, a digit or '_' becomes '_'
   */
  private def tableSuffix(codeBss: String): String =
    // For example, "BSS-01/X" becomes "BSS_01_X". The result only holds letters, digits and '_',
    // so applying the method to its own output changes nothing.
    codeBss.replaceAll("[^A-Za-z0-9_]", "_")

  /** Create the analyses table for the given code
   *  if it doesn't already exist
   */
  protected def createTableIfNotPresent(stationCode: String): Unit = database.withConnection { implicit c =>
			// When called from majInfoPrincipal the code is already a suffix, and cleaning it
			// again leaves it the same.
			val code = tableSuffix(stationCode)
			// Table existence is probed by running a select on it. Any failure of that select is
			// treated as the table being absent.
			Try (SQL("select * from analyses_"+code).execute()).toOption match {
				// The select succeeded, so the table is left as it is.
				case Some(_) => {}
				// The column set includes every column majInfoPrincipal reads: codelabo, numlabo,
				// referencelabo, codefraction, codesupport, codeproducteur, codequalification,
				// statutmesure, numprelevement and codequalitometre. A freshly created table
				// therefore only makes those updates match no rows.
				case None => SQL(
					"CREATE TABLE analyses_"+code+
				"("+
				"  numanalyse real,"+
				"  numprelevement real,"+
				"codequalitometre real, "+
				" dateanalyse timestamp without time zone,"+
				"  heureanalyse timestamp without time zone,"+
				"  codeproducteur real,"+
				"  referenceproducteur character varying(100),"+
				"  codelabo real,"+
				"  numlabo character varying(20),"+
				"  referencelabo character varying(100),"+
				"  accreditation character varying(1),"+
				"  resultat real,"+
				"  codeparametre character varying(5),"+
				"  codeunite character varying(5),"+
				"  coderemarque character varying(2),"+
				"  codelieu character varying(1),"+
				"  codedifficulte character varying(1),"+
				"  codequalification character varying(1),"+
				"  codemethode character varying(5),"+
				"  codefraction character varying(5),"+
				"  codemethodefraction character varying(5),"+
				"  codesupport character varying(5),"+
				"  statutmesure character varying(1),"+
				"  commentaireanalyse text,"+
				"  commentaireresultat text,"+
				"  numechantillon integer,"+
				"  incertitudeanalytique real,"+
				"  codesolvant character varying(5),"+
				"  methodeextraction character varying(5),"+
				"  rendementextraction real,"+
				"  volumefiltre real,"+
				"  coderesponsable integer,"+
				"  resultatref real,"+
				"  limitequantification real,"+
				"  limitedetection real,"+
				"seuilsaturation real,"+
				"  numoperation character varying(5),"+
				"  numdossier character varying(5),"+
				"  profdebut real,"+
				"  proffin real,"+
				" jobexecutionid int"+
				")"
				).execute()
			}
    }
}
