/*
 * Gives each element type (Int, Long, Double, Float, Byte, Short and BigDecimal) one implicit
 * ArrayOps instance that reads, writes and grows the matching typed buffer inside a GenericArray.
 * The trait's shared methods (growth, allocation, median and concat) are written once and reach
 * the buffer only through each instance's array, assign and createArray. Appending grows the
 * buffer in steps of the array's bufferIncrementSize and writes at index length. Median sorts the
 * used prefix in place before picking the middle elements, so it reorders the stored values.
 */
package au.com.dorredor.udfs

import java.util.Arrays

trait ArrayOps[A] {

  // Grows the buffer by chunkSize whenever it cannot hold size elements
  def ensureSize(arr: Array[A], size: Int, chunkSize: Int): Array[A] = {
    // A null buffer yields a fresh one of chunkSize slots.
    if (arr == null) {
      createArray(chunkSize)
    } else if (arr.length < size) {
      // Example: a 4-slot buffer asked to hold 5 becomes 5 + chunkSize slots, which is 13 with a
      // chunk of 8, so the next several appends need no copy; old contents keep their positions.
      val newArr = createArray(size + chunkSize)
      Array.copy(arr, 0, newArr, 0, arr.length)
      newArr
    } else {
      arr
    }
  }

  def assign(g: GenericArray, arr: Array[A]): GenericArray

  def createArray(size: Int): Array[A]

  /**
   * Replaces whatever buffer the array held for this type with a fresh zeroed one of exactly size
   * slots, then returns the same GenericArray.
   */
  def allocate(g: GenericArray, size: Int): GenericArray = {
    val arr = createArray(size)
    assign(g, arr)
    g
  }

  def append(g: GenericArray, v: A)

  def array(g: GenericArray): Array[A]

  def sort(g: GenericArray)

  def median(g: GenericArray): Number = {
    // Sorting happens in place on the first length elements, so calling median reorders the stored
    // values; slots beyond length are not touched.
    sort(g)
    val arr = array(g)
    val windowSize = g.length
    if (windowSize > 0) {
      // Even count: with 4 elements the middle pair sits at indices 2 and 1, which are summed and
      // divided by 2.0.
      if (windowSize % 2 == 0) {
        val index = windowSize / 2
        medianAverage(arr(index), arr(index - 1), 2.0)
      } else {
        // Odd count: the middle element plus zero, divided by one
        val index = (windowSize + 1) / 2 - 1
        // With 5 elements, (5 + 1) / 2 - 1 picks index 2.
        medianAverage(arr(index), zero, 1.0)
      }
    } else {
      // An empty array has no median and yields null rather than a number.
      null
    }
  }

  def medianAverage(v1: A, v2: A, div: Double): Number

  val zero: A

  /**
   * The result takes the left side's data type and has length l.length + r.length; left elements
   * come first, then right ones starting at offset l.length.
   */
  def concat(l: GenericArray, r: GenericArray): GenericArray = {
    val newArr = GenericArray.build(l.dataType, l.length + r.length)
    // Copies are skipped for an empty side, so that side's buffer is not read at all.
    if(l.length > 0) Array.copy(array(l), 0, array(newArr), 0, l.length)
    if(r.length > 0) Array.copy(array(r), 0, array(newArr), l.length, r.length)
    newArr
  }

}

object ArrayImplicits {

  implicit val intArrayOps = new ArrayOps[Int] {
    val zero = 0
    def assign(g: GenericArray, arr: Array[Int]) = {
      g.intArr = arr
      g
    }

    def createArray(size: Int) = new Array[Int](size)

    def append(g: GenericArray, v: Int) = {
      // Capacity is checked for one more element and the possibly new buffer is stored back before
      // the write at index length; the element count itself is not changed here.
      assign(g, ensureSize(array(g), g.length + 1, g.bufferIncrementSize))
      array(g)(g.length) = v
    }

    def array(g: GenericArray) = g.intArr

    def sort(g: GenericArray) = Arrays.sort(array(g), 0, g.length)

    // Converting v1 to Double first makes the addition happen in Double, so two large Ints do not
    // wrap before the division.
    def medianAverage(v1: Int, v2: Int, div: Double): Number = (v1.toDouble + v2) / div

  }

