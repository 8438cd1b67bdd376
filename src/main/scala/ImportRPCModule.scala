import ades.controller.AdesPiezometryController
import csvorexcel.controllers.CSVorExcelController
import alnebex.controller.AlnebexController
import alnebex.model.AlnebexIntegrationParameter
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.api.{RPC, RoutingStore}
import alvoria.controller.AlvoriaController
import javax.inject.Inject
import play.api.libs.json.JsValue
import xsd.xsdController

/**
 * The controllers are implicit constructor parameters, so each handler below calls the same
 * injected instance that Module creates at startup.
 */
class ImportRPCModule @Inject() (implicit CSVorExcelController: CSVorExcelController,
                                 AlvoriaController: AlvoriaController, AdesPiezometryController: AdesPiezometryController,
                                 xsdController: xsdController, AlnebexController: AlnebexController) extends RPC {

  /**
   * Returns the service name, the exchange, and one entry per routing key: a handler from the JSON
   * request to a String reply, the key, and the class used for that request's parameters. Alnebex
   * and XSD validation use their own parameter classes; the others use JobParameters.
   */
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) = {
    ("integration-manually-service", RoutingStore.RPC_EXCHANGE,
      Seq(
        ((x: JsValue) => CSVorExcelController.executeIntegration(x), INTEGRATION_CSV_ALL_RPC, Some(JobParameters.getClass)),
        ((x: JsValue) => AlvoriaController.executeAlvoriaImport(x), INTEGRATION_ALVORIA_PIEZOMETRY_RPC, Some(JobParameters.getClass)),
        ((x: JsValue) => AdesPiezometryController.executeManually(x), INTEGRATION_ADES_SIES_RPC, Some(JobParameters.getClass)),
        ((x: JsValue) => AlnebexController.executeImportFichier(x), INTEGRATION_ALNEBEX_RPC, Some(AlnebexIntegrationParameter.getClass)),
        ((x: JsValue) => xsdController.executeJobValidationFichier(x), VALIDATION_FICHIER_XSD, Some(xsd.xsdParam.getClass))
      )
    )
  }
}
