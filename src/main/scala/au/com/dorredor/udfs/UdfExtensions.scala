package au.com.dorredor.udfs

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.SparkSessionExtensions

class UdfExtensions extends (SparkSessionExtensions => Unit) {
  def apply(e: SparkSessionExtensions): Unit = {
    // The check rule itself does nothing; it only hooks in to initialize the functions per session
    e.injectCheckRule { spark => {
          // The returned no-op rule means this extension never rejects an analysed plan.
          UDFInitializer.initialize(spark);
          (plan: LogicalPlan) => {}
        }
    }
  }
}
