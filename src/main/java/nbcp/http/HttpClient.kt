package nbcp.http

/** Marks an interface whose methods are HTTP calls to the endpoint `app.http-client.<value>.url`. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class HttpClient(val value: String)
