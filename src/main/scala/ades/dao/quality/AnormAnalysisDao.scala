/*
 * Stores analyses in one table per station, named analyses_ plus the station code after tableCode
 * has turned every character other than a letter, digit or underscore into an underscore. Insert
 * and remove first call createTableIfNotPresent, which probes the table and creates it with a
 * fixed column set if the probe fails. Find answers None for a missing table. Insert drops
 * duplicate analyses, numbers rows upward from the current maximum numanalyse and writes them in
 * one batch, with getNamedParameter building each row's bindings.
 */
package ades.dao.quality

import javax.inject.Inject

import ades.model.siq.Analysis
import anorm.{SQL, _}
import fr.aquasys.utils.DateUtil
import org.joda.time.DateTime
import play.api.db.Database
import util.database.AbstractDao

import scala.util.Try

class AnormAnalysisDao @Inject()(database: Database) extends AnalysisDao {

  /**
   * Returns the numanalyse values it assigned. An empty input returns an empty Seq without
   * touching the database, which also keeps the later head call from failing.
   */
  override def insert(stationCode: String, analysisSeq : Seq[Analysis]) : Seq[Double] = {

    if(analysisSeq.nonEmpty) {
      val code = tableCode(stationCode)
      createTableIfNotPresent(code)

      // The id lookup and the batch run in one transaction. In the fold, an analysis is dropped if
      // an earlier one has the same seven key fields, so the first occurrence wins. Survivors are
      // prepended, so inputs A, B, A2 (A2 matching A) give B, A.
      database.withTransaction { implicit c =>

        // keeps a single analysis per numlabo, producer, support, location, unit, fraction and parameter
        val listAnalyseFiltre = analysisSeq.foldLeft(Seq.empty[Analysis])((acc, elem) => if(
          acc.find(item =>
            item.numlabo == elem.numlabo
              && item.producer == elem.producer
              && item.support == elem.support
              && item.location == elem.location
              && item.unit == elem.unit
              && item.fraction == elem.fraction
              && item.parameter == elem.parameter
          ).isDefined) acc else Seq[Analysis](elem) ++ acc)


        val listAnalysisId = scala.collection.mutable.ListBuffer.empty[Double]

        // With no rows the maximum is coalesced to 0, so numbering starts at 1. With a maximum of
        // 41, three filtered analyses get 42, 43 and 44.
        var idAnalysis = SQL(s"select coalesce(max(numanalyse),0) from analyses_$code")
          .as(SqlParser.double("coalesce").single) + 1

        listAnalysisId += idAnalysis

        // BatchSql takes the first row's parameters apart from the rest, hence the head/tail
        // split. The map over the tail runs before execute, so ids grow in list order.
        BatchSql(AbstractDao.getStringInsert("analyses_" + code, Seq(
          "numanalyse", "numprelevement", "codequalitometre", "dateanalyse", "heureanalyse", "codeproducteur",
          "codelabo", "numlabo", "referencelabo", "accreditation", "resultat", "codeparametre", "codeunite",
          "coderemarque", "codelieu", "codedifficulte", "codequalification", "codemethode", "codefraction",
          "codemethodefraction", "codesupport", "statutmesure", "commentaireanalyse", "commentaireresultat",
          "numechantillon", "incertitudeanalytique", "codesolvant", "resultatref", "limitequantification",
          "limitedetection", "seuilsaturation", "jobexecutionid"
        )),
          getNamedParameter(listAnalyseFiltre.head, idAnalysis),
          listAnalyseFiltre.tail.map{ analysis =>
            idAnalysis += 1
            listAnalysisId += idAnalysis
            getNamedParameter(analysis, idAnalysis)
          }: _*
        ).execute()

        // The ids follow listAnalyseFiltre's order, which reverses the input order.
        listAnalysisId
      }
    } else Seq()
  }

