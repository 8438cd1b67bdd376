/*
 * Fetches a quality station by code through a blocking RPC request and returns the reply decoded
 * as a Station; with Duration.Inf the caller waits with no time limit.
 */
package ades.dao.rpc

import javax.inject.{Inject, Singleton}

import ades.model.siq.Station
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.QualityRouting

import scala.concurrent.Await
import scala.concurrent.duration._
import play.api.libs.json.Json

@Singleton
class QualitometerDao @Inject() extends Producer {

	def get(code: String): Station = {
		Await.result(sendRPC (QualityRouting.QUALITOMETER_READ, Json.obj(
			"code" -> code
		).toString, Station.reads), Duration.Inf)
	}

}
