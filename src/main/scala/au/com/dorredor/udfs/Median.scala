package au.com.dorredor.udfs

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}

import org.apache.spark.sql.catalyst.expressions.aggregate.TypedImperativeAggregate
import org.apache.spark.sql.types._
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.expressions.ExpressionDescription
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.catalyst.expressions.UnsafeProjection
import org.apache.spark.sql.catalyst.expressions.UnsafeRow
import org.apache.spark.sql.catalyst.InternalRow

/**
  * Computes the exact median of the raw row values of a numeric column.
  */
@ExpressionDescription(
  usage =
    """
      _FUNC_(col) - Returns the exact median value of numeric column `col`

      """
)
case class Median(child: Expression, bufferIncrementSize: Expression = Literal(0), override val mutableAggBufferOffset: Int = 0, override val inputAggBufferOffset: Int = 0)
  extends TypedImperativeAggregate[GenericArray] {

  def this(child: Expression) = this(child, Literal(0), 0, 0)
  def this(child: Expression, bufferIncrementSize: Expression) = this(child, bufferIncrementSize, 0, 0)

  @transient private lazy val buffIncrementSize: Int = {
    // Evaluated with no input row, so the argument must be a constant number; 0 selects the
    // default buffer.
    bufferIncrementSize.eval().asInstanceOf[java.lang.Number].intValue
  }

  // Returns null for empty inputs
  override def nullable: Boolean = true

  /**
   * Decimal input keeps its precision and scale; every other numeric type yields a double.
   */
  override lazy val dataType: DataType = child.dataType match {
    case d: DecimalType => DecimalType(d.precision, d.scale)
    case _ => DoubleType
  }
  override def children: Seq[Expression] = Seq(child)

  override def createAggregationBuffer(): GenericArray = {
    if (buffIncrementSize == 0)
      new GenericArray(child.dataType)
    else
      new GenericArray(child.dataType, buffIncrementSize)
  }

  private def createPresizedBuffer(size: Int): GenericArray = {
    GenericArray.build(child.dataType, size)
  }

  override def withNewMutableAggBufferOffset(newMutableAggBufferOffset: Int): Median =
    copy(mutableAggBufferOffset = newMutableAggBufferOffset)
  override def withNewInputAggBufferOffset(newInputAggBufferOffset: Int): Median = copy(inputAggBufferOffset = newInputAggBufferOffset)

  override def update(buffer: GenericArray, input: InternalRow): GenericArray = {
    // Null inputs are skipped, so a group of only nulls leaves the buffer empty. Spark's Decimal is
    // no Number, so it is kept as the Scala BigDecimal that GenericArray holds.
    val value = (child.eval(input) match {
      case d: Decimal => d.toBigDecimal
      case v => v
    }).asInstanceOf[java.lang.Number]
    if (value != null) {
      buffer.append(value)
    }
    buffer
  }

  override def merge(buffer: GenericArray, other: GenericArray): GenericArray = {
    buffer concat other
  }

  override def eval(buffer: GenericArray): Any = {
    toCatalyst(buffer.median())
  }

  // Spark reads a DecimalType value as its own Decimal, not as the BigDecimal that GenericArray holds.
  private def toCatalyst(value: Any): Any = value match {
    case bd: BigDecimal => Decimal(bd)
    case v => v
  }

  override def serialize(obj: GenericArray): Array[Byte] = {
    // Scratch space reused by writeToStream for every row.
    val buffer = new Array[Byte](4 << 10)  // 4K
    val bos = new ByteArrayOutputStream()
    val out = new DataOutputStream(bos)
    try {
      val projection = UnsafeProjection.create(Array[DataType](child.dataType))
      // Write buffer size
      out.writeInt(obj.length)
      // Write the elements
      obj.foreach { value =>
        // byte array backed by UnsafeRow doesn't hold all the data, we need to serialize
        // each row separately into the stream.
        val row: InternalRow = InternalRow(toCatalyst(value))
        val unsafeRow = projection.apply(row)
        // Each row is length-prefixed so deserialize can allocate an exact byte array and
        // readFully that many bytes.
        out.writeInt(unsafeRow.getSizeInBytes)
        unsafeRow.writeToStream(out, buffer)
      }
      // The -1 terminator ends the read loop in deserialize, which stops at the first negative
      // size, so it must stay after every element.
      out.writeInt(-1) // mark the end
      out.flush()
      bos.toByteArray
    } finally {
      out.close()
      bos.close()
    }
  }

  override def deserialize(bytes: Array[Byte]): GenericArray = {
    val bis = new ByteArrayInputStream(bytes)
    val ins = new DataInputStream(bis)
    try {
      // The element count written first only presizes the buffer; the loop reads until the
      // terminator.
      val arraySize = ins.readInt()
      val values = createPresizedBuffer(arraySize)

      var sizeOfNextRow = ins.readInt()
      val appender  = values.appendRow(0)
      while (sizeOfNextRow >= 0) {
        val bs = new Array[Byte](sizeOfNextRow)
        ins.readFully(bs)
        // One field, matching the single-column projection used in serialize.
        val row = new UnsafeRow(1)
        row.pointTo(bs, sizeOfNextRow)
        appender.apply(row)

        sizeOfNextRow = ins.readInt()
      }
      values
    } finally {
      ins.close()
      bis.close()
    }
  }

  override def prettyName: String = "median"
}
