/*
 * Null-safe helpers counting regex matches in a string and occurrences of each array element.
 */
package au.com.dorredor.udfs

object Udfs {

  /**
   * Matches don't overlap, so "aaa" with "aa" counts 1.
   */
  def regexp_count(str: String, reg: String): Integer = if (str == null || reg == null) null else reg.r.findAllIn(str).length

  def array_elem_counts(arr: Seq[String]): Map[String, Int] = if (arr == null) null else arr.groupBy(identity).map{case (v, a) => v -> a.length}


}