  implicit val longArrayOps = new ArrayOps[Long] {
    val zero = 0L

    def assign(g: GenericArray, arr: Array[Long]) = {
      g.longArr = arr
      g
    }

    def createArray(size: Int) = new Array[Long](size)

    def append(g: GenericArray, v: Long) = {
      assign(g, ensureSize(array(g), g.length + 1, g.bufferIncrementSize))
      array(g)(g.length) = v
    }

    def array(g: GenericArray) = g.longArr

    def sort(g: GenericArray) = Arrays.sort(array(g), 0, g.length)

    def medianAverage(v1: Long, v2: Long, div: Double): Number = (v1 + v2) / div

  }

  implicit val doubleArrayOps = new ArrayOps[Double] {
    val zero = 0.0

    def assign(g: GenericArray, arr: Array[Double]) = {
      g.doubleArr = arr
      g
    }

    def createArray(size: Int) = new Array[Double](size)

    def append(g: GenericArray, v: Double) = {
      assign(g, ensureSize(array(g), g.length + 1, g.bufferIncrementSize))
      array(g)(g.length) = v
    }

    def array(g: GenericArray) = g.doubleArr

    def sort(g: GenericArray) = Arrays.sort(array(g), 0, g.length)

    def medianAverage(v1: Double, v2: Double, div: Double): Number = (v1 + v2) / div

  }

  implicit val floatArrayOps = new ArrayOps[Float] {
    val zero = 0.0f

    def assign(g: GenericArray, arr: Array[Float]) = {
      g.floatArr = arr
      g
    }

    def createArray(size: Int) = new Array[Float](size)

    def append(g: GenericArray, v: Float) = {
      assign(g, ensureSize(array(g), g.length + 1, g.bufferIncrementSize))
      array(g)(g.length) = v
    }

    def array(g: GenericArray) = g.floatArr

    def sort(g: GenericArray) = Arrays.sort(array(g), 0, g.length)

    def medianAverage(v1: Float, v2: Float, div: Double): Number = (v1 + v2) / div

  }

  implicit val byteArrayOps = new ArrayOps[Byte] {
    val zero: Byte = 0

    def assign(g: GenericArray, arr: Array[Byte]) = {
      g.byteArr = arr
      g
    }

    def createArray(size: Int) = new Array[Byte](size)

    def append(g: GenericArray, v: Byte) = {
      assign(g, ensureSize(array(g), g.length + 1, g.bufferIncrementSize))
      array(g)(g.length) = v
    }

    def array(g: GenericArray) = g.byteArr

    def sort(g: GenericArray) = Arrays.sort(array(g), 0, g.length)

    // Byte operands are widened to Int before adding, so the sum cannot wrap within Byte range.
    def medianAverage(v1: Byte, v2: Byte, div: Double): Number = (v1 + v2) / div

  }

  implicit val shortArrayOps = new ArrayOps[Short] {
    val zero: Short = 0

    def assign(g: GenericArray, arr: Array[Short]) = {
      g.shortArr = arr
      g
    }

    def createArray(size: Int) = new Array[Short](size)

    def append(g: GenericArray, v: Short) = {
      assign(g, ensureSize(array(g), g.length + 1, g.bufferIncrementSize))
      array(g)(g.length) = v
    }

    def array(g: GenericArray) = g.shortArr

    def sort(g: GenericArray) = Arrays.sort(array(g), 0, g.length)

    // Short operands are widened to Int before adding, so the sum cannot wrap within Short range.
    def medianAverage(v1: Short, v2: Short, div: Double): Number = (v1 + v2) / div

  }

  implicit val decimalArrayOps = new ArrayOps[BigDecimal] {
    val zero: BigDecimal = 0

    def assign(g: GenericArray, arr: Array[BigDecimal]) = {
      g.decimalArr = arr
      g
    }

    def createArray(size: Int) = new Array[BigDecimal](size)

    def append(g: GenericArray, v: BigDecimal) = {
      assign(g, ensureSize(array(g), g.length + 1, g.bufferIncrementSize))
      array(g)(g.length) = v
    }

    def array(g: GenericArray) = g.decimalArr

    // BigDecimal is an object type, so the sort passes Ordering as the Comparator over the object
    // array, limited to the first length elements.
    def sort(g: GenericArray) = Arrays.sort(array(g), 0, g.length, Ordering[BigDecimal])

    def medianAverage(v1: BigDecimal, v2: BigDecimal, div: Double): Number = (v1 + v2) / div

  }

}
