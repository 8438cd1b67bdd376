/*
 * String values of the hydrometry data types and of the Banque Hydro source name.
 */
package ixtedor.constant

object IxtedorConstants {
  val DATA_TYPE_VALIDATE = "validate"
  val DATA_TYPE_DATA = "data"
  val DATA_TYPE_BRUTE = "brute"
  val BANQUE_HYDRO_SOURCE = "banqueHydro"
}
