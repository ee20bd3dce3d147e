/*
 * Tests the SQL functions that UdfExtensions adds when it is set as spark.sql.extensions. The
 * companion object builds local sessions, and callAll and allResults check that every function
 * resolves. Each test writes its rows to the temp view t and compares the collected rows.
 * statsMode2 also inspects the optimized plan for the repartition that the extension inserts.
 */
package au.com.dorredor.udfs

import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.RepartitionByExpression
import org.junit.Assert._
import org.junit.Test

object UdfExtensionsTest {
  // Two cores and two shuffle partitions, so that each aggregate's buffers are serialized and merged.
  def session(set: SparkSession.Builder => SparkSession.Builder): SparkSession =
    // The caller's settings go on top of the shared defaults; getOrCreate reuses a session that
    // already exists in the JVM, so spark.sql.extensions only takes effect if set before the first
    // session.
    set(SparkSession.builder().master("local[2]").config("spark.sql.shuffle.partitions", 2)
      .config("spark.ui.enabled", false).config("spark.driver.host", "localhost")).getOrCreate()

  /**
   * Lazy, so the session with the extension is built only when a test here first uses it.
   */
  lazy val spark: SparkSession = session(_.config("spark.sql.extensions", classOf[UdfExtensions].getName))

  // Calls every function once over 1, 2, 3; an AnalysisException where they are not registered.
  def callAll(s: SparkSession): Seq[Any] = s.range(1, 4).selectExpr("median(id)", "stats_mode(id % 2)",
    "stats_mode2(id % 2)", "map_stats_mode(id % 2)", "sum(regexp_count(cast(id as string), '2'))",
    "sum(array_elem_counts(array('a', 'a'))['a'])").head.toSeq

  /**
   * Over 1, 2, 3: median 2.0; id % 2 gives 1, 0, 1, so each mode is 1; only "2" contains '2'; each
   * row counts 'a' twice, so the sum is 6.
   */
  val allResults: Seq[Any] = Seq(2.0, 1L, 1L, 1L, 1L, 6L)
}

class UdfExtensionsTest {
  import UdfExtensionsTest._
  import spark.implicits._

  /**
   * Replaces view t on every call, so each query sees only the data passed with it.
   */
  private def sql(query: String, data: DataFrame): Seq[Row] = {
    data.createOrReplaceTempView("t")
    spark.sql(query).collect().toSeq
  }

  @Test def extensionRegistersInEverySession(): Unit = {
    assertEquals(allResults, callAll(spark))
    // A new session shares the context but has fresh state, so this checks that the extension
    // applies to it too.
    assertEquals(allResults, callAll(spark.newSession()))
  }

  @Test def regexpCount(): Unit = {
    // Matches don't overlap, so "aa" occurs twice in "aaaa"; a null in either column gives null.
    val data = Seq(("abcabc", "b"), ("aaaa", "aa"), ("abc", "x"), (null, "b"), ("abc", null)).toDF("s", "r")
    assertEquals(Seq(Row(2), Row(2), Row(0), Row(null), Row(null)), sql("select regexp_count(s, r) from t", data))
  }

  @Test def arrayElemCounts(): Unit = {
    val data = Seq(Seq("a", "b", "a"), Seq.empty[String], null).toDF("a")
    assertEquals(Seq(Map("a" -> 2, "b" -> 1), Map(), null), sql("select array_elem_counts(a) from t", data).map(_.getMap(0)))
  }

  @Test def median(): Unit = {
    // A buffer increment of 1 makes the buffer grow on every value.
    val ints = Seq((1, Some(3)), (1, Some(1)), (1, None), (1, Some(2)), (2, Some(4)), (2, Some(1)), (3, None),
      (4, Some(1500000000)), (4, Some(1600000000)))
    // Nulls are skipped: k 2 averages 4 and 1 to 2.5, and k 4 averages two ints whose sum passes
    // Int.MaxValue without overflowing.
    assertEquals(Seq(Row(1, 2.0), Row(2, 2.5), Row(3, null), Row(4, 1.55e9)),
      sql("select k, median(v, 1) from t group by k order by k", ints.toDF("k", "v")))

    val decimals = Seq((1, "1"), (1, "2"), (1, "4"), (2, "1.5"), (2, "2.25"), (3, null)).toDF("k", "v")
      .selectExpr("k", "cast(v as decimal(10,2)) v")
    // Inputs 1.5 and 2.25 average 1.875, which rounds to the input's scale of 2 as 1.88.
    assertEquals(Seq(Row(1, new java.math.BigDecimal("2.00")), Row(2, new java.math.BigDecimal("1.88")), Row(3, null)),
      sql("select k, median(v) from t group by k order by k", decimals))
    // Precision above 18, from 0.000 up, over four partitions.
    assertEquals(Seq(Row(new java.math.BigDecimal("500.000"))),
      sql("select median(v, 7) from t", spark.range(0, 1001, 1, 4).selectExpr("cast(id as decimal(20,3)) v")))
  }

  @Test def statsMode(): Unit = {
    val data = Seq((1, Some(1)), (1, Some(2)), (1, None), (1, Some(1)), (1, None), (1, None), (2, None)).toDF("k", "v")
    // For k 1, null is most frequent but ignored, so 1 (twice) beats 2.
    assertEquals(Seq(Row(1, 1), Row(2, null)), sql("select k, stats_mode(v) from t group by k order by k", data))
  }

  @Test def statsMode2(): Unit = {
    // Neither partition's most frequent value is the group's: x x x y y | z z z y y.
    val data = Seq("x", "x", "x", "y", "y", "z", "z", "z", "y", "y").map((1, _)).toDF("k", "v")
    assertEquals(Seq(Row(1, "y")), sql("select k, stats_mode2(v) from t group by k", data))

    def distributedBy(from: String): Seq[Seq[String]] =
      // Collects the columns that each RepartitionByExpression in the optimized plan partitions
      // by.
      spark.sql(s"select k, stats_mode2(v) from $from group by k").queryExecution.optimizedPlan
        .collect { case r: RepartitionByExpression => r.partitionExpressions.flatMap(_.references.map(_.name)) }
    assertEquals(Seq(Seq("v")), distributedBy("t"))
    // An input already distributed by v gets no second repartition.
    assertEquals(Seq(Seq("v")), distributedBy("(select * from t distribute by v)"))
    // An input distributed by k is repartitioned by k and v.
    assertEquals(Seq(Seq("k", "v")), distributedBy("(select * from t distribute by k)"))
  }

  @Test def mapStatsMode(): Unit = {
    def mode(data: DataFrame): Any = sql("select map_stats_mode(c) from t", data).head.get(0)
    // A null count counts one, so b (three times one) outnumbers a (2).
    val counts = Seq[Map[String, Integer]](Map("a" -> 2), Map("b" -> null), Map("b" -> null), Map("b" -> null))
    assertEquals("b", mode(counts.toDF("c")))
    // Array elements are counted one by one: y twice beats x once.
    assertEquals("y", mode(Seq(Seq("x", "y"), Seq("y")).toDF("c")))
    assertEquals(5, mode(Seq(5, 5, 6).toDF("c")))
  }
}
