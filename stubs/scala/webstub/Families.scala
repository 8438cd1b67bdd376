// Stand-in for the outside web services: the path families that the web stand-in serves, one
// object each, with its routes and the data file its records come from.
package webstub

import play.api.libs.json._
import scala.xml.Utility.escape

/** Data API (AQUA6BO_URL), surface qualitometers: brimeVel.dao.Aqua6boBrimeVelDao. */
object BrimeVel {
  val file = "brimevel.json"
  // The positions that BrimeVelOperationInput.reads and BrimeVelAnalysisInput.reads read
  val operationFields: Seq[String] = ("dateOperation stationCode stationName xCoordinate yCoordinate xSampleCoordinate ySampleCoordinate " +
    "projectionCode supportCode methodCode endDate verticalAreaProspectedCode depth difficultyCode accreditationCode agreement " +
    "finalityCode comment networkCode networkName producerCode producerName samplerCode samplerName analysis").split(' ')
  val analysisFields: Seq[String] = ("parameterCode measureDate measure stationCode stationName supportCode fractionCode methodCode " +
    "extractionMethodCode accreditationCode parameterName sampleDate unitCode unitSymbol remarkCode insituCode difficultyCode " +
    "detectionLimit quantificationLimit saturationLimit agrement statusCode qualificationName analysisComment resultComment " +
    "networkCode networkName producerCode producerName samplerCode samplerName laboratoryCode laboratoryName qualificationCode continuity").split(' ')

  def station(req: Req): Reply =
    Data.where(Data.records(file, "stations"), req, "code" -> "stationCode").headOption.fold(Reply.notFound)(s => Reply.json(Data.epoch(s)))

  /** Operations of the station from beginDate on, each with its analyses (of the parameters asked) as positional arrays. */
  def operationAnalysis(req: Req): Reply = {
    val parameters = req.get("parameters").map(_.split(",").map(_.trim).filter(_.nonEmpty).toSeq).filter(_.nonEmpty)
    val operations = Data.between(Data.where(Data.records(file, "operations"), req, "code" -> "stationCode"), "dateOperation", req.get("beginDate"), req.get("endDate"))
    Reply.json(JsArray(operations.map { op =>
      val analyses = (op \ "analysis").asOpt[Seq[JsObject]].getOrElse(Seq())
        .filter(a => parameters.forall(ps => Data.text(a, "parameterCode").exists(ps.contains)))
      val epochOp = Data.epoch(op).as[JsObject] + ("analysis" -> JsArray(analyses.map(a => Data.positional(Data.epoch(a).as[JsObject], analysisFields))))
      Data.positional(epochOp, operationFields)
    }))
  }

  val routes: Seq[(String, Req => Reply)] = Seq(
    "/aqua6bo/data/qualitometer/surface/station" -> station,
    "/aqua6bo/data/qualitometer/surface/operationAnalysis" -> operationAnalysis)
}

/** Data API, SYNOP rain gauges: synop.dao.http.SynopDao. */
object Synop {
  val file = "synop.json"
  def measures(req: Req): Reply = Reply.json(Data.epoch(JsArray(Data.between(
    Data.where(Data.records(file, "measures"), req, "code" -> "code", "dataType" -> "dataType"), "date", req.get("beginDate"), req.get("endDate")))))

  val routes: Seq[(String, Req => Reply)] = Seq(
    "/aqua6bo/data/synop/stations" -> ((_: Req) => Reply.json(Data.epoch(JsArray(Data.records(file, "stations"))))),
    "/aqua6bo/data/synop/measures" -> measures)
}

/** Data API, Zenleza measures: zenleza.dao.http.ZenlezaDao. The answer holds the station and its measures of the type asked. */
object Zenleza {
  val file = "zenleza.json"
  def measures(req: Req): Reply = {
    val station = Data.where(Data.records(file, "stations"), req, "code" -> "code").headOption
    val measures = Data.between(Data.where(Data.records(file, "measures"), req, "code" -> "code", "dataType" -> "dataType"), "date", req.get("beginDate"), req.get("endDate"))
    Reply.json(Data.epoch(JsObject(station.map("station" -> _).toSeq :+ ("measures" -> JsArray(measures)))))
  }
  val routes: Seq[(String, Req => Reply)] = Seq("/aqua6bo/data/zenleza/ligurameasures" -> measures)
}

/** Data API, Banque Hydro: ixtedor.dao.http.Aqua6boIxtedorDao. Measures come 3 to a page; the
 * `next` link is relative to the data API's "/data/", as the DAO appends it there. */
object BanqueHydro {
  val file = "banquehydro.json"
  val pageSize = 3
  def list(collection: String, paramToField: (String, String)*)(req: Req): Seq[JsObject] =
    Data.between(Data.where(Data.records(file, collection), req, paramToField: _*), "date", req.get("startDate").orElse(req.get("beginDate")), req.get("endDate"))

  def measures(req: Req): Reply = {
    val (items, next) = Data.page(list("measures", "code" -> "code", "measureType" -> "measureType")(req), req, pageSize)
    Reply.json(Data.epoch(JsObject(Seq("data" -> JsArray(items)) ++ next.map(n => "next" -> JsString(n.split("/data/", 2)(1))))))
  }

