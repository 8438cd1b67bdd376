/*
 * Wraps station and quality RPC requests in blocking calls, each of which sends a JSON object
 * holding a code or id and waits for a reply read by the given Reads. Lookups wait up to five
 * minutes, creation and deletion up to fifteen. Only the altimetry and landmark lookups turn
 * failures into empty lists. Qualitometer points are written through the injected dao rather than
 * over RPC.
 */
package ades.dao.rpc

import javax.inject.{Inject, Singleton}

import ades.model.siq.{QualitometerPointInput, Station, StationInput}
import fr.aquasys.daeau.quality.itf.QualitometerPointDao
import fr.aquasys.daeau.quality.model.QualitometerPoint
import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.landmark.Landmark
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.{QualityRouting, StationRouting}
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsValue, Json, Reads}

import scala.concurrent.Await
import scala.concurrent.duration._

@Singleton
class StationDao @Inject() (
	logUtil: LogUtil,
	QualitometerPointDao: QualitometerPointDao
) extends Producer {

	/**
	 * The qualitometer code is passed twice, once inside the point and again as the second
	 * argument of insert; the Option is whatever the dao returns.
	 */
	def createQualitometerPoints(point: QualitometerPointInput): Option[QualitometerPoint] = {
		QualitometerPointDao.insert(QualitometerPoint(
			point.codequalitometre,
			point.codepoint,
			point.startDepth,
			point.endDepth,
			point.start,
			point.end,
			point.comment
		), point.codequalitometre)
	}

	/**
	 * Unlike QualitometerDao.get, this also sends dataType and gives up after five minutes.
	 */
	def getQualitometer(code: String, dataType: String): Station = {
		Await.result (sendRPC (QualityRouting.QUALITOMETER_READ, Json.obj(
			"code" -> code,
			"dataType" -> dataType
		).toString, Station.reads), 5.minutes)
	}

	def getPiezometer(code: String): Station = {
		Await.result (sendRPC (StationRouting.STATION_PIEZOMETER_READ, Json.obj(
			"code" -> code
		).toString, Station.reads), 5.minutes)
	}

	def getPiezometerAltimetry(code: String): Seq[AltimetrySystem] = {
		try {
			val reply = Await.result(sendRPC(StationRouting.STATION_PIEZOMETER_ALTIMETRYSYSTEM_READ, Json.obj(
				"code" -> code
			).toString, Reads.JsValueReads), 5.minutes)
			// Decoding happens here rather than through the Reads given to sendRPC, so a reply
			// that does not validate as Seq[AltimetrySystem] yields an empty list.
			reply.validate[Seq[AltimetrySystem]].fold(
				_ => Seq(),
				altimetries => altimetries
			)
		} catch {
			// A timeout and any other failure are caught alike: they all log the same not-found
			// message and return an empty list.
			case e : Exception =>
				logUtil.error(s"Altimetries not found for station $code")
				Seq()
		}
	}

	def getPiezometerLandmark(code: String): Seq[Landmark] = {
		try {
			val reply = Await.result(sendRPC(StationRouting.STATION_PIEZOMETER_LANDMARK_READ, Json.obj(
				"code" -> code
			).toString, Reads.JsValueReads), 5.minutes)

			// This uses the same fallback as the altimetry lookup, so invalid landmark JSON gives
			// an empty list.
			reply.validate[Seq[Landmark]].fold(
				_ => Seq(),
				landmarks => landmarks
			)
		} catch {
			case e : Exception =>
				logUtil.error(s"Landmarks not found for station $code")
				Seq()
		}
	}

	/**
	 * Creation allows fifteen minutes and expects a reply readable as StationInput; failures are
	 * not caught here.
	 */
	def createAdesStation(code : String, dataType: String): StationInput = {
		Await.result (sendRPC (StationRouting.STATION_ADES_CREATED, Json.obj(
			"code" -> code, "dataType" -> dataType
		).toString, StationInput.reads), 15.minutes)
	}

	/**
	 * Deletions by id and by code return the raw JSON reply unread, leaving its meaning to the
	 * caller.
	 */
	def deleteQualitometerStation(id : Int) : JsValue = {
		Await.result (sendRPC (QualityRouting.QUALITOMETER_DELETE, Json.obj(
			"id" -> id
		).toString, Reads.JsValueReads), 15.minutes)
	}

	def deleteQualitometerData(code : String) : JsValue = {
		Await.result (sendRPC (QualityRouting.QUALITOMETER_DATA_DELETE, Json.obj(
			"code" -> code
		).toString, Reads.JsValueReads), 15.minutes)
	}

	def deletePiezometerStation(id : Int) : JsValue = {
		Await.result (sendRPC (StationRouting.STATION_PIEZOMETER_DELETE, Json.obj(
			"id" -> id
		).toString, Reads.JsValueReads), 15.minutes)
	}

	def deletePiezometerData(code : String) : JsValue = {
		Await.result (sendRPC (StationRouting.STATION_PIEZOMETER_DATA_DELETE, Json.obj(
			"code" -> code
		).toString, Reads.JsValueReads), 15.minutes)
	}
}
