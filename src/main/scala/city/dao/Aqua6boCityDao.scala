package city.dao

import java.net.URLEncoder

import _root_.util.WSUtil
import city.model.A6BO_City
import javax.inject.Inject
import play.api.libs.ws.WSClient

class Aqua6boCityDao @Inject()(implicit ws: WSClient) {
  val URL: String = sys.env.getOrElse("AQUA6BO_URL", "https://sync-api2.example") + "/data/city?code="

  /** The town with this INSEE code, read from the data API; None when the API does not know it. */
  def get(inseeCode: String): Option[A6BO_City] = WSUtil.getWithAuth[A6BO_City](URL + URLEncoder.encode(inseeCode, "UTF-8"))
}