  val routes: Seq[(String, Req => Reply)] = Seq(
    "/aqua6bo/data/ixtedor/banquehydro/station" -> ((req: Req) =>
      list("stations", "code" -> "code")(req).headOption.fold(Reply.notFound)(s => Reply.json(Data.epoch(s)))),
    "/aqua6bo/data/ixtedor/banquehydro/measures" -> measures,
    "/aqua6bo/data/ixtedor/banquehydro/thresholds" -> ((req: Req) =>
      Reply.json(Data.epoch(JsArray(list("thresholds", "code" -> "code", "measureType" -> "measureType")(req))))),
    "/aqua6bo/data/ixtedor/banquehydro/events" -> ((req: Req) => Reply.json(Data.epoch(JsArray(list("events", "code" -> "code")(req))))))
}

/** Data API, tap water: tap.dao.Aqua6boTapWaterDao. Installations hold their monitoring points,
 * which hold their samplings; only the points and samplings asked are kept. The towns of the
 * points: city.dao.Aqua6boCityDao. */
object TapWater {
  val file = "tapwater.json"
  def samplings(req: Req): Reply = {
    val installations = Data.where(Data.records(file, "installations"), req, "stationType" -> "type", "departmentCode" -> "departmentCode")
    Reply.json(Data.epoch(JsArray(installations.flatMap { installation =>
      val points = (installation \ "points").as[Seq[JsObject]]
        .filter(p => req.get("code").forall(c => Seq(installation, p).exists(Data.text(_, "code").contains(c))))
        .filter(p => req.get("cityCode").forall(c => Data.text(p, "inseeCode").contains(c)))
        .map(p => p + ("samplings" -> JsArray(Data.between((p \ "samplings").as[Seq[JsObject]], "time", req.get("beginDate"), req.get("endDate")))))
        .filter(p => (p \ "samplings").as[JsArray].value.nonEmpty)
      if (points.isEmpty) None else Some(installation + ("points" -> JsArray(points)))
    })))
  }
  def city(req: Req): Reply = req.get("code").flatMap(_ => Data.where(Data.records(file, "cities"), req, "code" -> "code").headOption)
    .fold(Reply.notFound)(Reply.json)
  val routes: Seq[(String, Req => Reply)] = Seq("/aqua6bo/data/tapWater/samplingsInBdd" -> samplings, "/aqua6bo/data/city" -> city)
}

/** The alvoria API (ALVORIA_URL): each path is a collection of records in alvoria.json, named
 * after the path. Every query parameter other than size, page, fields, format and sort filters on
 * the field of its name (comma-separated values); date_debut_X and date_fin_X bound the field
 * date_X (or date_debut_X); sort (asc or desc) orders them on their first date_ field. Pages of
 * `size` records (20000 when absent, the API's maximum), with an absolute `next` link. */
object Alvoria {
  val file = "alvoria.json"
  val pageSize = 20000
  val control = Set("size", "page", "fields", "format", "sort")

  def collection(name: String)(req: Req): Reply = {
    val names = req.params.map(_._1).filterNot(p => control(p) || p.startsWith("date_"))
    val bounds = req.params.collect { case (p, v) if p.startsWith("date_debut_") || p.startsWith("date_fin_") =>
      val x = p.stripPrefix("date_debut_").stripPrefix("date_fin_")
      (x, p.startsWith("date_debut_"), Data.millis(v))
    }
    val recs = Data.where(Data.records(file, name), req, names.map(n => n -> n): _*).filter(r => bounds.forall { case (x, lower, bound) =>
      Data.date(r, "date_" + x).orElse(Data.date(r, "date_debut_" + x)).exists(d => bound.forall(b => if (lower) d >= b else d <= b))
    })
    val byDate = req.get("sort").fold(recs)(_ => recs.sortBy(r => r.fields.collectFirst { case (f, v) if f.startsWith("date_") => Data.text(v).flatMap(Data.millis) }.flatten))
    val sorted = if (req.get("sort").contains("desc")) byDate.reverse else byDate
    val fields = req.get("fields").map(_.split(",").map(_.trim).toSet)
    val (items, next) = Data.page(sorted.map(r => fields.fold(r)(fs => JsObject(r.fields.filter(f => fs(f._1))))), req, pageSize)
    Reply.json(JsObject(Seq("count" -> JsNumber(recs.size), "data" -> JsArray(items)) ++ next.map("next" -> JsString(_))))
  }

  val routes: Seq[(String, Req => Reply)] = Seq("niveaux_nappes/chroniques", "niveaux_nappes/chroniques_tr", "niveaux_nappes/stations",
    "qualite_nappes/stations", "qualite_nappes/analyses", "hydrometrie/referentiel/stations").map(c => s"/alvoria/api/v1/$c" -> collection(c) _)
}

