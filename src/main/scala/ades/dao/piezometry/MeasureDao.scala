package ades.dao.piezometry

import java.sql.Connection

import ades.model.sies.Measure

/** The piezometric measures of each station, one table per BSS code. */
trait MeasureDao {

  /** Adds the measures that the station's table does not hold yet. */
  def insert(bss: String, rawData: Seq[Measure]): Unit

  def valueExists(bssCode: String, measure: Measure)(implicit c: Connection): Boolean

  /** Deletes the measures from the earliest given one onward. */
  def delete(bssCode: String, measures: Seq[Measure]): Unit

  def getLastMeasure(bssCode: String): Option[Measure]

  protected def createTableIfNotPresent(bssCode: String): Unit
}