  /**
   * Deletes, in one transaction, every row matching each analysis's conditions, so one analysis
   * can remove several rows.
   */
  override def remove(stationCode: String, analysisSeq: Seq[Analysis]) = if(analysisSeq.nonEmpty) {
    val code = tableCode(stationCode)
    createTableIfNotPresent(code)
    database.withTransaction { implicit c =>
      analysisSeq.map { analysis =>
        var req = "delete from analyses_" + code + " where "
        // The codeparametre binding is added only when a parameter exists, matching the condition
        // added below.
        var params: Seq[NamedParameter] = analysis.parameter.toSeq.map(p => NamedParameter.string("codeparametre" -> p))

        // Each optional condition ends with "and" because the numprelevement condition is always
        // appended last to close the clause. Dates are written into the SQL text inside quotes,
        // not bound.
        if (analysis.analysisDate.isDefined)
          req += " dateanalyse ='" + analysis.analysisDate.get.toDate + "' and "

        if (analysis.analysisHour.isDefined)
          req += " heureanalyse ='" + analysis.analysisHour.get.toDate + "' and "

        if (analysis.parameter.isDefined)
          req += " codeparametre= {codeparametre} and "

        req += " numprelevement=" + analysis.prelevementId

        // Producer and labo come after numprelevement, so each starts with its own "and" and binds
        // its value by name.
        if (analysis.producer.isDefined) {
          req += " and  codeproducteur= {codeproducteur}"
          params :+= NamedParameter.string("codeproducteur" -> analysis.producer.get)
        }
        if (analysis.labo.isDefined) {
          req += " and codelabo= {codelabo}"
          params :+= NamedParameter.string("codelabo" -> analysis.labo.get)
        }

        SQL(req).on(params: _*).execute()
      }
    }
  }

  /**
   * Example: "AB-12/3" becomes "AB_12_3". The output contains only allowed characters, so applying
   * this twice gives the same result.
   */
  private def tableCode(code: String): String =
    code.replaceAll("[^\\p{L}\\p{N}_]", "_")

  /**
   * Builds one row's named bindings for insert. The names must match the column list that insert
   * passes to getStringInsert.
   */
  private def getNamedParameter(analysis: Analysis, idAnalysis: Double): Seq[NamedParameter] = {
    val analysisDate = analysis.analysisDate.map(_.toDate())
    val analysisHour = analysis.analysisHour.map(_.toDate())

    // the parameter is looked up by its code, or by its name written as [code] or <code>
    val param = database.withTransaction { implicit c =>
      // The parameter is accepted as a code or as a name wrapped in brackets. This runs in its own
      // transaction, separate from insert's. An unmatched parameter yields None, so codeparametre
      // is bound as null.
      SQL"select code from analyses_parametres where code=${analysis.parameter} or nom = ${analysis.parameter.map("[" + _ + "]")} or nom = ${analysis.parameter.map("<" + _ + ">")} limit 1"
        .as(SqlParser.scalar[String].singleOpt)
    }
    Seq(
      NamedParameter.string("numanalyse" -> idAnalysis),
      NamedParameter.string("numprelevement" -> analysis.prelevementId),
      NamedParameter.string("codequalitometre" -> analysis.qualitometerId),
      NamedParameter.string("dateanalyse" -> analysisDate),
      NamedParameter.string("heureanalyse" -> analysisHour),
      NamedParameter.string("codeproducteur" -> analysis.producer),
      NamedParameter.string("codelabo" -> analysis.labo),
      NamedParameter.string("numlabo" -> analysis.numlabo),
      NamedParameter.string("referencelabo" -> analysis.referencelabo),
      NamedParameter.string("accreditation" -> analysis.accreditation),
      NamedParameter.string("resultat" -> analysis.result),
      NamedParameter.string("codeparametre" -> param),
      NamedParameter.string("codeunite" -> analysis.unit),
      NamedParameter.string("coderemarque" -> analysis.remark),
      NamedParameter.string("codelieu" -> analysis.location),
      NamedParameter.string("codedifficulte" -> analysis.trouble),
      NamedParameter.string("codequalification" -> analysis.qualification),
      NamedParameter.string("codemethode" -> analysis.method),
      NamedParameter.string("codefraction" -> analysis.fraction),
      NamedParameter.string("codemethodefraction" -> analysis.methodFraction),
      NamedParameter.string("codesupport" -> analysis.support),
      NamedParameter.string("statutmesure" -> analysis.status),
      NamedParameter.string("commentaireanalyse" -> analysis.analysisComment),
      NamedParameter.string("commentaireresultat" -> analysis.resultComment),
      NamedParameter.string("numechantillon" -> analysis.specimen),
      NamedParameter.string("incertitudeanalytique" -> analysis.uncertainty),
      NamedParameter.string("codesolvant" -> analysis.solvent),
      NamedParameter.string("resultatref" -> analysis.refResult),
      NamedParameter.string("limitequantification" -> analysis.quantitationLimit),
      NamedParameter.string("limitedetection" -> analysis.detectionLimit),
      NamedParameter.string("seuilsaturation" -> analysis.saturationThreshold),
      NamedParameter.string("jobexecutionid" -> analysis.jobexecutionid)
    )
  }

