/*
 * Declares the data-access operations a job uses to import measures for piezometry, pluviometry,
 * Ixtedor, quality and installation stations, plus purging, deleting and last-date lookups. Most
 * import kinds have a plain method and a variant with the WC suffix that takes a
 * java.sql.Connection from the caller's implicit scope. Every import takes a job execution id and
 * an optional ImportOptions that defaults to None, and returns an Int.
 */
package quavoTro.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.job.model._
import quavoTro.anorms.AnormQuavoTroDao
import quavoTro.model.ImportOptions
import org.joda.time.DateTime

/**
 * Guice uses AnormQuavoTroDao for this trait when no explicit binding overrides it.
 */
@ImplementedBy(classOf[AnormQuavoTroDao])
trait QuavoTroDao {
  /**
   * Takes GenericData, while importPiezometry and importPiezometryWC take PiezometryData.
   */
  def importPiezometryGeneric(stationId: String, stationCode: String, user:String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int
  def importPiezometry(stationId: String, stationCode: String, user:String, jobExecutionId: Long, data: Seq[PiezometryData], options: Option[ImportOptions] = None): Int
  /**
   * Same inputs as importPiezometry, but the connection comes from the caller's implicit scope.
   */
  def importPiezometryWC(stationId: String, stationCode: String, user:String, jobExecutionId: Long, data: Seq[PiezometryData], options: Option[ImportOptions] = None)(implicit c: Connection): Int
  /**
   * Takes an Int station id and data type, whereas the import methods take the station id as a
   * String.
   */
  def purgeNonValidatedMeasures(stationId: Int, dataType: Int): Int
  /**
   * The measures to delete are bounded by the start and end DateTime values.
   */
  def deleteMeasuresPiezo(stationId: Int, dataType: Int, start: DateTime, end: DateTime): Int

  def importPluviometryGeneric(stationId: String, stationCode: String, user:String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int
  def importPluviometry(stationId: String, stationCode: String, user:String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int
  def importPluviometryWC(stationId: String, stationCode: String, user:String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None)(implicit c: Connection): Int
  /**
   * Takes the same GenericData and options as importPluviometry.
   */
  def importPluviometryChronic(stationId: String, stationCode: String, user:String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int
  def importPluviometryChronicWC(stationId: String, stationCode: String, user:String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None)(implicit c: Connection): Int

  def importIxtedorGeneric(stationId: String, stationCode: String, user:String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int
  def importIxtedor(stationId: String, stationCode: String, user:String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int
  def importIxtedorWC(stationId: String, stationCode: String, user:String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None)(implicit c: Connection): Int

  /**
   * Returns an Option, so callers must handle the case where no date is given for the station.
   */
  def getLastDateByStation(category: String, dataType: Int, stationId: Int): Option[DateTime]

  /**
   * Quality imports take no user argument, unlike the piezometry, pluviometry and Ixtedor imports.
   */
  def importQuality(stationId: String, stationCode: String, jobExecutionId: Long, data: Seq[QualityOperation], options: Option[ImportOptions] = None): Int
  def importQualityWC(stationId: String, stationCode: String, jobExecutionId: Long, data: Seq[QualityOperation], options: Option[ImportOptions] = None)(implicit c: Connection): Int

  /**
   * Installation imports take an Int station id; this generic one takes a station code, while the
   * other two take a user.
   */
  def importInstallationGeneric(stationId: Int, stationCode: String, jobExecutionId: Long, data: Seq[GenericData],
                                options: Option[ImportOptions] = None): Int

  def importInstallation(stationId: Int, user: String, jobExecutionId: Long, data: Seq[InstallationData],
                         options: Option[ImportOptions] = None): Int

  def importInstallationWC(stationId: Int, user: String, jobExecutionId: Long, data: Seq[InstallationData],
                           options: Option[ImportOptions] = None) (implicit c: Connection): Int

}
