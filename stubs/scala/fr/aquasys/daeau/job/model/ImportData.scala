// Stand-in for the maker's job library: the typed measures of the imports that no job calls yet.
package fr.aquasys.daeau.job.model

case class PiezometryData()

case class QualityOperation()

case class InstallationData()
