import java.nio.file.{Files, Paths, StandardCopyOption}

import TestApp._
import play.api.libs.json.{JsObject, Json}

import scala.util.Try

/** The steps that the XML file import tests share: input folders, clean-up, job messages and counts. */
object XmlImports {
  private val stationTables = Seq("qualitometres_points_operations", "prelevements", "qualitometer_points",
    "qualitometer_environment_measures", "station_watermasses", "qualitometres")

  /** Empties `UPLOAD_DIRECTORY/<dir>`, copies the test resources into it and gives the job's path. */
  def folder(dir: String, resources: String*): String = {
    val target = Files.createDirectories(Paths.get(sys.env("UPLOAD_DIRECTORY"), dir))
    Files.list(target).forEach(f => Files.delete(f))
    resources.foreach(r => Files.copy(Paths.get(getClass.getResource("/" + r).toURI), target.resolve(Paths.get(r).getFileName),
      StandardCopyOption.REPLACE_EXISTING))
    s"/$dir/"
  }

  /** Removes the stations with their data, then records the executions afresh, each of its job. */
  def clean(codes: Seq[String], executions: (Long, Int)*): Unit = {
    codes.foreach { code =>
      Try(update(s"DROP TABLE IF EXISTS analyses_$code"))
      stationTables.foreach(t => update(s"DELETE FROM $t WHERE codequalitometre IN (SELECT codequalitometre FROM qualitometres WHERE codebss = '$code')"))
    }
    executions.foreach { case (id, job) =>
      update(s"DELETE FROM job_logs WHERE job_execution_id = $id; DELETE FROM job_executions WHERE id = $id")
      update(s"INSERT INTO job_executions (id, job_id, status) VALUES ($id, $job, 'working')")
    }
  }

  def message(execution: Long, path: String, parameters: JsObject, dataTypes: String*): JsObject = Json.obj("jobExecutionId" -> execution,
    "user" -> "test", "path" -> path, "parameters" -> Seq(parameters.toString), "dataTypes" -> dataTypes)

  def rows(table: String, code: String): Int =
    count(s"SELECT count(*) FROM $table WHERE codequalitometre = (SELECT codequalitometre FROM qualitometres WHERE codebss = '$code')")

  def analyses(code: String): List[String] = strings(s"SELECT codeparametre || '=' || resultat FROM analyses_$code ORDER BY 1")

  def processed(execution: Long): List[String] =
    strings(s"SELECT file_name FROM job_logs WHERE state = 'fileProcessed' AND job_execution_id = $execution")

  def bytes(resource: String): Array[Byte] = Files.readAllBytes(Paths.get(getClass.getResource("/" + resource).toURI))

  /** The RPC message of a file import: the test resource in base64. */
  def fileContent(resource: String): JsObject = Json.obj("fileContent" -> java.util.Base64.getEncoder.encodeToString(bytes(resource)))
}
