/*
 * Computes the most frequent value of a column as a Spark typed aggregate whose per-group state is
 * a mutable map from value to ModeCount. update counts each non-null input, merge adds the counts
 * of two partial maps and then keeps only the entry with the largest count, and eval returns that
 * entry's key, or null when nothing was counted. Between stages, serialize writes only the top
 * entry as length-prefixed unsafe rows of (value, count) ending in -1, and deserialize reads them
 * back into a fresh map. The DistributeBy trait reports the child column as the expressions to
 * distribute by.
 */
package au.com.dorredor.udfs

import java.io.{ ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream }

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{ Expression, ExpressionDescription, UnsafeProjection, UnsafeRow }
import org.apache.spark.sql.catalyst.expressions.aggregate.TypedImperativeAggregate
import org.apache.spark.sql.types.{ DataType, LongType }

trait DistributeBy {
  def distributeBy: Seq[Expression]
}

@ExpressionDescription(
  usage =
    """
      _FUNC_(col) - Takes as its argument a set of values from `col` and returns the value that occurs with the greatest frequency. If more than one mode exists, chooses one and returns only that one value.

      """)
case class StatsMode2(child: Expression, mutableAggBufferOffset: Int = 0, inputAggBufferOffset: Int = 0) extends TypedImperativeAggregate[scala.collection.mutable.Map[Any, ModeCount]]
  with DistributeBy {

  def this(child: Expression) = this(child, 0, 0)

  override def distributeBy: Seq[Expression] = children

  /**
   * Marked non-deterministic because on ties the chosen value depends on map iteration order.
   */
  override lazy val deterministic: Boolean = false

  override def prettyName: String = "stats_mode2"

  override def withNewMutableAggBufferOffset(newMutableAggBufferOffset: Int): StatsMode2 =
    copy(child = child, mutableAggBufferOffset = newMutableAggBufferOffset)

  override def withNewInputAggBufferOffset(newInputAggBufferOffset: Int): StatsMode2 =
    copy(child = child, inputAggBufferOffset = newInputAggBufferOffset)

  override def children: Seq[Expression] = Seq(child)

  override def transformDown(rule: PartialFunction[Expression, Expression]): Expression = {
    super.transformDown(rule)
  }

  override def nullable: Boolean = true

  override lazy val dataType: DataType = child.dataType

  override def createAggregationBuffer(): scala.collection.mutable.Map[Any, ModeCount] = {
    scala.collection.mutable.Map()
  }

  override def update(
    buffer: scala.collection.mutable.Map[Any, ModeCount],
    input: InternalRow): scala.collection.mutable.Map[Any, ModeCount] = {
    // A key's first occurrence stores a copy of the value, so the key does not share storage with
    // a reused input row; later occurrences increment the stored ModeCount in place.
    val value = child.eval(input)

    // Ignore null values
    if (value != null) {
      buffer.get(value).fold({
        val modeCount = ModeCount(1)
        buffer += (InternalRow.copyValue(value) -> modeCount)
        modeCount
      })(c => {
        c.count = c.count + 1
        c
      })
    }
    buffer
  }

  override def merge(
    buffer: scala.collection.mutable.Map[Any, ModeCount],
    other: scala.collection.mutable.Map[Any, ModeCount]): scala.collection.mutable.Map[Any, ModeCount] = {

    // Counts for shared keys are added. For example, a buffer of {a:3, b:1} and other of {b:4}
    // give {a:3, b:5}, which the next step reduces to {b:5}.
    val merged = buffer ++ other.map { case (k, v) => k -> ModeCount(v.count + buffer.getOrElse(k, ModeCount(0)).count) }
    // Keep only the most frequent entry
    if (merged.nonEmpty)
      scala.collection.mutable.Map(merged.maxBy(_._2.count))
    else
      merged
  }

  override def eval(
    buffer: scala.collection.mutable.Map[Any, ModeCount]): Any = if (buffer.isEmpty) null else buffer.maxBy(_._2.count)._1

  override def serialize(obj: scala.collection.mutable.Map[Any, ModeCount]): Array[Byte] = {
    // Scratch space that writeToStream uses when copying row bytes to the stream.
    val buffer = new Array[Byte](4096)
    val bos = new ByteArrayOutputStream()
    val out = new DataOutputStream(bos)
    try {
      // Write pairs in counts map to byte buffer.

      val projection = UnsafeProjection.create(Array[DataType](child.dataType, LongType))
      val rows = if (obj.nonEmpty) {
        // Only the single most frequent pair is written, so the deserialized map holds at most one
        // entry.
        scala.collection.mutable.Map(obj.maxBy(_._2.count))
      } else
        obj
      rows.map { case (key, count) => InternalRow(key, count.count) }.foreach { row =>
        val unsafeRow = projection.apply(row)
        out.writeInt(unsafeRow.getSizeInBytes)
        unsafeRow.writeToStream(out, buffer)
      }
      // The -1 marks the end of the rows, and deserialize stops reading at it.
      out.writeInt(-1)
      out.flush()

      bos.toByteArray
    } finally {
      out.close()
      bos.close()
    }
  }

  override def deserialize(bytes: Array[Byte]): scala.collection.mutable.Map[Any, ModeCount] = {
    val bis = new ByteArrayInputStream(bytes)
    val ins = new DataInputStream(bis)

    try {
      val counts = createAggregationBuffer()
      // Read unsafe rows from the byte stream.
      var sizeOfNextRow = ins.readInt()
      // Reading continues until the negative end marker; each positive size is followed by exactly
      // that many bytes of one row.
      while (sizeOfNextRow >= 0) {
        val bs = new Array[Byte](sizeOfNextRow)
        ins.readFully(bs)
        // Two fields match the (value, count) layout that serialize's projection produced.
        val row = new UnsafeRow(2)
        row.pointTo(bs, sizeOfNextRow)
        // Insert the pairs into counts map.
        val key = row.get(0, child.dataType)
        val count = row.get(1, LongType)
        counts += (key -> ModeCount(count.asInstanceOf[Long]))
        sizeOfNextRow = ins.readInt()
      }
      counts
    } finally {
      ins.close()
      bis.close()
    }
  }
}
