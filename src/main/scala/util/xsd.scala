/*
 * Loads an XSD schema from a models directory named by an environment variable and validates an
 * XML node against it, returning a numeric status and a message. validate calls analyse for a
 * Validator, installs a handler that collects every warning and error message, and maps the
 * outcome to 404 for a missing schema file, 200 for no messages, 409 for collected messages and
 * 500 for an exception during validation.
 */
package util

import java.io.{File, StringReader}

import javax.xml.transform.stream.StreamSource
import javax.xml.validation.{SchemaFactory, Validator}
import constant.JobState.INFO
import fr.aquasys.utils.JobLogUtil
import org.xml.sax.{ErrorHandler, SAXParseException}

import scala.xml.Node

object xsd {

  /**
   * Name of the environment variable that holds the models path, not the path itself.
   */
  val modelDirectory = "MODELS_DIRECTORY"

  /**
   * Reads the schema from <models>/XSD/<xsd>; returns None if that file is missing and throws if
   * the variable is unset. jobExecutionId only controls logging.
   */
  def analyse(xsd: String, jobExecutionId: Option[Long])(implicit JobLogUtil: JobLogUtil): Option[Validator] = {
    val schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema")
    sys.env.get(modelDirectory) match {

      case Some(directory) =>

        val file: File = new File(directory + File.separator + "XSD" + File.separator + xsd)

        if (jobExecutionId.isDefined) {
          JobLogUtil.log(jobExecutionId.get, INFO, "modèle xsd : " + xsd, " ")
        }
        if (!file.exists()) {
          // fichier XSD absent
          return None
        }

        // Schema parse failures propagate from here, and validate calls analyse outside its try,
        // so they reach the caller instead of becoming 500.
        val mySchema = schemaFactory.newSchema(file)
        Some(mySchema.newValidator())
      case _ => {
        //THROW EXCEPTION unknown env variable
        throw new Exception("Unknown environment variable")
      }
    }
  }

  def validate(xmlFile: Node, xsd: String, jobExecutionId: Option[Long])(implicit JobLogUtil: JobLogUtil): (Int, String) = {
    // Messages are prepended, so the joined 409 text lists them newest first.
    var exceptions = List[String]()
    analyse(xsd, jobExecutionId) match {
      case None => (404, "Undefined xsd " + xsd)
      case Some(valid) => {
        try {
          // No handler method rethrows, so even a warning alone ends in 409.
          valid.setErrorHandler(new ErrorHandler {
            def warning(exception: SAXParseException) {
              exceptions ::= exception.getMessage
            }

            def fatalError(exception: SAXParseException) {
              exceptions  ::= exception.getMessage
            }

            def error(exception: SAXParseException) {
              exceptions  ::= exception.getMessage
            }
          })
          // The node is serialized to a string and parsed again for validation.
          valid.validate(new StreamSource(new StringReader(xmlFile.toString)))
          if (exceptions.isEmpty) {
            if (jobExecutionId.isDefined) {
              JobLogUtil.log(jobExecutionId.get, INFO, "validation xsd ok", " ")
            }
            (200, "")
          }
          else
            (409, exceptions.mkString("\n"))
        } catch {
          case e: Exception => {
            if (jobExecutionId.isDefined) {
              JobLogUtil.log(jobExecutionId.get, constant.JobState.ERROR, e.getMessage, " ")
            }
            (500, "Validation error")
          }
        }

      }
    }
  }

}
