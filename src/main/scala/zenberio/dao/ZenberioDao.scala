/*
 * Fetches selection, filter, site and site-type records from a PostgREST service and returns them
 * synchronously. Plain table reads use GET, while RPC lookups POST a JSON body whose ids are
 * written as PostgreSQL array literals. Each method pairs a URL with its model's Reads, passes
 * both to the imported WS helpers and waits on the resulting future.
 */
package zenberio.dao

import java.net.URLEncoder

import com.google.inject.Inject

import zenberio.model.selection.{ZenbeRioSelection, ZenbeRioSelectionFilter, ZenbeRioSelectionFilterValue, ZenbeRioSelectionSite}
import zenberio.model.selection.{ZenbeRioSiteType, ZenbeRioSimpleSite}
import play.api.libs.ws._
import play.api.libs.json.Json
import util.WSUtil._

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Try

class ZenberioDao @Inject() (implicit ws: WSClient) {

  def getSelection(role: String): Try[Seq[ZenbeRioSelection]] = {
    // A null role skips encoding and ends up in the URL as the text null. Other roles are
    // percent-encoded so characters such as & or = cannot break the query string.
    val encodedRole = if (role == null) role else URLEncoder.encode(role, "UTF-8")
    val url = s"https://data.example/postgrest/sieau_selection?role=$encodedRole"
    val future: Future[Try[Seq[ZenbeRioSelection]]] = simpleGetTry(url, ZenbeRioSelection.reads)
    // Blocks the caller for at most five minutes; a timeout throws TimeoutException rather than
    // returning a Failure.
    Await.result(future, 5.minutes)
  }

  def getSelectionFilter(id: Long): Try[Seq[ZenbeRioSelectionFilter]] = {
    val url = s"https://data.example/postgrest/rpc/getselectionfilter"
    // ids are passed as a PostgreSQL array literal inside a JSON string
    val body = Json.parse(s"""{"selectionids":"{$id}"}""")
    val future: Future[Try[Seq[ZenbeRioSelectionFilter]]] = simplePostTry(url, body, ZenbeRioSelectionFilter.reads)
    Await.result(future, 5.minutes)
  }

  def getSelectionFilterValue(ids: Seq[Long]): Try[Seq[ZenbeRioSelectionFilterValue]] = {
    val url = s"https://data.example/postgrest/rpc/getselectionfiltervalue"
    // Ids Seq(3, 7) give {"filterids":"{3,7}"}, and an empty Seq gives the empty array {}.
    val body = Json.parse(s"""{"filterids":"{${ids.mkString(",")}}"}""")
    val future: Future[Try[Seq[ZenbeRioSelectionFilterValue]]] = simplePostTry(url, body, ZenbeRioSelectionFilterValue.reads)
    Await.result(future, 5.minutes)
  }

  def getSelectionSites(id: Long): Try[Seq[ZenbeRioSelectionSite]] = {
    val url = s"https://data.example/postgrest/rpc/getselectionsites"
    val body = Json.parse(s"""{"selectionids":"{$id}"}""")
    val future: Future[Try[Seq[ZenbeRioSelectionSite]]] = simplePostTry(url, body, ZenbeRioSelectionSite.reads)
    Await.result(future, 5.minutes)
  }

  def getSimpleSites(ids: Seq[Long]): Try[Seq[ZenbeRioSimpleSite]] = {
    val url = s"https://data.example/postgrest/rpc/getsimplesites"
    // The key here is sitesid, unlike the selectionids and filterids keys in the other calls.
    val body = Json.parse(s"""{"sitesid":"{${ids.mkString(",")}}"}""")
    val future: Future[Try[Seq[ZenbeRioSimpleSite]]] = simplePostTry(url, body, ZenbeRioSimpleSite.reads)
    Await.result(future, 5.minutes)
  }

  def getSitesTypes(): Try[Seq[ZenbeRioSiteType]] = {
    // The select query parameter limits the response to the id and parameter columns.
    val url = s"https://data.example/postgrest/gns_sites_types?select=id,parameter"
    val future: Future[Try[Seq[ZenbeRioSiteType]]] = simpleGetTry(url, ZenbeRioSiteType.reads)
    Await.result(future, 5.minutes)
  }

}
