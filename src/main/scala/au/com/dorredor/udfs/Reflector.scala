/*
 * Finds a method declared directly on a value's static type by name, and returns a
 * runtime-reflection mirror that calls it on that value.
 */
package au.com.dorredor.udfs

import scala.reflect.ClassTag
import scala.reflect.runtime.{universe => ru}

object Reflector {
  def findMethod[T](obj: T, funcName: String)
                   (implicit ct: ClassTag[T], tt: ru.TypeTag[T]): ru.MethodMirror = {
    val m  = ru.runtimeMirror(obj.getClass.getClassLoader)
    val objType = ru.typeOf[T]
    // decl yields NoSymbol when no member has that name, and asMethod then throws.
    val mn = objType.decl(ru.TermName(funcName)).asMethod
    val im = m.reflect(obj)
    im.reflectMethod(mn)
  }
}
