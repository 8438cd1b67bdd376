// Stand-in for the maker's RabbitMQ library: the JSON error answer of an RPC.
package fr.aquasys.rabbitmq.util

import play.api.libs.json.Json

object ErrorUtil {
  def jsonError(message: String, code: Int = 500): String = Json.obj("error" -> code, "message" -> message).toString()
}
