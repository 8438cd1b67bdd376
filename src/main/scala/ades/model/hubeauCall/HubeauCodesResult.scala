package ades.model.hubeauCall

import play.api.libs.json.{Format, Json}

/** One station of an alvoria stations answer: its new (bss_id) and old (code_bss) codes. */
case class HubeauCode(bss_id: Option[String], code_bss: String)

object HubeauCode {
  implicit val format: Format[HubeauCode] = Json.format[HubeauCode]
}

/** An alvoria stations answer: a page of stations and the link to the next page. */
case class HubeauCodesResult(next: Option[String], data: Seq[HubeauCode])

object HubeauCodesResult {
  implicit val format: Format[HubeauCodesResult] = Json.format[HubeauCodesResult]
}
