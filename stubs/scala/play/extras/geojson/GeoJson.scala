// Stand-in for play-geojson (play.extras.geojson), not served for Scala 2.12: the GeoJSON members util.AddressUtils reads.
package play.extras.geojson

import play.api.libs.json._

/** A position, read from a GeoJSON [longitude, latitude] array. */
case class LngLat(lng: Double, lat: Double)

object LngLat {
  implicit val reads: Reads[LngLat] = Reads.seq[Double].filter(JsonValidationError("error.expected.position"))(_.size >= 2).map(s => LngLat(s.head, s(1)))
}

sealed trait Geometry[C]

case class Point[C](coordinates: C) extends Geometry[C]

object Geometry {
  /** Only points are read; another geometry type is a JsError. */
  implicit def reads[C](implicit c: Reads[C]): Reads[Geometry[C]] = Reads { json =>
    (json \ "type").validate[String].flatMap {
      case "Point" => (json \ "coordinates").validate[C].map(Point(_))
      case other => JsError(s"unsupported geometry $other")
    }
  }
}

case class Feature[C](geometry: Geometry[C], properties: Option[JsObject])

case class FeatureCollection[C](features: Seq[Feature[C]])

object FeatureCollection {
  implicit def featureCollectionReads[C](implicit c: Reads[C]): Reads[FeatureCollection[C]] = {
    implicit val featureReads: Reads[Feature[C]] = Json.reads[Feature[C]]
    (__ \ "features").read[Seq[Feature[C]]].map(FeatureCollection(_))
  }
}
