package util

object StationUtil {

  /**
   * None is false, and only lengths 10, 8, 13 and 14 can pass.
   */
  def isStationCodeBssOrBssId(chaine : Option[String]): Boolean = {
    chaine match {
      case Some(c) => {
        if (c.length == 10) {
          // Any 10-character code starting with "BSS" in any case is accepted without checking the
          // rest.
          if (c.toUpperCase.startsWith("BSS"))
            true
          else {
            // Ancien format : 5 chiffres, 1 lettre, 4 chiffres
            if (c.matches("([0-9]{5}[a-zA-Z]{1}[0-9]{4})")) true
              // Format pour forage de reconnaissance : ZZA0000001
            else c.toUpperCase.contains("ZZ")
          }
        } else if (c.length == 13) { // Nouveau format BSS où le premier caractère est un 0
          // The leading "0" is required in addition to the 13 digits.
          if (c.startsWith("0") && c.matches("([0-9]{13})"))
            true
          else
            false
        } else if (c.length == 8) { // Nouveau format BSS : 1 caractère (chiffre ou lettre), 7 chiffres
          if (c.matches("([a-zA-Z0-9]{1}[0-9]{7})"))
            true
          else
            false
        } else if (c.length == 14) { // ID BSS : 14 chiffres
          if (c.matches("([0-9]{14})"))
            true
          else
            false
        } else false
      }
      case _ => false
    }
  }

}
