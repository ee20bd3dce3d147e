/*
 * Registers an expression class as a SQL function in a Spark session. expression reaches
 * FunctionRegistry's own expression method through Reflector and returns a name paired with its
 * info and builder. registerFunction hands that result to the session's function registry.
 */
package au.com.dorredor.udfs

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.analysis.FunctionRegistry
import org.apache.spark.sql.catalyst.expressions.ExpressionInfo

import scala.reflect.ClassTag

class Registry(spark: SparkSession){
  def expression[T](name: String)(implicit ct: ClassTag[T]): (String, (ExpressionInfo, FunctionRegistry.FunctionBuilder)) = {
    val method = Reflector.findMethod(FunctionRegistry, "expression")
    // The arguments are the name, false and the class tag, and the untyped reflective result is
    // cast to the expected nested tuple.
    method(name, false, ct).asInstanceOf[(String, (ExpressionInfo, FunctionRegistry.FunctionBuilder))]
  }

  def registerFunction[T](name:String)(implicit ct: ClassTag[T]):Unit = {
    val (funcName, (expr, builder)) = expression[T](name)
    spark.sessionState.functionRegistry.registerFunction(FunctionIdentifier(funcName), expr, builder)
  }
}

object Registry {
  def apply(spark: SparkSession): Registry = new Registry(spark)
}
