/*
 * Mutable occurrence count for one value, incremented in place during aggregation.
 */
package au.com.dorredor.udfs

case class ModeCount(var count: Long)
