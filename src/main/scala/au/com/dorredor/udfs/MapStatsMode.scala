/*
 * Finds the most frequent value of a column as a Spark typed imperative aggregate. `update` counts
 * values into a mutable map from value to `ModeCount`. A map input adds each entry's value as its
 * key's count, an array adds one per element, and any other value adds one. Partial maps travel
 * between stages as length-prefixed unsafe rows written by `serialize` and read back by
 * `deserialize`. `merge` sums their counts, and `eval` returns a key with the largest count.
 */
package au.com.dorredor.udfs

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}

import org.apache.spark.sql.catalyst.expressions.aggregate.TypedImperativeAggregate
import org.apache.spark.sql.catalyst.expressions.{Expression, ExpressionDescription, UnsafeProjection, UnsafeRow}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.{ArrayData, MapData}
import org.apache.spark.sql.types.{ArrayType, DataType, LongType, MapType}

import scala.collection.mutable

@ExpressionDescription(
  usage = """
      _FUNC_(col) - Takes as its argument a set of values from `col` and returns the value that occurs with the greatest frequency. If more than one mode exists, chooses one and returns only that one value.
                    This function can be passed a map or an array. If map is passed, it is expected that the value in the map value pair is the number of occureences
                    of the value in the set of values.
                    If array is passed the count is aggregated from the values in the array, as well.

      """)
case class MapStatsMode(child: Expression, mutableAggBufferOffset: Int = 0, inputAggBufferOffset: Int = 0) extends TypedImperativeAggregate[mutable.Map[Any, ModeCount]] {


  def this(child: Expression) = this(child, 0, 0)

  /**
   * When several keys share the top count, the one returned depends on hash map iteration order.
   */
  override lazy val deterministic: Boolean = false

  override def prettyName: String = "map_stats_mode"

  override def withNewMutableAggBufferOffset(newMutableAggBufferOffset: Int): MapStatsMode =
    copy(mutableAggBufferOffset = newMutableAggBufferOffset)

  override def withNewInputAggBufferOffset(newInputAggBufferOffset: Int): MapStatsMode =
    copy(inputAggBufferOffset = newInputAggBufferOffset)

  override def children: Seq[Expression] = Seq(child)

  override def nullable: Boolean = true

  /**
   * The result has the map's key type or the array's element type, otherwise the input's own type.
   * For example, map<string,int> yields string.
   */
  override lazy val dataType: DataType = child.dataType match {
    case MapType(keyType, _, _) => keyType
    case ArrayType(elementType, _) => elementType
    case other => other

  }
  /**
   * For map input this is the count type. Counts are read as `Number` and widened to long.
   */
  private lazy val mapValueType = child.dataType match {
    case MapType(_, valueType, _) => valueType
    case ArrayType(elementType, _) => elementType
    case other => other
  }

  /**
   * Null keys are skipped. The key is copied before insertion because values such as unsafe
   * strings can point into reused row memory and would otherwise change under the map.
   */
  private def addValueToAggBuffer(buffer: mutable.Map[Any, ModeCount], v: Any)(increment: Long) = {
    if (v != null) {
      buffer.get(v).fold{
        val modeCount = ModeCount(increment)
        buffer += InternalRow.copyValue(v) -> modeCount
        modeCount

      } {c =>
        c.count = c.count + increment
        c
      }
    }
  }

  override def createAggregationBuffer(): mutable.Map[Any, ModeCount] = mutable.Map[Any, ModeCount]()

  override def update(buffer: mutable.Map[Any, ModeCount], input: InternalRow): mutable.Map[Any, ModeCount] = {
    val value = child.eval(input)
    if (value != null) {
      value match {
        case md:MapData =>
          // A null count counts as one. For example, {"a"->3, "b"->null} adds 3 to a and 1 to b.
          md.foreach(dataType, mapValueType, (e, c) => addValueToAggBuffer(buffer, e)(if (c == null) 1L else c.asInstanceOf[Number].longValue))
        case ad:ArrayData =>
          ad.foreach(dataType, (i, e) => addValueToAggBuffer(buffer, e)(1L) )
        case _ => addValueToAggBuffer(buffer, value)(1L)
      }
    }
    buffer
  }

  override def merge(buffer: mutable.Map[Any, ModeCount], other: mutable.Map[Any, ModeCount]): mutable.Map[Any, ModeCount] = {
    // Keys found only in `buffer` keep their entries, and shared keys get summed counts. For
    // example, buffer a->2 with other a->3, b->1 gives a->5, b->1.
    buffer ++ other.map{ case (k, v) => (k -> ModeCount(v.count + buffer.getOrElse(k, ModeCount(0)).count))}
  }

  override def eval(buffer: mutable.Map[Any, ModeCount]): Any = {
    if (buffer.isEmpty) {
      null
    } else {
      // `maxBy` keeps the first maximum it meets in iteration order.
      buffer.maxBy { case (_, ModeCount(count)) => count } match {
        case (key, _) => key
      }
    }
  }

  override def serialize(obj: mutable.Map[Any, ModeCount]): Array[Byte] = {
    // Scratch space that `writeToStream` uses to copy rows not backed by a byte array.
    val buffer = new Array[Byte](4096)
    val bos = new ByteArrayOutputStream()
    val out = new DataOutputStream(bos)
    try {
      val projection = UnsafeProjection.create(Array[DataType](dataType, LongType))
      // Write pairs in counts map to byte buffer.

      obj.map{case (key, ModeCount(count)) => InternalRow(key, count)}.foreach { row =>
        val unsafeRow = projection.apply(row)
        // Each record is its byte size followed by an unsafe row of (key, count).
        out.writeInt(unsafeRow.getSizeInBytes)
        unsafeRow.writeToStream(out, buffer)
      }
      // The -1 sentinel ends the stream, which `deserialize` relies on to stop reading.
      out.writeInt(-1)
      out.flush()
      bos.toByteArray
    } finally {
      out.close()
      bos.close()
    }
  }

  override def deserialize(bytes: Array[Byte]): mutable.Map[Any, ModeCount] = {
    val bis = new ByteArrayInputStream(bytes)
    val ins = new DataInputStream(bis)
    val counts = mutable.Map[Any, ModeCount]()
    try {
      var sizeOfNextRow = ins.readInt()
      // Any negative size ends the loop. It must match the sentinel written by `serialize`.
      while (sizeOfNextRow >= 0) {
        val bs = new Array[Byte](sizeOfNextRow)
        ins.readFully(bs)
        val row = new UnsafeRow(2)
        // Each row wraps its own fresh array, so keys read from it stay valid after the next
        // iteration.
        row.pointTo(bs, sizeOfNextRow)
        // Insert the pairs into counts map.
        val key = row.get(0, dataType)
        val count = row.get(1, LongType).asInstanceOf[Long]
        counts += key -> ModeCount(count)
        sizeOfNextRow = ins.readInt()
      }
      counts
    } finally {
      ins.close()
      bis.close()
    }
  }
}
