/*
 * Carries optional default values for a quality import, three as text and eight as integer codes,
 * each left as None unless supplied.
 */
package model

case class ImportQualityDefaultValueFind(
     sampler : Option[String] = None,
     producer : Option[String]= None,
     labo: Option[String]= None,
     support: Option[Int]= None,
     fraction: Option[Int] = None,
     status: Option[Int] = None,
     qualification: Option[Int] = None,
     codeDeterminateur: Option[Int] = None,
     contactPrev: Option[Int] = None,
     contactDeterminateur: Option[Int] = None,
     method: Option[Int] = None)
