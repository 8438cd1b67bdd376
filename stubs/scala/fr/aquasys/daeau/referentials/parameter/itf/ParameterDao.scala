// Stand-in for the maker's referential library: the water-quality parameters.
package fr.aquasys.daeau.referentials.parameter.itf

import javax.inject.Inject
import play.api.db.Database

class ParameterDao @Inject()(database: Database)
