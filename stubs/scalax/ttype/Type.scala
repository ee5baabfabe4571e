// Small stand-in for an outside type library (scalax.ttype): only the members funspec uses.
package scalax.ttype

trait Type { def isBaseType(): Boolean }

trait TypeDef[T] { def t: T }
