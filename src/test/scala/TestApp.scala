import anorm._
import anorm.SqlParser.scalar
import play.api.Application
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder

import scala.reflect.ClassTag

/** The one application that the tests share, built from Module as the program builds it. */
object TestApp {
  lazy val app: Application = new GuiceApplicationBuilder().build()

  def instance[T: ClassTag]: T = app.injector.instanceOf[T]

  def db: Database = instance[Database]

  def update(sql: String): Int = db.withConnection(implicit c => SQL(sql).executeUpdate())

  def count(sql: String): Int = db.withConnection(implicit c => SQL(sql).as(scalar[Int].single))

  def strings(sql: String): List[String] = db.withConnection(implicit c => SQL(sql).as(scalar[String].*))
}
