package nbcp.http.annotation

/** A GET to [value], a path whose `{name}` placeholders are filled from [PathVariable]s. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Get(val value: String)

/** A POST to [value]; see [Get]. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Post(val value: String)

/** A DELETE to [value]; see [Get]. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Delete(val value: String)

/** A query parameter; an empty name means the parameter's own name. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequestParam(val value: String = "")

/** Fills the path's `{name}`; an empty name means the parameter's own name. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class PathVariable(val value: String = "")

/**
 * Sent as a header with this name and the argument's text; a null argument sends no header.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequestHeader(val value: String)

/** Sent as the JSON body. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequestBody

/** A failed call returns null instead of throwing. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class NonThrow
