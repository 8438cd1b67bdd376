// Stand-in for the maker's administration library: injected only, nothing is called on it.
package fr.aquasys.daeau.administration.itf

class SieauParametersDao
