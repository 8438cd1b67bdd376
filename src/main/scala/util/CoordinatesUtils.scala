/*
 * Geometry helpers for vertex centroids and reprojection between coordinate systems named in
 * "EPSG:nnnn" form, using proj4j.
 */
package util

import org.locationtech.proj4j._

object CoordinatesUtils {
  /**
   * Plain mean of the vertices, not the area centroid; each point needs at least two entries, a
   * repeated closing vertex counts twice, and an empty polygon gives NaN. Example:
   * (0,0),(2,0),(2,2) gives (4/3, 2/3).
   */
  def centroid(polygon: Seq[Seq[Double]]): (Double, Double) ={
    val length = polygon.length
    val (x, y) = polygon.foldLeft[(Double, Double)]((0, 0)) { (tuple, points) =>
      (tuple._1 + points(0), tuple._2 + points(1))
    }
    (x/length, y/length)
  }

  def convertEPSG3857ToWgs84(xCoordinateInput: Double, yCoordinateInput: Double): (Double, Double) = {
    convertCoordinate(xCoordinateInput, yCoordinateInput, "EPSG:3857", "EPSG:4326")
  }

  val factory = new CRSFactory

  def createCoordinateSystem(value: String): CoordinateReferenceSystem = factory.createFromName(value)

  /**
   * Builds both reference systems and a new transform on every call from the shared factory, so
   * repeated conversions repeat that setup.
   */
  def convertCoordinate(xCoordinateInput: Double, yCoordinateInput: Double, sourceEPSG: String, outputEPSG: String): (Double, Double) = {
    val sourceCRS: CoordinateReferenceSystem = createCoordinateSystem(sourceEPSG)
    val targetCRS: CoordinateReferenceSystem = createCoordinateSystem(outputEPSG)
    val transform = new BasicCoordinateTransform(sourceCRS, targetCRS)
    val srcCoord: ProjCoordinate = new ProjCoordinate(xCoordinateInput, yCoordinateInput)
    val dstCoord: ProjCoordinate = new ProjCoordinate
    transform.transform(srcCoord, dstCoord)
    (dstCoord.x, dstCoord.y)
  }
}
