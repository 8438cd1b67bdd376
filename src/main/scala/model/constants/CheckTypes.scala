/*
 * Names the three check result strings: success, alert and failure.
 */
package model.constants

object CheckTypes {
  implicit val SUCCESS = "success"
  implicit val ALERT = "alert"
  implicit val FAILURE = "failure"
}
