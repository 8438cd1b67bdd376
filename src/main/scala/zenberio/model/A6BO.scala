/** The stations and sites that the data API gives by code; the DAOs name no field but the code. */
package zenberio.model

import play.api.libs.json.{Json, Reads}

package basias {
  case class A6BO_BasiasSite(code: String)

  object A6BO_BasiasSite {
    implicit val read: Reads[A6BO_BasiasSite] = Json.reads[A6BO_BasiasSite]
    val reads: Reads[Seq[A6BO_BasiasSite]] = Reads.seq(read)
  }
}

package cavity {
  case class A6BO_Cavity(code: String)

  object A6BO_Cavity {
    implicit val read: Reads[A6BO_Cavity] = Json.reads[A6BO_Cavity]
  }
}

package fish {
  case class A6BO_FishStation(code: String)

  object A6BO_FishStation {
    implicit val read: Reads[A6BO_FishStation] = Json.reads[A6BO_FishStation]
  }
}

package flow {
  case class A6BO_ObstacleFlow(code: String)

  object A6BO_ObstacleFlow {
    implicit val read: Reads[A6BO_ObstacleFlow] = Json.reads[A6BO_ObstacleFlow]
  }
}

package soil {
  case class A6BO_PollutedSoil(code: String)

  object A6BO_PollutedSoil {
    implicit val read: Reads[A6BO_PollutedSoil] = Json.reads[A6BO_PollutedSoil]
  }
}

package step {
  case class A6BO_STEP(code: String)

  object A6BO_STEP {
    implicit val read: Reads[A6BO_STEP] = Json.reads[A6BO_STEP]
    val reads: Reads[Seq[A6BO_STEP]] = Reads.seq(read)
  }
}

package withdraw {
  case class A6BO_WithdrawStation(code: String)

  object A6BO_WithdrawStation {
    implicit val read: Reads[A6BO_WithdrawStation] = Json.reads[A6BO_WithdrawStation]
  }
}
