/*
 * Endpoint prefixes are built once from an environment variable, or from a fallback base if it is
 * unset; callers append a station code.
 */
package brimeVel.constants

object BrimeVelConstants {
  val STATION_URL: String = sys.env.getOrElse("AQUA6BO_URL", "https://quality-backend.example") + "/data/qualitometer/surface/station?code="
  val OPERATION_ANALYSIS_URL: String = sys.env.getOrElse("AQUA6BO_URL", "https://quality-backend.example") + "/data/qualitometer/surface/operationAnalysis?code="
}
