/*
 * Spark aggregate that returns the most frequent non-null value of its child expression. Each
 * buffer maps a value to its ModeCount: update counts rows into it, merge adds up two buffers, and
 * eval picks the key with the highest count. serialize and deserialize move buffers between stages
 * and must agree on the length-prefixed row format.
 */
package au.com.dorredor.udfs

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.aggregate.TypedImperativeAggregate
import org.apache.spark.sql.catalyst.expressions.{Expression, ExpressionDescription, UnsafeProjection, UnsafeRow}
import org.apache.spark.sql.types.{DataType, LongType}

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}
import scala.collection.mutable

@ExpressionDescription(
  usage =
    """
      _FUNC_(col) - Takes as its argument a set of values from `col` and returns the value that occurs with the greatest frequency. If more than one mode exists, chooses one and returns only that one value.

      """)
case class StatsMode(child: Expression,
                     mutableAggBufferOffset: Int = 0,
                     inputAggBufferOffset: Int = 0) extends TypedImperativeAggregate[mutable.Map[Any, ModeCount]] {

  def this(child: Expression) = this(child, 0, 0)

  /**
   * Ties are broken by map iteration order, which can vary with how partitions are merged, so the
   * result is flagged non-deterministic.
   */
  override lazy val deterministic: Boolean = false

  override def prettyName: String = "stats_mode"

  override def withNewMutableAggBufferOffset(newMutableAggBufferOffset: Int): StatsMode =
    copy(mutableAggBufferOffset = newMutableAggBufferOffset)

  override def withNewInputAggBufferOffset(newInputAggBufferOffset: Int): StatsMode =
    copy(inputAggBufferOffset = newInputAggBufferOffset)

  override def children: Seq[Expression] = Seq(child)

  override def nullable: Boolean = true

  /**
   * The result is one of the input values, so it takes the child's type.
   */
  override lazy val dataType: DataType = child.dataType

  override def createAggregationBuffer(): mutable.Map[Any, ModeCount] = mutable.Map.empty

  override def update(buffer: mutable.Map[Any, ModeCount],
                      input: InternalRow): mutable.Map[Any, ModeCount] = {
    val value = child.eval(input)

    // Nulls are skipped, so an all-null input leaves the map empty and eval returns null.
    if (value != null) {
      buffer.get(value).fold {
        val modeCount = ModeCount(1L)
        // copyValue detaches values such as strings from the input row's memory, which Spark
        // reuses between rows.
        buffer += (InternalRow.copyValue(value) -> modeCount)
        modeCount
      } { c => c.count += 1L; c }
    }

    buffer
  }

  override def merge(buffer: mutable.Map[Any, ModeCount],
                     other: mutable.Map[Any, ModeCount]): mutable.Map[Any, ModeCount] =
    // Keys from other get the summed count in a new ModeCount, and keys only in buffer keep
    // theirs. Example: buffer {a:2,b:1} and other {a:3,c:1} give {a:5,b:1,c:1}.
    buffer ++ other.map { case (k, v) => k -> ModeCount(v.count + buffer.getOrElse(k, ModeCount(0)).count) }

  override def eval(buffer: mutable.Map[Any, ModeCount]): Any =
    if (buffer.isEmpty) {
      null
    } else {
      // When several keys share the top count, maxBy returns the first one in iteration order.
      buffer.maxBy { case (_, ModeCount(count)) => count }._1
    }

  override def serialize(obj: mutable.Map[Any, ModeCount]): Array[Byte] = {
    val buffer = new Array[Byte](4 * 1024)
    val bos = new ByteArrayOutputStream()
    val out = new DataOutputStream(bos)
    try {
      // Each entry becomes a two-field unsafe row, with the key in the child's type and then the
      // count as a long.
      val projection = UnsafeProjection.create(Array[DataType](child.dataType, LongType))
      obj.map { case (key, ModeCount(count)) =>
        InternalRow(key, count)
      }.foreach { row =>
        val unsafeRow = projection.apply(row)
        out.writeInt(unsafeRow.getSizeInBytes)
        unsafeRow.writeToStream(out, buffer)
      }
      // A size of -1 ends the stream, and deserialize stops at any negative size.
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
    val counts = mutable.Map.empty[Any, ModeCount]
    try {
      // Each row is prefixed by its size; a negative size marks the end
      var sizeOfNextRow = ins.readInt()
      while (sizeOfNextRow >= 0) {
        val bs = new Array[Byte](sizeOfNextRow)
        ins.readFully(bs)
        // The field count and types must match the projection used in serialize.
        val row = new UnsafeRow(2)
        row.pointTo(bs, sizeOfNextRow)
        val key = row.get(0, child.dataType)
        val count = row.get(1, LongType).asInstanceOf[Long]
        counts += (key -> ModeCount(count))
        sizeOfNextRow = ins.readInt()
      }
    } finally {
      ins.close()
      bis.close()
    }
    counts
  }
}
