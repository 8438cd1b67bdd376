/*
 * Builds the Analysis record, a flat row of optional analysis attributes keyed by sample and
 * qualitometer, from one of two sources. parseAdes reads one ADES XML analysis node together with
 * its already parsed Sample and the producer, laboratory and specimen ids passed in by the caller.
 * toAnalysis maps a BrimeVel input row plus the ids it is given. Both set id to 0 and put the same
 * timestamp into analysisDate and analysisHour, and both fill the case class positionally. Integer
 * codes pass through getValueAsString, so the code fields hold text on either path.
 */
package ades.model.siq

import _root_.util.DateUtil.{dateFormater, hourFormater}
import fr.aquasys.utils.DateUtil
import org.joda.time.DateTime

import brimeVel.domain.input.BrimeVelAnalysisInput

import scala.xml.Node
import scala.util.Try

/**
  * Analysis ADES representation
  */
case class Analysis(id: Double,
                    prelevementId: Double,
                    qualitometerId: Double,
                    analysisDate: Option[DateTime] = None,
                    analysisHour: Option[DateTime] = None,
                    producer: Option[Double] = None,
                    labo: Option[Double] = None,
                    numlabo: Option[String] = None,
                    referencelabo: Option[String] = None,
                    accreditation: Option[String] = None,
                    result: Option[Double] = None,
                    parameter: Option[String] = None,
                    unit: Option[String] = None,
                    remark: Option[String] = None,
                    location: Option[String] = None,
                    trouble: Option[String] = None,
                    qualification: Option[String] = None,
                    method: Option[String] = None,
                    fraction: Option[String] = None,
                    methodFraction: Option[String] = None,
                    support: Option[String] = None,
                    status: Option[String] = None,
                    analysisComment: Option[String] = None,
                    resultComment: Option[String] = None,
                    specimen: Option[Double] = None,
                    uncertainty: Option[Double] = None,
                    solvent: Option[String] = None,
                    refResult: Option[Double] = None,
                    quantitationLimit: Option[Double] = None,
                    detectionLimit: Option[Double] = None,
                    saturationThreshold: Option[Double] = None,
                    filteredVolume: Option[Double] = None,
                    jobexecutionid: Option[Long] = None,
                    referenceproducteur : Option[String] = None,
                    methodeextraction : Option[String] = None,
                    rendementextraction : Option[Double] = None,
                    volumefiltre : Option[Double] = None,
                    coderesponsable : Option[Int] = None,
                    numoperation : Option[String] = None,
                    numdossier : Option[String] = None,
                    profdebut : Option[Double] = None,
                    proffin : Option[Double] = None)

