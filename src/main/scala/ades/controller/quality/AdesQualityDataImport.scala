/*
 * Turns a sequence of sample XML nodes into one operation input per sample, each carrying the
 * analyses read from that sample's Analyse children, and passes the whole batch to
 * BrimeVelController.insertBrimeVel in a single call.
 */
package ades.controller.quality

import ades.dao.quality._
import ades.model.siq._
import ades.parser.SampleParser
import fr.aquasys.daeau.quality.itf.QualitometerPointDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import javax.inject.{Inject, Singleton}
import brimeVel.controller.BrimeVelController
import brimeVel.domain.input.{BrimeVelAnalysisInput, BrimeVelOperationInput}
import util.SortDateTime
import scala.util.Try
import scala.xml.NodeSeq

@Singleton
class AdesQualityDataImport @Inject()(
  implicit private[this] val logUtil: LogUtil,
  private[this] val operationDao: OperationDao,
  private[this] val sampleDao: SampleDao,
  private[this] val specimenDao: SpecimenDao,
  private[this] val analysisDao: AnalysisDao,
  private[this] val finalitySamplingDao: FinalitySamplingDao,
  private[this] val qualitometerPointDao: QualitometerPointDao,
  private[this] val stationDao: ades.dao.rpc.StationDao,
  private[this] val BrimeVelController: BrimeVelController,
  private[this] val JobLogUtil: JobLogUtil
) extends SortDateTime with Producer {

  def insertMeasures (samplesXml: NodeSeq, bss: String, qualitometerId: Double, jobExecutionId: Long, purgeData: Boolean, filterProducer: Option[Seq[Int]]) {
    val operationsInput = samplesXml.flatMap(sampleXml => {

      // The support code is parsed once per sample and copied onto the operation and every
      // analysis; missing or non-numeric text makes toInt fail inside the Try, so it becomes None.
      val support = Try((sampleXml \ "Support" \ "CdSupport" text).toInt).toOption

      // The parsed sample's startDate becomes the operation date and each analysis's sampling
      // date, and its startDepth becomes the operation depth.
      val sample = SampleParser.parse(sampleXml, qualitometerId, 0, None)

      val analyses = (sampleXml \ "Analyse").map(analysis => {

        val a = Analysis.parseAdes(analysis, sample, 0, None, None, None)
        // Each analysis needs a parameter, because parameter.get throws and aborts the whole
        // import otherwise. Optional code strings that are blank become None and others go through
        // toInt, so " " gives None and "3" gives Some(3); a non-numeric code throws, since it is
        // not wrapped in a Try.
        BrimeVelAnalysisInput(a.parameter.get, a.analysisDate, a.result, Some(bss), None, support,
          a.fraction.filter(_.trim.nonEmpty).map(_.toInt), a.method.filter(_.trim.nonEmpty).map(_.toInt),
          None,
          a.accreditation.filter(_.trim.nonEmpty).map(_.toInt),
          Try((analysis \ "Parametre" \ "NomParametre" text)).toOption, Some(sample.startDate),
          a.unit.filter(_.trim.nonEmpty),
          Try((analysis \ "UniteMesure" \ "LbUniteReference" text)).toOption,
          a.remark.filter(_.trim.nonEmpty).map(_.toInt),
          a.location.filter(_.trim.nonEmpty).map(_.toInt),
          a.trouble.filter(_.trim.nonEmpty).map(_.toInt),
          a.detectionLimit, a.quantitationLimit, a.saturationThreshold, None,
          a.status.filter(_.trim.nonEmpty).map(_.toInt),
          None, a.analysisComment,
          a.resultComment, None, None, Try ((analysis \ "IntProdAna" \ "CdIntervenant" text)).toOption,
          Try ((analysis \ "IntProdAna" \ "NomIntervenant" text)).toOption,
          Try ((analysis \ "IntRespAna" \ "CdIntervenant" text)).toOption,
          Try ((analysis \ "IntRespAna" \ "NomIntervenant" text)).toOption,
          Try ((analysis \ "IntLab" \ "CdIntervenant" text)).toOption,
          Try ((analysis \ "IntLab" \ "NomIntervenant" text)).toOption,
          a.qualification.filter(_.trim.nonEmpty).map(_.toInt),
          None, Some(jobExecutionId),
          Try ((analysis \ "NumOrdreAnalyse").text).toOption
        )})

      // The operation-level method, difficulty and accreditation codes come from the first
      // analysis that defines each one. For example, with analyses whose method codes are None, 12
      // and 7, the operation gets 12. The result is always Some, so flatMap yields exactly one
      // operation per sample.
      Some(BrimeVelOperationInput(sample.startDate, Some(bss), None, None, None,
        None, None, None, support,
        analyses.find(_.methodCode.isDefined).flatMap(_.methodCode),
        None, None,
        sample.startDepth.map(_.toDouble),
        analyses.find(_.difficultyCode.isDefined).flatMap(_.difficultyCode),
        analyses.find(_.accreditationCode.isDefined).flatMap(_.accreditationCode),
        None,
        Try((sampleXml \ "FinPrel" \ "CdFinalite" text).toInt).toOption,
        sample.comment,
        Try ((sampleXml \ "DispositifCollecte" \ "CodeNorsavoRdd" text)).toOption,
        Try ((sampleXml \ "DispositifCollecte" \ "NomRdd" text)).toOption,
        Try ((sampleXml \ "Intervenant" \ "CdIntervenant" text)).toOption,
        Try ((sampleXml \ "Intervenant" \ "NomIntervenant" text)).toOption,
        None, None, None, Some(analyses),
        Try ((sampleXml \ "LieuPrecisPrelevement").text).toOption
      ))
    })

    // purgeData is passed to both purge parameters, and filterProducer is forwarded unchanged.
    BrimeVelController.insertBrimeVel(operationsInput, bss, qualitometerId, Some(jobExecutionId), purgeData, purgeData, filterProducer = filterProducer)
  }
}
