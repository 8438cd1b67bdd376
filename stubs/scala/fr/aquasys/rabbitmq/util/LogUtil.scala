// Stand-in for the maker's RabbitMQ library: the service log, on Play's logger.
package fr.aquasys.rabbitmq.util

import play.api.Logger

class LogUtil {
  private val logger = Logger("backend")

  def info(message: String): Unit = logger.info(message)
  def debug(message: String): Unit = logger.debug(message)
  def error(message: String): Unit = logger.error(message)
  def printError(error: Throwable): Unit = logger.error(error.toString, error)
}
