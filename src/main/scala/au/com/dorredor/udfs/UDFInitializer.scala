/*
 * Makes custom SQL functions and a planner rule available on a Spark session: initialize adds
 * AggregateDistributeByRule, then registers the plain UDFs and the aggregate functions, the latter
 * through a Registry built from that session.
 */
package au.com.dorredor.udfs

import org.apache.spark.sql.SparkSession

object UDFInitializer {

  private def registerUdfs(spark: SparkSession): Unit = {
    // Each lambda adapts the SQL-visible name to the matching Udfs method.
    spark.udf.register("array_elem_counts",
      (arr: Seq[String]) => Udfs.array_elem_counts(arr)
    )

    spark.udf.register("regexp_count",
      (str: String, reg: String) => Udfs.regexp_count(str, reg)
    )
  }

  private def registerUdafs(spark: SparkSession): Unit = {
    val registry = Registry(spark)

    registry.registerFunction[Median]("median")
    registry.registerFunction[StatsMode]("stats_mode")
    registry.registerFunction[StatsMode2]("stats_mode2")
    registry.registerFunction[MapStatsMode]("map_stats_mode")
  }

  /**
   * UdfExtensions calls this from its injected check rule.
   */
  def initialize(spark: SparkSession): Unit = {
    AggregateDistributeByRule.addRule(spark)
    registerUdfs(spark)
    registerUdafs(spark)
  }
}
