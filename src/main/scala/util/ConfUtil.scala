/*
 * Loads the application configuration and keeps it rendered once as a concise JSON-style string.
 */
package util

import com.typesafe.config.{ConfigFactory, ConfigRenderOptions}

object ConfUtil {

  val conf: String = ConfigFactory.load().root().render(ConfigRenderOptions.concise())
}
