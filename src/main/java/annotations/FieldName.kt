package annotations

/**
 * Names the JSON key of a model field when it differs from the property name.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class FieldName(val value: String)
