package au.com.dorredor.udfs

object Udfs {

  /**
   * Counts non-overlapping matches, recompiling the pattern on every call.
   */
  def regexp_count(str: String, reg: String): Int = reg.r.findAllIn(str).length

  /**
   * Empty input yields an empty map.
   */
  def array_elem_counts(arr: Seq[String]): Map[String, Int] = arr.groupBy(identity).map{case (v, a) => v -> a.length}


}
