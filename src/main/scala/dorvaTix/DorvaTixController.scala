/*
 * Purges the quality data that one earlier job execution imported. A message arrives through the
 * Model routing, and execute passes it to executeDorvaTix. That method reads the job parameters,
 * parses the first filter string, and works inside one database transaction. For each qualitometre
 * that the purged job touched, it deletes that job's analyses sample by sample. It then either
 * drops the sample and its operation link, or hands the link to the latest job that still has
 * analyses. Each step is logged against the running job's id.
 */
package dorvaTix

import javax.inject.Inject

import anorm.SqlParser.scalar
import api.Model
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.JobLogUtil
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}
import dorvaTix.DorvaTixFilter.jsonReads

import scala.util.{Failure, Success, Try}
import anorm.{SQL, _}

class DorvaTixController @Inject() (implicit logUtil: LogUtil,
                                         JobLogUtil: JobLogUtil,
                                        SieauParametersDao: SieauParametersDao,
                                         database: Database) extends Model{

  override def getRoutingKey(): String = IntegrationEngineRouting.JOB_PURGE_QUALITY_TOPIC

  /**
   * Records the exception message as an ERROR state on the running job's log.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      // Only this routing key starts a purge; any other key is just logged.
      case IntegrationEngineRouting.INTEGRATION_PURGE_QUALITY => executeDorvaTix(message)
      case key: String => logUtil.info("Bad routing key => " + key)
    }
  }

  def executeDorvaTix(message: JsValue): Unit = {
    // If the parameters cannot be read, the error goes to ErrorUtil, because no job id exists yet
    // to log against.
    message.validate[JobParameters].fold(
      _ => ErrorUtil.jsonError("Can't read job parameters input for job purge job", 400),
      jobParameters => {
        // This is the running job's id, which every log line uses; the job whose data is purged
        // comes from filters.jobExecutionId.
        val jobExecutionId = jobParameters.jobExecutionId
        JobLogUtil.log(jobExecutionId, JobState.START_DATA, " Begin purge quality ", "")
        // Only the first filter string is parsed.
        Json.parse(jobParameters.filters.get.head).validate[DorvaTixFilter].fold(
          error => {
            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error validate Json : filters, $error", "")
            ""

          },
          filters => {
            // A failure inside withTransaction rolls the transaction back, and the Failure branch
            // below logs it.
            Try {
              val  jobExecutionIdAPurger = filters.jobExecutionId

              database.withTransaction(implicit c => {

                val qualitoIds= SQL"""select distinct codequalitometre from qualitometres_points_operations where jobexecutionid= $jobExecutionIdAPurger """.as(scalar[Int] *)

                // When the purged job touched no qualitometre, it logs NOTHING_TO_DO and changes
                // nothing.
                if (qualitoIds.isEmpty){
                  JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, s"Nothing to purge", "")
                }else {
                  // Purge PRELEMENT WITH NO ANALYSES and delete qualito/opertaion if necessary
                  JobLogUtil.log(jobExecutionId, JobState.INFO, s"Starting purge...", "")
                  qualitoIds.map(qualito => {

                    // Every character that is not a letter, digit or underscore becomes an
                    // underscore, for example "AB/12" gives "AB_12". The #$ splices this text
                    // straight into the table name. Because of .single, a missing qualitometre
                    // fails the whole purge.
                    val  codebss = SQL"""select codebss from qualitometres  where codequalitometre =$qualito """.as(scalar[String].single).replaceAll("[^\\p{L}\\p{N}_]", "_")

                    val sampleIds =
                      SQL"""select distinct numprelevement from prelevements p, qualitometres_points_operations q
                                             where q.jobexecutionid= $jobExecutionIdAPurger  and q.codequalitometre =p.codequalitometre
                                             and p.codequalitometre=$qualito and  q.codeoperation =p.codeoperation """.as(scalar[Double] *)
                    sampleIds.map(sample => {
                      // Remove the analyses imported by the purged job for this sample
                      SQL"""DELETE FROM analyses_#$codebss
                                                      where codequalitometre=$qualito and numprelevement= $sample and jobexecutionid= $jobExecutionIdAPurger  """.executeUpdate()

                      // Counts the analyses that remain from any job once the purged job's rows
                      // are gone.
                      val nbAna=
                      SQL"""select count(*) from  analyses_#$codebss
                                                            where codequalitometre=$qualito and numprelevement= $sample """.as(scalar[Int].single)

                      nbAna match{
                        // With no analyses left, the operation link is deleted before the sample,
                        // because this delete finds the link through the prelevements row.
                        case 0 => SQL"""DELETE FROM qualitometres_points_operations q using prelevements p
                                                           where jobexecutionid= $jobExecutionIdAPurger
                                                            and q.codequalitometre =p.codequalitometre  and q.codeoperation =p.codeoperation
                                                            and p.codequalitometre=$qualito and p.numprelevement= $sample """.executeUpdate()
                          SQL"""DELETE FROM prelevements where codequalitometre=$qualito and numprelevement= $sample """.executeUpdate()

                        // If analyses remain, for example from jobs 12 and 15, the link moves from
                        // the purged job to job 15.
                        case a:Int =>  val jobId = SQL"""select max (jobexecutionid) from  analyses_#$codebss
                                                            where codequalitometre=$qualito and numprelevement= $sample """.as(scalar[Int].single)
                          //Purge PRELEMENT WITH ANALYSES
                          SQL"""UPDATE qualitometres_points_operations q
                                                           set jobexecutionid= $jobId
                                                           where jobexecutionid= $jobExecutionIdAPurger
                                                            and q.codequalitometre =$qualito  and q.codeoperation =
                                                                (select p.codeoperation from prelevements p where p.codequalitometre=$qualito and p.numprelevement= $sample
                                                                ) """.executeUpdate()


                      }


                    })


                  })

                  // SUCCESS is logged only when at least one qualitometre was processed.
                  JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"analyses and sample deleted with success", "")


                }



              })

            } match {
              // The resulting string is discarded; only the log entries record the outcome.
              case Success(_) => "true"
              case Failure(err) => JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error  , error : ${err.getMessage}", "")

            }
          }
        )
      })
  }

}
