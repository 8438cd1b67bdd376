/*
 * Reads a borehole from a WFS feature node and turns it into an installation of the borehole type.
 * parseInfoTerre takes bss_id as the code, trimmed and possibly empty, and takes code_bss and
 * insee_commune as the optional name and town. toInstallation fills only the code, name, type,
 * town and job execution id.
 */
package infoTerre.model

import fr.aquasys.daeau.installation.domain.InstallationWithLinks
import fr.aquasys.daeau.referentials.norsavoCode.model.NorsavoCode
import util.InfoTerreUtil.INSTALLATION_TYPE_BOREHOLE

import scala.xml.NodeSeq

/** A borehole of the BRGM WFS: its BSS id, its BSS code as its name, and its town. */
case class InfoTerreBorehole(code: String, name: Option[String], townCode: Option[String], jobExecutionId: Int) {

  def toInstallation: InstallationWithLinks = InstallationWithLinks(None, Some(code), name, Some(INSTALLATION_TYPE_BOREHOLE),
    None, None, None, None, None, None, townCode, None, None, None, None, None, None, None, None, None, None, None, None, None,
    None, None, None, Some(jobExecutionId), None, None, None, None, None, None, None, None, None, None, None, None, None)
}

object InfoTerreBorehole {
  /**
   * A blank or missing element gives None, never Some("").
   */
  private def text(node: NodeSeq, name: String): Option[String] = Some((node \ name).text.trim).filter(_.nonEmpty)

  def parseInfoTerre(node: NodeSeq, jobExecutionId: Int, norsavoCodes: Seq[NorsavoCode]): InfoTerreBorehole =
    InfoTerreBorehole((node \ "bss_id").text.trim, text(node, "code_bss"), text(node, "insee_commune"), jobExecutionId)
}
