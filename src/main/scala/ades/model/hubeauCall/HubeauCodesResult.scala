package ades.model.hubeauCall

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/** A page of station codes from the alvoria API (fields bss_id and code_bss). */
case class HubeauCode(bss_id: Option[String], code_bss: String)

object HubeauCode {
  implicit val format: Format[HubeauCode] = Jsonx.formatCaseClass[HubeauCode]
}

case class HubeauCodesResult(next: Option[String], data: Seq[HubeauCode])

object HubeauCodesResult {
  implicit val format: Format[HubeauCodesResult] = Jsonx.formatCaseClass[HubeauCodesResult]
}
