import QualityQuavoTro.controller.QGIController
import activity.ActivityController
import ades.controller.AdesController
import api.Model
import zenberio.controller.ZenbeRioSelectionController
import calypso.controller.CalypsoController
import check.controller.CheckController
import com.google.inject.AbstractModule
import contributor.controller.ContributorController
import csvorexcel.controllers.importParams.CSV_ParamsModule
import csvorexcel.controllers.{AquaBoxController, CSVorExcelController, ScadaController}
import selsaNor.controller.SelsaNorController
import alnebex.controller.AlnebexController
import era5.ERA5Controller
import establishment.EstablishmentController
import ftpJob.FTPJobController
import alvoria.controller.AlvoriaController
import ixtedor.controller.IxtedorController
import infoTerre.InfoTerreController
import insee.CityController
import jobPurge.JobPurgeController
import zenleza.controller.ZenlezaController
import lowwater.controller.LowWaterController
import mail.MailImportController
import mis.MISController
import paratronic.ParatronicController
import play.api.{Configuration, Environment}
import dorvaTix.DorvaTixController
import quesout.controller.QuesoutController
import lorvonor.controller.LorvonorController
import rsde.controller.RsdeController
import saur.controller.SaurController
import seba.SebaController
import brimeVel.controller.BrimeVelController
import synop.controller.SynopController
import tap.controller.TapWaterController
import tidegauge.controller.TideGaugeController
import veolia.controller.VeoliaController
import veoliaPortal.VeoliaPortalController
import weatherMeasures.WeatherMeasuresController
import xsd.xsdController

/**
 * Every binding here is an eager singleton, so each class is built once when the injector is
 * created rather than on first use, and a constructor that throws stops the whole startup.
 */
class Module[T <: Model](environment: Environment,
                         configuration: Configuration) extends AbstractModule {

  override def configure(): Unit = {
    // Eager binding is what makes this constructor run at startup even when nothing injects
    // OnStartupModule.
    bind(classOf[OnStartupModule]).asEagerSingleton()

    bind(classOf[CheckController]).asEagerSingleton()

    // Guice rejects a second binding of the same class, so list each new controller only once.
    bind(classOf[AdesController]).asEagerSingleton()
    bind(classOf[ScadaController]).asEagerSingleton()
    bind(classOf[AquaBoxController]).asEagerSingleton()
    bind(classOf[SynopController]).asEagerSingleton()
    bind(classOf[CityController]).asEagerSingleton()
    bind(classOf[InfoTerreController]).asEagerSingleton()
    bind(classOf[IxtedorController]).asEagerSingleton()
    bind(classOf[TideGaugeController]).asEagerSingleton()
    bind(classOf[BrimeVelController]).asEagerSingleton()
    bind(classOf[TapWaterController]).asEagerSingleton()

    bind(classOf[CSVorExcelController]).asEagerSingleton()
    bind(classOf[ParatronicController]).asEagerSingleton()
    bind(classOf[MISController]).asEagerSingleton()
    bind(classOf[AlvoriaController]).asEagerSingleton()
    bind(classOf[MailImportController]).asEagerSingleton()
    bind(classOf[SebaController]).asEagerSingleton()

    bind(classOf[ZenlezaController]).asEagerSingleton()
    bind(classOf[QuesoutController]).asEagerSingleton()
    // Its dependencies must be resolvable here. AdesPiezometryController is not bound in this
    // module, so Guice creates it just-in-time, and its scope depends on its own annotations
    // rather than on this list.
    bind(classOf[ImportRPCModule]).asEagerSingleton()
    bind(classOf[LorvonorController]).asEagerSingleton()
    bind(classOf[AlnebexController]).asEagerSingleton()
    bind(classOf[VeoliaController]).asEagerSingleton()
    bind(classOf[ZenbeRioSelectionController]).asEagerSingleton()
    bind(classOf[LowWaterController]).asEagerSingleton()
    bind(classOf[VeoliaPortalController]).asEagerSingleton()
    bind(classOf[FTPJobController]).asEagerSingleton()
    bind(classOf[QGIController]).asEagerSingleton()
    bind(classOf[CalypsoController]).asEagerSingleton()
    bind(classOf[SaurController]).asEagerSingleton()
    bind(classOf[ActivityController]).asEagerSingleton()
    bind(classOf[RsdeController]).asEagerSingleton()
    bind(classOf[EstablishmentController]).asEagerSingleton()
    bind(classOf[WeatherMeasuresController]).asEagerSingleton()
    bind(classOf[JobPurgeController]).asEagerSingleton()
    bind(classOf[ContributorController]).asEagerSingleton()
    bind(classOf[DorvaTixController]).asEagerSingleton()
    bind(classOf[SelsaNorController]).asEagerSingleton()
    bind(classOf[xsdController]).asEagerSingleton()
    bind(classOf[ERA5Controller]).asEagerSingleton()

    bind(classOf[CSV_ParamsModule]).asEagerSingleton()
  }

}
