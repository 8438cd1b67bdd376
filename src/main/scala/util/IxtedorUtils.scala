/*
 * Data-type constants and rounding of optional measures.
 */
package util

import ixtedor.constant.IxtedorConstants.{DATA_TYPE_BRUTE, DATA_TYPE_DATA, DATA_TYPE_VALIDATE}

object IxtedorUtils {
  def getListOfDataTypes: Seq[String] = Seq(DATA_TYPE_VALIDATE, DATA_TYPE_DATA, DATA_TYPE_BRUTE)

  def getArroundMeasure(measure: Option[Double]): Option[Double] = {
    measure match {
      // BigDecimal(x) goes through the double's decimal string, so 2.345 rounds half-up to 2.35.
      case Some(x) => Option[Double](BigDecimal(x).setScale(2, BigDecimal.RoundingMode.HALF_UP).toDouble)
      case None => None
    }
  }
}
