// Stand-in for fr.aquasys.aqua6bo.models.establishment.Address: the address parts util.AddressUtils joins into a query.
package fr.aquasys.aqua6bo.models.establishment

case class Address(laneNumber: Option[String], repeatIndex: Option[String], laneType: Option[String],
                   laneLabel: Option[String], cityCode: Option[String])
