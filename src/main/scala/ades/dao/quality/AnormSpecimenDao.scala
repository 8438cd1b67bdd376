package ades.dao.quality

import javax.inject.Inject

import ades.model.siq.Specimen
import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import play.api.db.Database

class AnormSpecimenDao @Inject()(database: Database) extends SpecimenDao {
  override def insert(specimen: Specimen): Option[Double] = {
    database.withTransaction { implicit c =>
      // The specimen number is counted per sample: the highest existing number plus one, or 1 when
      // the sample has none. For example, specimens 1, 2 and 3 give 4. The table lock, held until
      // the insert commits, keeps two inserts from reading the same highest number.
      SQL"LOCK TABLE prelevements_echantillons IN SHARE ROW EXCLUSIVE MODE".execute()
      val id = SQL"""
                SELECT COALESCE(MAX(numechantillon), 0) + 1
                FROM prelevements_echantillons
                WHERE numprelevement=${specimen.sampleId}
                LIMIT 1
            """.as(scalar[Double].single)

      // Joda values become java.util.Date so the interpolator can bind them; an absent value is
      // bound as SQL NULL.
      val startDate = specimen.startDate match {
        case Some(value) => Some(value.toDate)
        case _           => None
      }

      val startHour = specimen.startHour match {
        case Some(value) => Some(value.toDate)
        case _           => None
      }

      SQL"""
                INSERT INTO prelevements_echantillons (
                    numechantillon,
                    numprelevement,
                    datedebut,
                    heuredebut,
                    reference,
                    commentaire,
                    methodeconservation,
                    codequalitometre
                ) VALUES (
                    $id,
                    ${specimen.sampleId},
                    $startDate,
                    $startHour,
                    ${specimen.reference},
                    ${specimen.comment},
                    ${specimen.preservationMethod},
                    ${specimen.qualitometerId}
                )
            """.execute()

      // Always Some: the computed number is returned, not read back.
      Some(id)
    }
  }
}
