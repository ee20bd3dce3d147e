package au.com.dorredor.udfs

import org.apache.spark.sql.AnalysisException
import org.junit.Assert._
import org.junit.Test

// Runs in a JVM of its own (Surefire's reuseForks is off): its session is built without the extension.
class UDFInitializerTest {
  @Test def initializeRegistersInThatSessionOnly(): Unit = {
    val spark = UdfExtensionsTest.session(identity)
    val other = spark.newSession()
    UDFInitializer.initialize(spark)
    UDFInitializer.initialize(spark)
    assertEquals(Seq(AggregateDistributeByRule), spark.experimental.extraOptimizations)
    assertEquals(UdfExtensionsTest.allResults, UdfExtensionsTest.callAll(spark))

    assertTrue(other.experimental.extraOptimizations.isEmpty)
    assertThrows(classOf[AnalysisException], () => UdfExtensionsTest.callAll(other))
  }
}