object Analysis {
  /**
   * Fields are read from child elements of the node; sample supplies qualitometer and support,
   * while sampleId, producerId, laboId and specimenId are stored as given.
   */
  def parseAdes(analysis: Node, sample: Sample, sampleId: Double,
                producerId: Option[Double], laboId: Option[Double], specimenId: Option[Double]): Analysis = {
    // The sampling start date and hour are parsed separately; a missing or malformed element makes
    // the Try fail, giving None instead of throwing.
    val dateFound = Try(dateFormater.parseDateTime((analysis \ "DateDebPrelevement").text)).toOption
    val hourFound = Try(hourFormater.parseDateTime((analysis \ "HeureDebPrelevement").text)).toOption

    // The parsed date and hour are merged into one value, which fills both analysisDate and
    // analysisHour below.
    val date = DateUtil.getFullDate(dateFound, hourFound)
    val qualitometer = sample.qualitometer
    // headOption yields None when the element is absent, whereas the Some(...text) fields below
    // give Some("") in that case, because text of an empty node sequence is empty.
    val accreditation = (analysis \ "AccreAna").headOption match {
      case Some(accreditation) => Some(accreditation.text)
      case None => None
    }

    val result = Try((analysis \ "ResultatAnalyse").text.toDouble).toOption
    // The code is read from a nested child, here Parametre/CdParametre, not from the Parametre
    // element's own text.
    val parameter = Some((analysis \ "Parametre" \ "CdParametre").text)
    val unit = Some((analysis \ "UniteMesure" \ "CdUniteReference").text)
    val remark = Some((analysis \ "CdRemarque").text)
    val location = Some((analysis \ "InSituAnalyse").text)
    val trouble = (analysis \ "DifficulteAnalyse").headOption match {
      case Some(trouble) => Some(trouble.text)
      case None => None
    }
    val qualification = Some((analysis \ "ConformiteAcqAnalyse").text)

    val method = Some((analysis \ "MethAna" \ "CdMethode").text)
    val fraction = Some((analysis \ "FractionAnalysee" \ "CdFractionAnalysee").text)
    val methodFraction = (analysis \ "MethFrac" \ "CdMethode").headOption match {
      case Some(methodFraction) => Some(methodFraction.text)
      case None => None
    }
    val support = sample.support
    val status = Some((analysis \ "StatutResAna").text)
    val analysisComment = (analysis \ "ComAnalyse").headOption match {
      case Some(analysisComment) => Some(analysisComment.text)
      case None => None
    }
    val resultComment = (analysis \ "ComResultatAnalyse").headOption match {
      case Some(resultComment) => Some(resultComment.text)
      case None => None
    }
    val uncertainty = Try((analysis \ "IncertAna").text.toDouble).toOption
    val solvent = (analysis \ "Solvant" \ "CdParametre").headOption match {
      case Some(solvent) => Some(solvent.text)
      case None => None
    }

    // Arguments are positional: numlabo and referencelabo are None, and the five trailing Try
    // conversions fill refResult, quantitationLimit (Lq), detectionLimit (Ld), saturationThreshold
    // (Ss) and filteredVolume (Vf); jobexecutionid and the fields after it keep their None
    // defaults.
    Analysis(0, sampleId, qualitometer, date, date,
      producerId, laboId, None, None, accreditation, result,
      parameter, unit, remark, location, trouble, qualification,
      method, fraction, methodFraction, support, status,
      analysisComment, resultComment, specimenId, uncertainty, solvent,
      Try((analysis \ "ResultatRefAnalyse").text.toDouble).toOption,
      Try((analysis \ "Lq").text.toDouble).toOption,
      Try((analysis \ "Ld").text.toDouble).toOption,
      Try((analysis \ "Ss").text.toDouble).toOption,
      Try((analysis \ "Vf").text.toDouble).toOption
    )
  }

  /**
   * Fields with no source on this path (trouble, methodFraction, specimen, uncertainty, solvent,
   * refResult, filteredVolume) are None, and measureDate fills both date fields.
   */
  def toAnalysis(brimeVelAnalysisInput : BrimeVelAnalysisInput, prelevementId : Double,
                 qualitometerId : Double, producerId : Option[Double], laboId : Option[Double]) = {
    // parameterCode is wrapped in Some, so parameter is always present here; quantificationLimit
    // and saturationLimit land in quantitationLimit and saturationThreshold by position.
    Analysis(0, prelevementId, qualitometerId,
      brimeVelAnalysisInput.measureDate, brimeVelAnalysisInput.measureDate,
      producerId, laboId, brimeVelAnalysisInput.numLabo, brimeVelAnalysisInput.laboratoryRef,
      getValueAsString(brimeVelAnalysisInput.accreditationCode), brimeVelAnalysisInput.measure,
      Some(brimeVelAnalysisInput.parameterCode), brimeVelAnalysisInput.unitCode,
      getValueAsString(brimeVelAnalysisInput.remarkCode),
      getValueAsString(brimeVelAnalysisInput.insituCode), None,
      getValueAsString(brimeVelAnalysisInput.qualificationCode),
      getValueAsString(brimeVelAnalysisInput.methodCode),
      getValueAsString(brimeVelAnalysisInput.fractionCode), None,
      getValueAsString(brimeVelAnalysisInput.supportCode),
      getValueAsString(brimeVelAnalysisInput.statusCode),
      brimeVelAnalysisInput.analysisComment,
      brimeVelAnalysisInput.resultComment, None, None, None, None,
      brimeVelAnalysisInput.quantificationLimit, brimeVelAnalysisInput.detectionLimit,
      brimeVelAnalysisInput.saturationLimit, None, brimeVelAnalysisInput.jobexecutionid
    )
  }

  /**
   * Turns an optional integer code into its decimal text, e.g. Some(3) gives Some("3") and None
   * stays None.
   */
  def getValueAsString(value : Option[Int]) : Option[String] = {
    value match {
      case Some(value) => Some(value.toString)
      case _ => None
    }
  }
}
