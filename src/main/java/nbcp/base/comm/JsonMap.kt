package nbcp.base.comm

/** A JSON object: property names to any values. */
class JsonMap : LinkedHashMap<String, Any?>()

/** A JSON object whose values are all strings. */
class StringMap : LinkedHashMap<String, String>()

/** Process-wide state shared by the components of the framework. */
object config {
    /** Bitmask of the registered components, see [nbcp.base.enums.MyOqlComponentEnum]. */
    var loadedComponent = 0

    /** Set once a component has printed the startup banner. */
    var logoLoaded = false
}
