package keys

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object Keys {
    /**
     * A typed key; made as an anonymous subclass, it reads its type argument from its superclass.
     */
    abstract class Key<T> protected constructor() {
        /**
         * Throws ClassCastException unless the direct superclass is Key with a type argument, as
         * in object : Key<String>() {}.
         */
        val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]

        override fun toString(): String = "Key<${type.typeName}>"
    }
}
