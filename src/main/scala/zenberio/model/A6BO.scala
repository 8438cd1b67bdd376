/*
 * Declares code-only JSON records for seven kinds of site, each in its own subpackage with a
 * Jsonx-generated Format named read that parses an object with a code string. Only BasiasSite and
 * STEP also expose reads, a Reads of a JSON array built from that Format by Reads.seq, for bodies
 * that arrive as a list. The other five parse only a single object through their implicit read.
 */
package zenberio.model

import ai.x.play.json.Jsonx
import play.api.libs.json.{Format, Reads}

package basias {
  case class A6BO_BasiasSite(code: String)

  object A6BO_BasiasSite {
    implicit val read: Format[A6BO_BasiasSite] = Jsonx.formatCaseClass[A6BO_BasiasSite]
    /**
     * Reads.seq applies read to every array element and fails on the whole array if any element
     * lacks a code.
     */
    val reads: Reads[Seq[A6BO_BasiasSite]] = Reads.seq(read)
  }
}

package cavity {
  case class A6BO_Cavity(code: String)

  object A6BO_Cavity {
    implicit val read: Format[A6BO_Cavity] = Jsonx.formatCaseClass[A6BO_Cavity]
  }
}

package fish {
  case class A6BO_FishStation(code: String)

  object A6BO_FishStation {
    implicit val read: Format[A6BO_FishStation] = Jsonx.formatCaseClass[A6BO_FishStation]
  }
}

package flow {
  case class A6BO_ObstacleFlow(code: String)

  object A6BO_ObstacleFlow {
    implicit val read: Format[A6BO_ObstacleFlow] = Jsonx.formatCaseClass[A6BO_ObstacleFlow]
  }
}

package soil {
  case class A6BO_PollutedSoil(code: String)

  object A6BO_PollutedSoil {
    implicit val read: Format[A6BO_PollutedSoil] = Jsonx.formatCaseClass[A6BO_PollutedSoil]
  }
}

package step {
  case class A6BO_STEP(code: String)

  object A6BO_STEP {
    implicit val read: Format[A6BO_STEP] = Jsonx.formatCaseClass[A6BO_STEP]
    val reads: Reads[Seq[A6BO_STEP]] = Reads.seq(read)
  }
}

package withdraw {
  case class A6BO_WithdrawStation(code: String)

  object A6BO_WithdrawStation {
    implicit val read: Format[A6BO_WithdrawStation] = Jsonx.formatCaseClass[A6BO_WithdrawStation]
  }
}
