/*
 * Collects values of one Spark SQL numeric type into a typed array and computes their median.
 * GenericArray.build pairs a dataType with a size and passes allocation to the matching ArrayOps
 * instance. Values then arrive through appendRow, which reads a column of an UnsafeRow, or through
 * append, which takes a boxed Number. Partial arrays are merged with concat, and median or foreach
 * read the result. Every operation is a function value picked from dataType when the instance is
 * built, and all of them share the private arrLength counter.
 */
package au.com.dorredor.udfs

import org.apache.spark.sql.types._
import org.apache.spark.sql.catalyst.expressions.UnsafeRow

import au.com.dorredor.udfs.ArrayImplicits._

object GenericArray {

  /**
   * Supported types are Integer, Long, Double, Float, Byte, Short and DecimalType. DecimalType()
   * matches every precision and scale, and any other type, such as StringType, throws a
   * MatchError. The new GenericArray keeps the default bufferIncrementSize, and size goes only to
   * allocate.
   */
  def build(dataType: org.apache.spark.sql.types.DataType, size: Int) =
    dataType match {
      case IntegerType => implicitly[ArrayOps[Int]].allocate(GenericArray(dataType), size)
      case LongType    => implicitly[ArrayOps[Long]].allocate(GenericArray(dataType), size)
      case DoubleType  => implicitly[ArrayOps[Double]].allocate(GenericArray(dataType), size)
      case FloatType   => implicitly[ArrayOps[Float]].allocate(GenericArray(dataType), size)
      case ByteType    => implicitly[ArrayOps[Byte]].allocate(GenericArray(dataType), size)
      case ShortType   => implicitly[ArrayOps[Short]].allocate(GenericArray(dataType), size)
      case DecimalType()   => implicitly[ArrayOps[BigDecimal]].allocate(GenericArray(dataType), size)
    }
}

/**
 * The seven array fields start null, and this class never reads or writes them itself; ArrayOps
 * does. The function vals below match on dataType while the object is being constructed, so an
 * unsupported type fails with a MatchError at construction rather than at first use.
 */
