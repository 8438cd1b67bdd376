// Stand-in for the maker's RabbitMQ library: the integration routing keys. Each *_TOPIC pattern
// covers the keys of its controller; RPC keys differ from topic keys.
package fr.aquasys.rabbitmq.api.constant

object IntegrationEngineRouting {
  val INTEGRATION_FICHIER_ALNEBEX = "integration.import.alnebex"
  val INTEGRATION_FICHIER_SELSANOR = "integration.import.selsanor"
  val INTEGRATION_FICHIER_LORVONOR = "integration.import.lorvonor"
  val INTEGRATION_FICHIER_RSDE = "integration.import.rsde"

  val SURFACE_QUALITOMETER_MODEL_TOPIC = "integration.surface.*"
  val INTEGRATION_SURFACE_QUALITOMETER = "integration.surface.qualitometer"

  val TAP_WATER_MODEL_TOPIC = "integration.tapwater.*"
  val INTEGRATION_TAP_WATER = "integration.tapwater.import"

  val ALVORIA_TOPIC = "integration.alvoria.*"
  val INTEGRATION_ALVORIA_PIEZOMETRY = "integration.alvoria.piezometry"
  val INTEGRATION_ALVORIA_QUALITY = "integration.alvoria.quality"

  val ADES_TOPIC = "integration.ades.*"
  val INTEGRATION_ADES_SIQ = "integration.ades.siq"
  val INTEGRATION_ADES_SIES = "integration.ades.sies"

  val INTEGRATION_SYNOP = "integration.synop"
  val INTEGRATION_HYDRO = "integration.hydro"

  val ZENLEZA_TOPIC = "integration.zenleza.*"
  val INTEGRATION_ZENLEZA = "integration.zenleza.import"

  val INTEGRATION_INFOTERRE = "integration.infoterre.borehole"

  val JOB_PURGE_QUALITY_TOPIC = "integration.purge.*"
  val INTEGRATION_PURGE_QUALITY = "integration.purge.quality"

  val INTEGRATION_CSV_ALL_RPC = "rpc.integration.csv.all"
  val INTEGRATION_ALVORIA_PIEZOMETRY_RPC = "rpc.integration.alvoria.piezometry"
  val INTEGRATION_ADES_SIES_RPC = "rpc.integration.ades.sies"
  val INTEGRATION_ALNEBEX_RPC = "rpc.integration.import.alnebex"
  val VALIDATION_FICHIER_XSD = "rpc.validation.fichier.xsd"
}
