/*
 * Adds an optimizer rule that, for each Aggregate in a plan, finds DistributeBy aggregate
 * functions and puts a repartition on their expressions beneath the aggregate. It gathers the
 * expressions first, then either appends them to an existing RepartitionByExpression child or
 * wraps the child in a new one. addRule registers the rule in a session's extra optimizations at
 * most once.
 */
package au.com.dorredor.udfs

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.rules.Rule

// Repartitions the input of an aggregate by the expressions requested by its DistributeBy functions,
// unless the child is already partitioned by one of them.
object AggregateDistributeByRule  extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = {
    plan transformDown {
      case agg: Aggregate =>
        var distributeByExpressions: Seq[Expression] = Seq.empty
        val ch = agg.child
        // The rewritten plan is discarded; this pass only collects the DistributeBy expressions
        // into distributeByExpressions.
        agg.transformAllExpressions {
          case e: AggregateExpression =>
            e.aggregateFunction match {
              case f: DistributeBy =>
                ch match {
                  case RepartitionByExpression(c2, _, _) if c2.exists(c => f.distributeBy.exists(_.semanticEquals(c))) => e
                  case _ =>
                    // This overwrites rather than appends, so when several uncovered DistributeBy
                    // functions appear, only the last one visited is used.
                    distributeByExpressions = f.distributeBy
                    e
                }
              case _ => e
            }
        }
        if (distributeByExpressions.nonEmpty) {
          val spark = SparkSession.builder().getOrCreate()

          val rbe = agg.child match {
            case rb:RepartitionByExpression  =>
              val partitionExpressions=rb.partitionExpressions
              // Existing expressions stay first, and only those not semantically equal to one of
              // them are added; a child partitioned by (a) with DistributeBy(b) becomes (a, b).
              rb.copy(partitionExpressions=
                partitionExpressions++distributeByExpressions.filter(c=> !partitionExpressions.exists(_.semanticEquals(c))  )
              )
            case _=> new RepartitionByExpression(distributeByExpressions, agg.child, spark.sessionState.conf.numShufflePartitions)
          }
          agg.copy(child = rbe)
        } else agg
    }
  }

  /**
   * It is synchronized on the object, so concurrent calls cannot register the rule twice in the
   * same session.
   */
  def addRule(sparkSession: SparkSession): Rule[LogicalPlan] = this.synchronized {
    if (!sparkSession.experimental.extraOptimizations.contains(AggregateDistributeByRule)) {
      sparkSession.experimental.extraOptimizations ++= Seq(AggregateDistributeByRule)
    }
    AggregateDistributeByRule
  }
}
