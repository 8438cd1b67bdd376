package ades.model

import scala.xml.Node

/**
 * A contributor (intervenant) as read from an import: its database id, name, SIRET or Norsavo code,
 * the other descriptive fields of the Norsavo contributor record, and the job execution that read it.
 */
case class Contributor(id: Int,
                       name: String,
                       siret: Option[String],
                       norsavo: Option[String],
                       mnemonic: Option[String],
                       status: Option[String],
                       creationDate: Option[String],
                       updateDate: Option[String],
                       author: Option[String],
                       postBox: Option[String],
                       street: Option[String],
                       place: Option[String],
                       city: Option[String],
                       department: Option[String],
                       comment: Option[String],
                       activities: Option[String],
                       postalCode: Option[String],
                       phone: Option[String],
                       fax: Option[String],
                       website: Option[String],
                       email: Option[String],
                       legalStatus: Option[String],
                       parent: Option[String],
                       cityCode: Option[String],
                       jobExecutionId: Option[Long])

object Contributor {
  /**
   * Reads an Intervenant element: CdIntervenant is a SIRET when its schemeAgencyID says so (or,
   * without a scheme, when it has 14 characters), else a Norsavo code.
   */
  def parseAdes(node: Node): Contributor = {
    val codeNode = node \ "CdIntervenant"
    val code = codeNode.text.trim
    val scheme = (codeNode \ "@schemeAgencyID").text.trim.toUpperCase
    val isSiret = if (scheme.nonEmpty) scheme == "SIRET" else code.length == 14
    def opt(label: String) = Some((node \ label).text.trim).filter(_.nonEmpty)
    Contributor(0, opt("NomIntervenant").getOrElse(code),
      if (isSiret) Some(code) else None, if (isSiret) None else Some(code),
      opt("MnIntervenant"), None, None, None, None, None, None, None, None, None, None, None, None, None, None, None,
      None, None, None, None, None)
  }
}
