package constant

/**
 * The dataTypes of a job. JobParametersUtil.hasDataType compares them ignoring case.
 */
object IntegrationType {
  val STATION_INTEGRATION = "stationIntegration"
  val DATA_INTEGRATION = "dataIntegration"
  val DATA_FULL_INTEGRATION = "dataFullIntegration"
  val DATA_REPLACE_INTEGRATION = "dataReplaceIntegration"
  val OPEN_DATA_INTEGRATION = "openDataIntegration"
  val DATA = "data"
}
