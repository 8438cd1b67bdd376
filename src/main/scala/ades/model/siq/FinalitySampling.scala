/*
 * Holds a sample id, a qualitometer id and a finality string, with no behaviour.
 */
package ades.model.siq

case class FinalitySampling(
    sampleId: Double,
    finality : String,
    qualitometerId : Double
)
