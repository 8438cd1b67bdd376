// Stand-in for the maker's utilities: resolving referential codes.
package fr.aquasys.utils

import fr.aquasys.daeau.referentials.norsavoCode.dao.NorsavoCodeDao
import fr.aquasys.daeau.referentials.norsavoCode.model.NorsavoCode

object ReferentialUtil {
  /** The field's code equal to the code given or named as the reference; else the code given, as a number. */
  def getNorsavoCodeFromCodeOrReference(codes: Seq[NorsavoCode], field: String, code: String, reference: Option[String],
                                        norsavoCodeDao: NorsavoCodeDao): Int =
    codes.filter(_.field == field).find(n => n.code.toString == code.trim || reference.exists(_.trim == n.name))
      .map(_.code).getOrElse(code.trim.toInt)
}
