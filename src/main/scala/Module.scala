/*
 * Guice module that binds the startup module, the integration controllers and the RPC module as
 * eager singletons, so the injector builds one instance of each as soon as it is created rather
 * than on first use. A controller that has to exist from launch needs its own entry in configure.
 */
import ades.controller.AdesController
import com.google.inject.AbstractModule
import csvorexcel.controllers.CSVorExcelController
import selsaNor.controller.SelsaNorController
import alnebex.controller.AlnebexController
import alvoria.controller.AlvoriaController
import ixtedor.controller.IxtedorController
import infoTerre.InfoTerreController
import zenleza.controller.ZenlezaController
import play.api.{Configuration, Environment}
import dorvaTix.DorvaTixController
import lorvonor.controller.LorvonorController
import rsde.controller.RsdeController
import brimeVel.controller.BrimeVelController
import synop.controller.SynopController
import tap.controller.TapWaterController
import xsd.xsdController

class Module(environment: Environment,
             configuration: Configuration) extends AbstractModule {

  override def configure(): Unit = {
    bind(classOf[OnStartupModule]).asEagerSingleton()


    bind(classOf[AdesController]).asEagerSingleton()
    bind(classOf[SynopController]).asEagerSingleton()
    bind(classOf[InfoTerreController]).asEagerSingleton()
    bind(classOf[IxtedorController]).asEagerSingleton()
    bind(classOf[BrimeVelController]).asEagerSingleton()
    bind(classOf[TapWaterController]).asEagerSingleton()

    bind(classOf[CSVorExcelController]).asEagerSingleton()
    bind(classOf[AlvoriaController]).asEagerSingleton()

    bind(classOf[ZenlezaController]).asEagerSingleton()
    // ImportRPCModule takes five controllers by injection, so building it eagerly also builds
    // those controllers at startup; its initRPC table then maps each routing key to one of their
    // handlers.
    bind(classOf[ImportRPCModule]).asEagerSingleton()
    bind(classOf[LorvonorController]).asEagerSingleton()
    bind(classOf[AlnebexController]).asEagerSingleton()
    bind(classOf[RsdeController]).asEagerSingleton()
    bind(classOf[DorvaTixController]).asEagerSingleton()
    bind(classOf[SelsaNorController]).asEagerSingleton()
    bind(classOf[xsdController]).asEagerSingleton()

  }

}