  /**
   * Receives codes that callers have already passed through tableCode. Running it again here
   * changes nothing.
   */
  override protected def createTableIfNotPresent(stationCode: String): Unit = {
    database.withConnection { implicit c =>
      val code = tableCode(stationCode)
      // Whether the table exists is judged by whether a select on it succeeds. Any failure leads
      // to the create statement.
      Try(
        SQL("select * from analyses_" + code)
          .execute()
      ).toOption match {
        case (Some(_)) =>
        case _ =>
          // Codes such as producer, lab and sample are real columns. Some columns, such as
          // methodeextraction or profdebut, are never filled by insert.
          SQL("CREATE TABLE analyses_" + code +
            "(  numanalyse real,  numprelevement real,codequalitometre real, " +
            " dateanalyse timestamp without time zone,  heureanalyse timestamp without time zone,  " +
            "codeproducteur real,  referenceproducteur character varying(100),  codelabo real,  " +
            "numlabo character varying(20),  referencelabo character varying(100),  accreditation character varying(1),  " +
            "resultat real,  codeparametre character varying(5),  codeunite character varying(5),  " +
            "coderemarque character varying(2),  codelieu character varying(1),  codedifficulte character varying(1),  " +
            "codequalification character varying(1),  codemethode character varying(5),  codefraction character varying(5),  " +
            "codemethodefraction character varying(5),  codesupport character varying(5),  statutmesure character varying(1),  " +
            "commentaireanalyse text,  commentaireresultat text,  numechantillon integer,  incertitudeanalytique real,  " +
            "codesolvant character varying(5),  methodeextraction character varying(5),  rendementextraction real,  " +
            "volumefiltre real,  coderesponsable integer,  resultatref real,  limitequantification real,  limitedetection real," +
            "seuilsaturation real,  numoperation character varying(5),  numdossier character varying(5),  profdebut real,  " +
            "proffin real, jobexecutionid bigint)"
          ).execute()
      }
    }
  }

  /**
   * Returns the numanalyse of the single row matching the sample and parameter, narrowed by each
   * optional filter that is defined.
   */
  override def find(stationCode: String, numPrelevement: Int, codeParametre: String, codeUnite: Option[String],
                    fraction: Option[String], lieu: Option[String], analyseDate: Option[DateTime],
                    support: Option[String]): Option[Double] = database.withConnection{ implicit c =>
    val codeBss = tableCode(stationCode)
    var req = "SELECT numanalyse FROM ANALYSES_" + codeBss + "  WHERE numprelevement=" + numPrelevement + "  AND codeParametre={codeParametre}"
    var params = Seq[NamedParameter](NamedParameter.string("codeParametre" -> codeParametre))
    if (codeUnite.isDefined) {
      req += " and codeunite = {codeunite}"
      params :+= NamedParameter.string("codeunite" -> codeUnite.get)
    }
    if (fraction.isDefined) {
      req += " and codefraction = {codefraction}"
      params :+= NamedParameter.string("codefraction" -> fraction.get)
    }
    if (lieu.isDefined) {
      req += " and codelieu = {codelieu}"
      params :+= NamedParameter.string("codelieu" -> lieu.get)
    }
    if (analyseDate.isDefined) {
      // The date is inlined as the text returned by DateUtil.getPostgreDate rather than bound as a
      // parameter.
      req += s" and dateanalyse = ${DateUtil.getPostgreDate(analyseDate.get)}"
    }
    if (support.isDefined) {
      req += " and codesupport = {codesupport}"
      params :+= NamedParameter.string("codesupport" -> support.get)
    }

    // The query runs only if the table can be selected. singleOpt gives None for no match and
    // raises an error if several rows match.
    Try(SQL("select * from analyses_" + codeBss).execute()).toOption match {
      case Some(_) => SQL(req).on(params: _*).as(SqlParser.scalar[Double].singleOpt)
      case None => None
    }
  }

  /**
   * Tags one analysis with a job execution id and returns the number of rows updated.
   */
  override def updateAnalysis(stationCode: String, numPrelevement: Int, codeParametre: String, idAnalysis: Double, jobexecutionid : Long) =
    database.withConnection{ implicit c =>
      val codeBss = tableCode(stationCode)

      // The #$ interpolation inserts the table name as literal text, while the other interpolated
      // values are bound as parameters.
      SQL"""
              update analyses_#${codeBss}
                set jobexecutionid = $jobexecutionid
                where numprelevement = $numPrelevement
                and codeparametre = $codeParametre
                and numanalyse = $idAnalysis
            """.executeUpdate()
    }
}
