package rsde

package object model {
  /** The RSDE RPC payload is the ALNEBEX one: campaignId, stations and the base64 fileContent. */
  type RsdeIntegrationParameter = alnebex.model.AlnebexIntegrationParameter
}
