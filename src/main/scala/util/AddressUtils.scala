/*
 * Looks up French addresses through a public geocoding search service and reads back a GeoJSON
 * feature collection. An Address is flattened into a free-text query, with lane type codes
 * expanded through LANE_TYPE_MAP. get sends the query with an optional city code and type, blocks
 * for the reply and filters the features again locally by those properties. coordinates then
 * extracts longitude and latitude from point geometries. Errors such as timeouts, non-200 statuses
 * or unreadable JSON come back as a Failure.
 */
package util

import java.net.URLEncoder

import fr.aquasys.aqua6bo.models.establishment.Address
import play.api.libs.json.{JsError, JsSuccess, Reads}
import play.api.libs.ws.WSClient
import play.extras.geojson.{Feature, FeatureCollection, LngLat, Point}

import scala.concurrent.Await
import scala.util.Try
import scala.concurrent.duration._

object AddressUtils {
  /**
   * Ends with q= so the encoded query can be appended directly, with any further parameters added
   * after '&'.
   */
  val URL = "https://api-adresse.data.gouv.fr/search/?limit=10&q="

  /**
   * For example, query "1 rue Haute" with cityCode Some("75056") and no type gives URL +
   * "1+rue+Haute&cityCode=75056".
   */
  def buildQuery(query: String, cityCode: Option[String], `type`: Option[String]): String = {
    // form encoding turns spaces into '+' and escapes '&', '=' and '#'
    URL + URLEncoder.encode(query, "UTF-8") +
      cityCode.map(city => "&cityCode=" + city).getOrElse("") +
      `type`.map(`type` => "&type=" + `type`).getOrElse("")
  }

  def get(query: String, cityCode: Option[String] = None, `type`: Option[String] = None)
         (implicit ws: WSClient): Try[Seq[Feature[LngLat]]] = {
    val futureGet = ws.url(buildQuery(query, cityCode, `type`)).get()
    // Blocks the calling thread for up to five minutes; a timeout or transport error is captured
    // by Try as a Failure.
    Try(Await.result(futureGet, 5 minutes)).map(response =>
      response.status match {
        case 200 =>
          // JsResult.get throws if the body is not a feature collection, and Try.map turns that
          // into a Failure.
          val result = response.json.validate(FeatureCollection.featureCollectionReads[LngLat]).get.features
          (cityCode, `type`) match {
            // Results are filtered again on the lower-case "citycode" and "type" properties,
            // dropping features that lack them or differ.
            case (Some(c), Some(t)) => result.filter(feature => filter(feature, "citycode", c)).filter(feature => filter(feature, "type", t))
            case (Some(c), None) => result.filter(feature => filter(feature, "citycode", c))
            case (None, Some(t)) => result.filter(feature => filter(feature, "type", t))
            case (None, None) => result
          }
        // Any other status becomes a Failure with a message such as "404 : Not Found".
        case status => throw new Exception(status + " : " + response.statusText)
      }
    )
  }

  /**
   * True only when properties exist, contain the key, read as T and equal value; a numeric JSON
   * value checked as String fails to read and gives false.
   */
  def filter[T](feature: Feature[LngLat], filter: String, value: T)(implicit reads: Reads[T]): Boolean = feature.properties match {
    case Some(properties) => properties.value.get(filter) match {
      case Some(prop) => prop.validate[T] match {
        case JsSuccess(propT, _) => propT == value
        case err: JsError => false
      }
      case None => false
    }
    case None => false
  }

  /**
   * Returns (longitude, latitude) in that order; any non-point geometry gives None.
   */
  def coordinates(feature: Feature[LngLat]): Option[(Double, Double)] = feature.geometry match {
    case p: Point[LngLat] => val coordinates = p.coordinates
      Some((coordinates.lng, coordinates.lat))
    case _ => None
  }

  /**
   * Only the ends are trimmed, so missing middle parts leave double spaces, e.g. "3  Rue des
   * Lilas". Unknown lane codes add nothing, and all-empty parts give None.
   */
  def buildQuery(addr: Address): Option[String] =
    (
      addr.laneNumber.getOrElse("") + " " +
      addr.repeatIndex.getOrElse("") + " " +
      addr.laneType.flatMap(LANE_TYPE_MAP.get).getOrElse("") + " " +
      addr.laneLabel.getOrElse("") + " " +
      addr.cityCode.getOrElse("")
    ).trim match {
      case "" => None
      case str => Some(str)
    }

  /**
   * Lookup is exact, so only these upper-case codes are expanded.
   */
  val LANE_TYPE_MAP = Map(
    "AIRE" -> "Aire",
    "ALL" -> "Allée",
    "AV" -> "Avenue",
    "BASE" -> "Base",
    "BD" -> "Boulevard",
    "CAMI" -> "Cami",
    "CAR" -> "Carrefour",
    "CHE" -> "Chemin",
    "CHEM" -> "Cheminement",
    "CHS" -> "Chaussée",
    "CITE" -> "Cité",
    "CLOS" -> "Clos",
    "COIN" -> "Coin",
    "COR" -> "Corniche",
    "COTE" -> "Cote",
    "COUR" -> "Cour",
    "CRS" -> "Cours",
    "DOM" -> "Domaine",
    "DSC" -> "Descente",
    "ECA" -> "Ecart",
    "ESP" -> "Esplanade",
    "FG" -> "Faubourg",
    "GARE" -> "Gare",
    "GR" -> "Grande Rue",
    "HAM" -> "Hameau",
    "HLE" -> "Halle",
    "ILOT" -> "Ilôt",
    "IMP" -> "Impasse",
    "LD" -> "Lieu dit",
    "LOT" -> "Lotissement",
    "MAR" -> "Marché",
    "MTE" -> "Montée",
    "PARC" -> "Parc",
    "PAS" -> "Passage",
    "PL" -> "Place",
    "PLAN" -> "Plan",
    "PLN" -> "Plaine",
    "PLT" -> "Plateau",
    "PONT" -> "Pont",
    "PORT" -> "Port",
    "PRO" -> "Promenade",
    "PRV" -> "Parvis",
    "QUA" -> "Quartier",
    "QUAI" -> "Quai",
    "RES" -> "Résidence",
    "RLE" -> "Ruelle",
    "ROC" -> "Rocade",
    "RPT" -> "Rond Point",
    "RTE" -> "Route",
    "RUE" -> "Rue",
    "SEN" -> "Sentier",
    "SQ" -> "Square",
    "TOUR" -> "Tour",
    "TPL" -> "Terre-plein",
    "TRA" -> "Traverse",
    "VLA" -> "Villa",
    "VLGE" -> "Village",
    "VOIE" -> "Voie",
    "ZA" -> "Zone artisanale",
    "ZAC" -> "Zone d'aménagement concerté",
    "ZAD" -> "Zone d'aménagement différé",
    "ZI" -> "Zone industrielle",
    "ZONE" -> "Zone"
  )

}