/** WFS GetFeature (BRGM_GEOLOGIE_URL, BRGM_CATALOGUE_URL, NORSAVO_STQ_URL): the features of
 * TYPENAME in the service's data file, kept by the filter's PropertyIsEqualTo / PropertyIsLike,
 * paged by STARTINDEX and maxFeatures (or COUNT), cut to PROPERTYNAME; GML, or GeoJSON when
 * outputFormat asks for json. */
object Wfs {
  def getFeature(file: String)(req: Req): Reply = {
    val typeName = req.get("TYPENAME").getOrElse("")
    val filter = req.get("FILTER").map(scala.xml.XML.loadString)
    val recs = Data.records(file, typeName).filter(r => filter.forall(matches(r, _)))
    val start = req.int("STARTINDEX").getOrElse(0)
    val props = req.get("PROPERTYNAME").map(_.split(",").map(_.trim).toSet)
    val page = recs.slice(start, start + req.int("maxFeatures").orElse(req.int("COUNT")).getOrElse(1000))
      .map(r => props.fold(r)(ps => JsObject(r.fields.filter(f => ps(f._1)))))
    if (req.get("outputFormat").exists(_.toLowerCase.contains("json")))
      Reply.json(Json.obj("type" -> "FeatureCollection", "features" -> page.map(p => Json.obj("type" -> "Feature", "properties" -> p))))
    else Reply.xml("<wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ms=\"http://mapserver.gis.umn.edu/mapserver\">" +
      page.map(r => s"<gml:featureMember><ms:$typeName>" + r.fields.map { case (k, v) => s"<ms:$k>${escape(Data.text(v).getOrElse(""))}</ms:$k>" }.mkString +
        s"</ms:$typeName></gml:featureMember>").mkString + "</wfs:FeatureCollection>")
  }

  def attr(node: scala.xml.Node, name: String, default: String): String =
    node.attributes.asAttrMap.collectFirst { case (k, v) if k.equalsIgnoreCase(name) => v }.getOrElse(default)

  def matches(r: JsObject, filter: scala.xml.Node): Boolean =
    (filter \\ "PropertyIsEqualTo").forall(c => Data.text(r, (c \ "PropertyName").text.trim).contains((c \ "Literal").text.trim)) &&
      (filter \\ "PropertyIsLike").forall { c =>
        val (wild, single) = (attr(c, "wildCard", "*"), attr(c, "singleChar", "."))
        val regex = (c \ "Literal").text.trim.map(ch => if (ch.toString == wild) ".*" else if (ch.toString == single) "." else java.util.regex.Pattern.quote(ch.toString)).mkString
        Data.text(r, (c \ "PropertyName").text.trim).exists(_.matches(regex))
      }

  val routes: Seq[(String, Req => Reply)] = Seq(
    "/brgm/geologie" -> getFeature("brgm.json") _,
    "/brgm/catalogue" -> getFeature("brgm.json") _,
    "/norsavo/stq" -> getFeature("norsavo.json") _)
}

/** The ADES web service (ADES_URL): station descriptions (siq/PointEau, `codes`), quality samples
 * (siq/Prelevement) and piezometric measures (sies/MesurePiezo) of a station (`code`), from
 * `dateDebut` on (both included). Codes are compared without their designation (the part after "/").
 * Records come from ades.json and are answered as XML: each field an element, each array a repeated
 * element. A station listed in "unavailable" makes the service answer 503. */
object Ades {
  val file = "ades.json"

  def code(value: String): String = value.split("/")(0).trim.toUpperCase
  def code(rec: JsObject): String = code(Data.text(rec, "CdNationalPointEau").getOrElse(""))

  def xml(js: JsValue): String = js match {
    case JsObject(fields) => fields.map {
      case (k, JsArray(items)) => items.map(i => s"<$k>${xml(i)}</$k>").mkString
      case (k, v) => s"<$k>${xml(v)}</$k>"
    }.mkString
    case other => escape(Data.text(other).getOrElse(""))
  }

  def answer(collection: String, root: String, element: String, day: String, hour: String)(req: Req): Reply = {
    val codes = req.get("codes").orElse(req.get("code")).getOrElse("").split(",").map(code).filter(_.nonEmpty).toSet
    val from = req.get("dateDebut").flatMap(Data.millis)
    if (Data.records(file, "unavailable").exists(r => codes(code(r)))) Reply(503, "Service Unavailable", "text/plain")
    else Reply.xml(s"<$root>" + Data.records(file, collection).filter(r => codes(code(r)) && from.forall(f =>
      Data.text(r, day).flatMap(d => Data.millis(d + Data.text(r, hour).fold("")("T" + _))).exists(_ >= f)))
      .map(r => s"<$element>${xml(r)}</$element>").mkString + s"</$root>")
  }

  val routes: Seq[(String, Req => Reply)] = Seq(
    "/ades/siq/PointEau" -> answer("stations", "PointsEau", "PointEau", "", "") _,
    "/ades/siq/Prelevement" -> answer("samples", "Prelevements", "Prelevement", "DateDebPrelevement", "HeureDebPrelevement") _,
    "/ades/sies/MesurePiezo" -> answer("measures", "MesuresPiezo", "MesurePiezo", "DateMesurePiezo", "HeureMesurePiezo") _)
}
