/*
 * Builds optional integer quality defaults for an import from either ALNEBEX or RSDE parameters,
 * copying seven fields unchanged. The companion's implicit Format lets the value be read from and
 * written to JSON.
 */
package model

import ai.x.play.json.Jsonx
import alnebex.model.AlnebexParameters
import play.api.libs.json.Format
import rsde.model.RsdeParameters

/**
 * Every field defaults to None, so callers set only the attributes they have defaults for.
 */
case class ImportQualityDefaultValue(sampler: Option[Int] = None,
                                     producer: Option[Int] = None,
                                     labo: Option[Int] = None,
                                     support: Option[Int] = None,
                                     fraction: Option[Int] = None,
                                     status: Option[Int] = None,
                                     qualification: Option[Int] = None,
                                     codeDeterminateur: Option[Int] = None,
                                     contactPrev: Option[Int] = None,
                                     contactDeterminateur: Option[Int] = None,
                                     method: Option[Int] = None
                                    )

object ImportQualityDefaultValue {
  /**
   * Only the first seven fields are copied, so codeDeterminateur, contactPrev,
   * contactDeterminateur and method always stay None for ALNEBEX imports.
   */
  def parseFromALNEBEXParameters(param: AlnebexParameters): ImportQualityDefaultValue = {
    // Named arguments matter here because every field is Option[Int], so a positional swap would
    // still compile.
    ImportQualityDefaultValue(
      sampler = param.sampler,
      producer = param.producer,
      labo = param.labo,
      support = param.support,
      fraction = param.fraction,
      status = param.status,
      qualification = param.qualification
    )
  }

  /**
   * Maps the same seven fields as the ALNEBEX parser; the four remaining fields always stay None
   * here too.
   */
  def parseFromRsdeParameters(param: RsdeParameters): ImportQualityDefaultValue = {
    // Values pass through as they are, so a None in the RSDE parameters stays None.
    ImportQualityDefaultValue(
      sampler = param.sampler,
      producer = param.producer,
      labo = param.labo,
      support = param.support,
      fraction = param.fraction,
      status = param.status,
      qualification = param.qualification
    )
  }

  /**
   * Despite its name this is a full Format, both reading and writing. Placing it in the companion
   * puts it in implicit scope for Play JSON.
   */
  implicit val jsonReads: Format[ImportQualityDefaultValue] = Jsonx.formatCaseClass[ImportQualityDefaultValue]
}