case class GenericArray(dataType: DataType
                       ,bufferIncrementSize:Int = 10000
                       ,var intArr:Array[Int] = null
                       ,var longArr:Array[Long] = null
                       ,var doubleArr:Array[Double] = null
                       ,var floatArr:Array[Float] = null
                       ,var byteArr:Array[Byte] = null
                       ,var shortArr:Array[Short] = null
                       ,var decimalArr:Array[BigDecimal] = null
                         ) {

  // Number of elements in use, independent of the backing array's size
  private var arrLength = 0                       

  def length(): Int = arrLength
  /**
   * Returns this so that concat can set the combined length in the same expression.
   */
  def setLength(i: Int) = { arrLength = i; this }

  // The type-specific operations below are chosen once from dataType
  val appendRow: Int => UnsafeRow => Unit = dataType match {
    // Curried: appendRow(i) fixes the column index, and the function it returns is applied to each
    // row. The count rises only after the ArrayOps append returns, so an append that throws leaves
    // length unchanged.
    case IntegerType => (i:Int) => (v: UnsafeRow) => {implicitly[ArrayOps[Int]].append(this, v.getInt  (i)); arrLength += 1}
    case LongType    => (i:Int) => (v: UnsafeRow) => {implicitly[ArrayOps[Long]].append(this, v.getLong (i)); arrLength += 1}
    case DoubleType  => (i:Int) => (v: UnsafeRow) => {implicitly[ArrayOps[Double]].append(this, v.getDouble(i)); arrLength += 1}
    case FloatType   => (i:Int) => (v: UnsafeRow) => {implicitly[ArrayOps[Float]].append(this, v.getFloat (i)); arrLength += 1}
    case ByteType    => (i:Int) => (v: UnsafeRow) => {implicitly[ArrayOps[Byte]].append(this, v.getByte  (i)); arrLength += 1}
    case ShortType   => (i:Int) => (v: UnsafeRow) => {implicitly[ArrayOps[Short]].append(this, v.getShort (i)); arrLength += 1}
    // Decimals are read with this column type's own precision and scale, then converted to
    // BigDecimal before they are stored.
    case dec: DecimalType   => (i:Int) => (v: UnsafeRow) => {implicitly[ArrayOps[BigDecimal]].append(this, v.getDecimal(i,dec.precision,dec.scale).toBigDecimal); arrLength += 1}
  }

  val append: Number => Unit = dataType match {
    // Narrows through Number's conversion methods, so a Double 3.7 appended to an IntegerType
    // array is stored as 3.
    case IntegerType => (v: Number) => {implicitly[ArrayOps[Int]].append(this, v.intValue); arrLength += 1}
    case LongType    => (v: Number) => {implicitly[ArrayOps[Long]].append(this, v.longValue); arrLength += 1}
    case DoubleType  => (v: Number) => {implicitly[ArrayOps[Double]].append(this, v.doubleValue); arrLength += 1}
    case FloatType   => (v: Number) => {implicitly[ArrayOps[Float]].append(this, v.floatValue); arrLength += 1}
    case ByteType    => (v: Number) => {implicitly[ArrayOps[Byte]].append(this, v.byteValue); arrLength += 1}
    case ShortType   => (v: Number) => {implicitly[ArrayOps[Short]].append(this, v.shortValue); arrLength += 1}
    // Unlike the other cases, this one casts instead of converting, so a Number that is not a
    // BigDecimal, such as an Integer, throws ClassCastException.
    case DecimalType()  => (v: Number) => {implicitly[ArrayOps[BigDecimal]].append(this, v.asInstanceOf[BigDecimal]); arrLength += 1}
  }

  val concat: GenericArray => GenericArray = dataType match {
    // The new length comes from the two counters, not from the array ArrayOps returns. For
    // example, 3 elements concatenated with 4 give a length of 7.
    case IntegerType => (r: GenericArray) => { implicitly[ArrayOps[Int]].concat(this, r).setLength(length+r.length) }
    case LongType    => (r: GenericArray) => { implicitly[ArrayOps[Long]].concat(this, r).setLength(length+r.length) }
    case DoubleType  => (r: GenericArray) => { implicitly[ArrayOps[Double]].concat(this, r).setLength(length+r.length) }
    case FloatType   => (r: GenericArray) => { implicitly[ArrayOps[Float]].concat(this, r).setLength(length+r.length) }
    case ByteType    => (r: GenericArray) => { implicitly[ArrayOps[Byte]].concat(this, r).setLength(length+r.length) }
    case ShortType   => (r: GenericArray) => { implicitly[ArrayOps[Short]].concat(this, r).setLength(length+r.length) }
    case DecimalType()  => (r: GenericArray) => { implicitly[ArrayOps[BigDecimal]].concat(this, r).setLength(length+r.length) }
  }

  /**
   * The result is typed as Number whatever the element type, so callers must convert it
   * themselves.
   */
  val median: () => Number = dataType match {
    case IntegerType => () => implicitly[ArrayOps[Int]].median(this)
    case LongType    => () => implicitly[ArrayOps[Long]].median(this)
    case DoubleType  => () => implicitly[ArrayOps[Double]].median(this)
    case FloatType   => () => implicitly[ArrayOps[Float]].median(this)
    case ByteType    => () => implicitly[ArrayOps[Byte]].median(this)
    case ShortType   => () => implicitly[ArrayOps[Short]].median(this)
    case DecimalType()  => () => implicitly[ArrayOps[BigDecimal]].median(this)
  }

 /**
  * Visits only the first length elements, never any unused slots in the backing array. Each value
  * reaches f boxed as Any.
  */
 val foreach: (Any => Unit) => Unit  = dataType match {
    case IntegerType => (f: Any => Unit) => {
      val arr = implicitly[ArrayOps[Int]].array(this)
      for(i <- 0 until length) f(arr(i))
    }
    case LongType    =>  (f: Any => Unit) => {
      val arr = implicitly[ArrayOps[Long]].array(this)
      for(i <- 0 until length) f(arr(i))
    }
    case DoubleType  =>  (f: Any => Unit) => {
      val arr = implicitly[ArrayOps[Double]].array(this)
      for(i <- 0 until length) f(arr(i))
    }
    case FloatType   =>  (f: Any => Unit) => {
      val arr = implicitly[ArrayOps[Float]].array(this)
      for(i <- 0 until length) f(arr(i))
    }
    case ByteType    =>  (f: Any => Unit) => {
      val arr = implicitly[ArrayOps[Byte]].array(this)
      for(i <- 0 until length) f(arr(i))
    }
    case ShortType   =>  (f: Any => Unit) => {
      val arr = implicitly[ArrayOps[Short]].array(this)
      for(i <- 0 until length) f(arr(i))
    }
    case DecimalType()  =>  (f: Any => Unit) => {
      val arr = implicitly[ArrayOps[BigDecimal]].array(this)
      for(i <- 0 until length) f(arr(i))
    }
  }

}
