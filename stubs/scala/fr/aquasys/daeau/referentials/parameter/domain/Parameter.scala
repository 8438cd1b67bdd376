// Stand-in for the maker's referential library: a water-quality parameter (33 fields, built positionally).
package fr.aquasys.daeau.referentials.parameter

import org.joda.time.DateTime

package object domain {
  type ParameterInput = Parameter
  val ParameterInput: Parameter.type = Parameter
}

package domain {
  case class Parameter(code: String, name: String, field3: Option[String],
                       creationDate: Option[DateTime], lastUpdate: Option[DateTime],
                       field6: Option[String] = None, field7: Option[String] = None, field8: Option[String] = None,
                       field9: Option[String] = None, field10: Option[String] = None, field11: Option[String] = None,
                       field12: Option[String] = None, field13: Option[String] = None, field14: Option[String] = None,
                       field15: Option[String] = None, field16: Option[String] = None, field17: Option[String] = None,
                       field18: Option[String] = None, field19: Option[String] = None,
                       digitizing: Option[String] = None,
                       field21: Option[String] = None, field22: Option[String] = None, field23: Option[String] = None,
                       field24: Option[String] = None, field25: Option[String] = None,
                       codeSiseau: Option[String] = None,
                       field27: Option[String] = None, field28: Option[String] = None, field29: Option[String] = None,
                       field30: Option[String] = None, field31: Option[String] = None, field32: Option[String] = None,
                       idExecution: Option[Long] = None)
}
