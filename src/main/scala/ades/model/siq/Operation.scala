package ades.model.siq

import anorm.RowParser
import anorm.SqlParser.double
import anorm.SqlParser.get
import anorm.~
import org.joda.time.DateTime
import brimeVel.domain.input.BrimeVelOperationInput

/**
 * Operation made on a qualitometer.
 * @param id Primary key
 * @param qualitometer Qualitometer id
 * @param start Start date
 * @param hourStart Start hour
 * @param end Final date
 * @param hourEnd Final hour
 * @param maj Modification date
 * @param comment Comments
 * @param point Qualitometer point id
 * @param producer Producer id
 * @param sampler Sampler id
 * @param support Support id
 * @param localization Localization
 * @param qualification Qualification id
 * @param campaign Campaign id
 * @param status Status id
 * @param codedeterminateur Determiner code
 * @param protocolebiologique Biological protocol
 * @param contactpreleveur Sampler contact
 * @param contactdeterminateur Determiner contact
 * @param jobexecutionid Job execution id
 * @param accreditation Accreditation
 * @param loginMaj Last modification login
 */
case class Operation(
                      id: Double,
                      qualitometer: Double,
                      var start: DateTime,
                      var hourStart: Option[DateTime] = None,
                      var end: Option[DateTime] = None,
                      var hourEnd: Option[DateTime] = None,
                      maj: Option[DateTime] = None,
                      comment: Option[String] = None,
                      point: Option[Double] = None,
                      producer: Option[Double] = None,
                      sampler: Option[Double] = None,
                      support: Option[Double] = None,
                      localization: Option[String] = None,
                      qualification: Option[Double] = None,
                      campaign: Option[Double] = None,
                      status: Option[Double] = None,
                      codedeterminateur: Option[Double] = None,
                      protocolebiologique: Option[Double] = None,
                      contactpreleveur: Option[Double] = None,
                      contactdeterminateur: Option[Double] = None,
                      jobexecutionid: Option[Int] = None,
                      accreditation: Option[String] = None,
                      loginMaj: Option[String] = None
                    )

/** Operation definitions. */
object Operation {

  /**
   * Operation parser for anorm.
   */
  val parser: RowParser[Operation] = {
    // Parsers chain left to right, so this column order must match the pattern below. A null or
    // missing codeoperation, codequalitometre or datedebut fails the whole row; every other column
    // may be null and becomes None.
    double("codeoperation") ~
      double("codequalitometre") ~
      get[DateTime]("datedebut") ~
      get[Option[DateTime]]("heuredebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[DateTime]]("heurefin") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("commentaires") ~
      get[Option[Double]]("codepoint") ~
      get[Option[Double]]("codeproducteur") ~
      get[Option[Double]]("codepreleveur") ~
      get[Option[Double]]("supportbiologique") ~
      get[Option[String]]("localisation") ~
      get[Option[Double]]("qualification") ~
      get[Option[Double]]("codeCampagne") ~
      get[Option[Double]]("statut") ~
      get[Option[Double]]("codedeterminateur") ~
      get[Option[Double]]("protocolebiologique") ~
      get[Option[Double]]("contactpreleveur") ~
      get[Option[Double]]("contactdeterminateur") ~
      get[Option[Int]]("jobexecutionid") ~
      get[Option[String]]("accreditation") ~
      get[Option[String]]("loginMaj") map {
      case
        // Bindings are positional: "site" takes codequalitometre and fills the qualitometer field.
        // Many neighbours share the type Option[Double], so swapping two of them still compiles
        // and silently misplaces values.
        id ~ site ~ start ~ hourStart ~ end ~ hourEnd ~ maj ~ comment ~ qualitometerPointId ~ producer ~ sampler ~
          support ~ localization ~ qualification ~ campaign ~ status ~ codedeterminateur ~ protocolebiologique ~
          contactpreleveur ~ contactdeterminateur ~ jobexecutionid ~ accreditation ~ loginMaj =>
        // Arguments follow the case class declaration order, which matches the column order above
        // one to one.
        Operation(
          id,
          site,
          start,
          hourStart,
          end,
          hourEnd,
          maj,
          comment,
          qualitometerPointId,
          producer,
          sampler,
          support,
          localization,
          qualification,
          campaign,
          status,
          codedeterminateur,
          protocolebiologique,
          contactpreleveur,
          contactdeterminateur,
          jobexecutionid,
          accreditation,
          loginMaj
        )
    }
  }

  /**
   * Build operation from parameters.
   * @param brimeVelOperationInput Operation input representation
   */
  def toOperation(brimeVelOperationInput: BrimeVelOperationInput,
                  qualitometerId: Double,
                  producerId: Option[Double] = None,
                  qualitometerPointId: Option[Double] = None,
                  jobexecutionid: Option[Int] = None,
                  samplerId: Option[Double] = None
                 ): Operation = Operation(
    id = 0,
    qualitometer = qualitometerId,
    start = brimeVelOperationInput.dateOperation,
    hourStart = Some(brimeVelOperationInput.dateOperation),
    end = brimeVelOperationInput.endDate,
    hourEnd = brimeVelOperationInput.endDate,
    comment = brimeVelOperationInput.comment,
    point = qualitometerPointId,
    producer = producerId,
    sampler = if (samplerId.isDefined)
      samplerId
    else {
      // An explicit samplerId always wins; samplerCode is read only when samplerId is None.
      if (brimeVelOperationInput.samplerCode.isDefined)
        // Guarded by isDefined, so this get cannot throw on an empty option.
        Some(brimeVelOperationInput.samplerCode.get.toDouble)
      else
        // No sampler is stored when neither samplerId nor samplerCode is given.
        None
    },
    support = getDoubleValue(brimeVelOperationInput.supportCode),
    localization = brimeVelOperationInput.localisation,
    campaign = brimeVelOperationInput.campaignId,
    jobexecutionid = jobexecutionid
  )

  /**
   * Convert integer option to double option.
   * @param value Integer option
   * @return Double option
   */
  def getDoubleValue(value: Option[Int]): Option[Double] = value match {
    // The Int widens to Double because an Option[Double] is expected, e.g. Some(3) becomes
    // Some(3.0). Every Int converts exactly.
    case Some(number) => Some(number)
    // None stays None.
    case _ => None
  }

}
