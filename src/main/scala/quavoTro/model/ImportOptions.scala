package quavoTro.model

/**
 * How an import writes its measures: integrationMode is one of constant.ImportMode (None imports by
 * date, inserting or updating).
 */
case class ImportOptions(integrationMode: Option[String] = None, methodId: Option[Int] = None)
