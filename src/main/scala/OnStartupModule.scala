/*
 * Runs once, in the constructor, a fixed sequence of start-up steps against the application
 * database: it first calls the job execution DAO, then seeds reference rows that must exist before
 * anything else runs, and finally creates a SendStatus and starts its "Import" cron. Each seeding
 * block borrows its own connection from the Play Database and checks a fixed negative id with a
 * count query before inserting, so restarting the application does not insert the same row twice.
 * The blocks run top to bottom and some later blocks rename rows created by earlier ones, so their
 * order decides the final names.
 */
import fr.aquasys.daeau.job.itf.JobExecutionDao
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.rabbitmq.util.LogUtil

import javax.inject.{Inject, Singleton}
import fr.aquasys.daeau.supervision.SendStatus
import anorm.SqlParser.scalar
import anorm._
import play.api.db.Database
import play.api.libs.ws.WSClient
/**
 * All work happens in the class body, so it runs each time an instance is built; the singleton
 * scope keeps that to once per injector.
 */
@Singleton
class OnStartupModule @Inject()()(
  implicit jobExecutionDao: JobExecutionDao, database: Database, logUtil: LogUtil, parameterDao: ParameterDao, ws: WSClient
) {

  // Called before any seeding so it finishes before the rows below are checked or written.
  jobExecutionDao.abortAllWorkingJobs()

  // withConnection lends a connection for the block and releases it afterwards; the implicit c is
  // what the Anorm SQL calls below run on.
  database.withConnection { implicit c =>
    // count(*) always returns exactly one row, so scalar[Int].single cannot fail on an empty
    // result here; a value above zero means the network row with code -1000 already exists.
    val adesNetworkExists = SQL"SELECT count(*) FROM reseaux WHERE codereseau = -1000".as(scalar[Int].single) > 0

    // Insert only when missing, so the row keeps any edits made after the first start.
    if (!adesNetworkExists){
      SQL"""INSERT INTO reseaux (codereseau, libelle, mnemonique, finalite, commentaire) VALUES (
                 -1000,
                 'Réseau de synchronisation ADES',
                 'Synchro ADES',
                 'Réseau utilisé pour identifier les stations qui sont synchronisées automatiquement via le Web Service ADES',
                 'Réseau utilisé pour identifier les stations qui sont synchronisées automatiquement via le Web Service ADES'
                 )""".executeUpdate()
    }
  }

  database.withConnection { implicit c =>
    // Same existence check as above but on the jobs table, keyed on the fixed id -2.
    val jobExists = SQL"SELECT count(*) FROM jobs WHERE id = -2".as(scalar[Int].single) > 0

    if (!jobExists){
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -2,
                 'Exports Temporaires',
                 'ADMIN',
                 '{"jobType":"exportTmp","routingKey":"export.tmp.job","emails":["support@company.example"]}',
                 'exportTmp'
                 )""".executeUpdate()
    }
  }


  database.withConnection { implicit c =>
    val jobExists = SQL"SELECT count(*) FROM jobs WHERE id = -3".as(scalar[Int].single) > 0

    if (!jobExists){
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -3,
                 'Synchro all city',
                 'ADMIN',
                 '{"jobType":"cityCenters","routingKey":"integration.city.all","emails":["support@company.example"] }',
                 'cityCenters'
                 )""".executeUpdate()
    }
  }

  database.withConnection { implicit c =>
    val jobExists = SQL"SELECT count(*) FROM jobs WHERE id = -4".as(scalar[Int].single) > 0

    if (!jobExists){
      // This job is the only one in these first blocks that also gets a planification value, a
      // cron-style string stored as given.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type, planification) VALUES (
                 -4,
                 'Jobs purge',
                 'ADMIN',
                 '{"jobType":"jobExecutionPurge","routingKey":"job.purge.process","emails":["support@company.example"] }',
                 'jobExecutionPurge',
                 '0 0 12 * * 6 *'
                 )""".executeUpdate()
    }
  }

  database.withConnection { implicit c =>
    val jobExists = SQL"SELECT count(*) FROM jobs WHERE id = -5".as(scalar[Int].single) > 0

    if (!jobExists){
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -5,
                 'Synchro contributor',
                 'ADMIN',
                 '{"jobType":"contributorSynchro","routingKey":"integration.synchronise.intervenant","import":{},"dataTypes":[],"filters":[],"emails":["support@company.example"],"parameters":["{\"coord\":false}"],"alertTypes":[]}',
                 'contributorSynchro'
                 )""".executeUpdate()
    }
  }

  database.withConnection { implicit c =>
    val jobExists = SQL"SELECT count(*) FROM jobs WHERE id = -6".as(scalar[Int].single) > 0

    if (!jobExists){
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -6,
                 'Calcul de modèles, indicateurs et cartes de situation',
                 'ADMIN',
                 '{"jobType":"modelCalculation","routingKey":"alert.model.calculation","emails":["support@company.example"] }',
                 'modelCalculation'
                 )""".executeUpdate()
    }
  }

  // One connection serves four independent checks (-7 to -10); each insert depends only on its own
  // id being absent.
  database.withConnection { implicit c =>
    val alnebexJobExists = SQL"SELECT count(*) FROM jobs WHERE id = -7".as(scalar[Int].single) > 0

    if (!alnebexJobExists){
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -7,
                 'importedilabobyqualityCampagne',
                 'ADMIN',
                 '{"jobType":"importAlnebex","routingKey":"integration.import.alnebex","import":{},"dataTypes":["dataIntegration"],"filters":[],"parameters":["{\"directory\":\"DATA/\",\"filter\":\"RAI*.xml\",\"rename\":false,\"status\":2,\"qualification\":1,\"histoPurge\":false,\"validation\":false}"],"alertTypes":[]}',
                 'importAlnebex'
                 )""".executeUpdate()
    }

    val selsaNorJobExists = SQL"SELECT count(*) FROM jobs WHERE id = -8".as(scalar[Int].single) > 0

    if (!selsaNorJobExists){
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -8,
                 'importddassbyqualityCampagne',
                 'ADMIN',
                 '{"jobType":"selsanor","routingKey":"integration.import.selsanor","emails":["support@company.example"] ,"dataTypes":["dataFullIntegration"],"filters":[],"parameters":["{\"filter\":\"labo*.xml\",\"rename\":true}"]}',
                 'selsanor'
                 )""".executeUpdate()
    }

    val lorvonorJobExists = SQL"SELECT count(*) FROM jobs WHERE id = -9".as(scalar[Int].single) > 0

    if (!lorvonorJobExists){
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -9,
                 'importquesubyqualityCampagne',
                 'ADMIN',
                 '{"jobType":"importLorvonor","routingKey":"integration.import.lorvonor","import":{},"dataTypes":["dataFullIntegration"],"filters":[],"parameters":["{\"rename\":true}"],"alertTypes":[]}',
                 'importLorvonor'
                 )""".executeUpdate()
    }

    val qesoutJobExists = SQL"SELECT count(*) FROM jobs WHERE id = -10".as(scalar[Int].single) > 0

    if (!qesoutJobExists){
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -10,
                 'importqesoutsbyqualityCampagne',
                 'ADMIN',
                 '{"jobType":"importQesoutQuality","routingKey":"integration.import.qesout.qualite","import":{},"dataTypes":["DATAFullIntegration"],"filters":[],"parameters":["{\"directory\":\"DATA/\",\"filter\":\"QESOUT*.xml\",\"rename\":true,\"validation\":false}"],"alertTypes":[]}',
                 'importQesoutQuality'
                 )""".executeUpdate()
    }
  }

  // The presence of -11 marks whether this step has already run; when it is absent the block
  // renames job -6 and creates both -11 and -12.
  database.withConnection { implicit c =>
    val jobExists = SQL"SELECT count(*) FROM jobs WHERE id = -11".as(scalar[Int].single) > 0

    if (!jobExists){
      // Renames the job inserted by the earlier -6 block; on a fresh database the -13 block below
      // runs afterwards and renames it again, so that later name is the one kept.
      SQL"""update jobs set nom = 'Calcul de modèles' WHERE id = -6""".executeUpdate()
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -11,
                 'Cartes de situation (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"mapSituationManually","routingKey":"alert.situation.map.manually.calculation","emails":["support@company.example"] }',
                 'mapSituationManually'
                 )""".executeUpdate()

      // The planification is built in SQL from two separate RANDOM() calls: minute =
      // FLOOR(RANDOM()*60), giving 0–59, and hour = MOD(FLOOR(RANDOM()*11) + 20, 24), giving 20–23
      // or 0–6. For example, with random values 0.5 and 0.8 the minute is 30 and the hour is MOD(8
      // + 20, 24) = 4, which gives '0 30 4 * * * *'.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type, planification) VALUES (
                -12,
                'Cartes de situation (lancement programmé)',
                'ADMIN',
                '{"jobType":"mapSituationScheduled","routingKey":"alert.situation.map.scheduled.calculation","emails":["support@company.example"] }',
                'mapSituationScheduled',
                (select '0 ' || (select (FLOOR(RANDOM()*(59-0+1)+0))::integer) || ' ' || (SELECT MOD((FLOOR(RANDOM()*(10-0+1)+0) + 20)::integer,24::integer)) || ' * * * *')
            )""".executeUpdate()
    }
  }
  // Uses id -13 as its guard, so the rename of -6 and the insert run together at most once, as
  // long as -13 stays in the table.
  database.withConnection { implicit c =>
    val jobExists = SQL"SELECT count(*) FROM jobs WHERE id = -13".as(scalar[Int].single) > 0

    if (!jobExists) {
      // Overrides the name the -11 block may have just set for -6, because this block runs after
      // it.
      SQL"""update jobs set nom = 'Calcul de modèles (lancement programmé)' WHERE id = -6""".executeUpdate()
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -13,
                 'Calcul de modèles (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"modelCalculationManually","routingKey":"alert.model.calculation.manually","emails":["support@company.example"] }',
                 'modelCalculationManually'
                 )""".executeUpdate()
    }
  }

  // Unlike the blocks above, this one rebuilds its rows on each start instead of leaving existing
  // rows untouched.
  database.withConnection { implicit c =>
    // Removes every job with id -1000 or lower, including all rows this block inserts below, so
    // their definitions are reset from the literals here each time.
    SQL"""DELETE FROM jobs WHERE id <= -1000""".executeUpdate()
    val jobExists = SQL"SELECT count(*) FROM jobs WHERE id = -1000".as(scalar[Int].single) > 0

    // Right after the delete the count for -1000 finds no row in this connection's view, so the
    // six inserts (-1000 to -1005) follow.
    if (!jobExists) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1000,
                 'ADES Qualité (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"wsAdesQualito","routingKey":"integration.ades.siq","emails":["support@company.example"] }',
                 'wsAdesQualito'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1001,
                 'Qualitomètre de surface (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"brimeVel","routingKey":"integration.surface.qualitometer","emails":["support@company.example"] }',
                 'brimeVel'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1002,
                 'ADES Piézométrie (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"wsAdesPiezo","routingKey":"integration.ades.sies","emails":["support@company.example"] }',
                 'wsAdesPiezo'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1003,
                 'Hydro (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"hydro","routingKey":"integration.hydro","emails":["support@company.example"] }',
                 'hydro'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1004,
                 'SYNOP (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"synop","routingKey":"integration.synop","emails":["support@company.example"] }',
                 'synop'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1005,
                 'ERA5 (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"era5","routingKey":"integration.era5.job","emails":["support@company.example"] }',
                 'era5'
                 )""".executeUpdate()
    }
  }

  /**
   * Created only after all database seeding above has finished, since the constructor runs these
   * statements in order.
   */
  val sendStatus = new SendStatus()
  sendStatus.initCron("Import")

}
