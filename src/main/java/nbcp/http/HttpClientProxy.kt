/*
 * Turns calls on an annotated interface into HTTP requests through a JDK dynamic proxy. create
 * wraps the interface, and invoke takes the verb and path template from the method's annotation.
 * It fills placeholders, query pairs, headers and the JSON body from annotated arguments, then
 * appends them to the configured base URL. It sends synchronously on one shared client and decodes
 * a 2xx body into the method's generic return type. A failure is rethrown naming the call, or
 * becomes null for NonThrow methods.
 */
package nbcp.http

import nbcp.base.comm.MyJsonUtil
import nbcp.http.annotation.*
import org.springframework.core.env.Environment
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Performs the calls of an [HttpClient] interface from its annotations, against the URL set under
 * `app.http-client.<key>.url`, read at each call.
 */
class HttpClientProxy private constructor(private val type: Class<*>, private val env: Environment) : InvocationHandler {
    companion object {
        private val client = java.net.http.HttpClient.newHttpClient()

        fun <T> create(type: Class<T>, env: Environment): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type), HttpClientProxy(type, env)))

        private fun encode(value: Any) = URLEncoder.encode(value.toString(), Charsets.UTF_8)
    }

    private val key = type.getAnnotation(HttpClient::class.java).value

    override fun invoke(proxy: Any, method: Method, arguments: Array<out Any?>?): Any? {
        // Java passes null rather than an empty array when a method has no parameters.
        val args = arguments ?: arrayOf()
        if (method.isDefault) return InvocationHandler.invokeDefault(proxy, method, *args)
        // Object methods are answered locally, so equals, hashCode and toString never go out over
        // HTTP.
        if (method.declaringClass == Any::class.java) return when (method.name) {
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            else -> "${type.simpleName}(${key})"
        }

        val (verb, template) = method.getAnnotation(Get::class.java)?.let { "GET" to it.value }
            ?: method.getAnnotation(Post::class.java)?.let { "POST" to it.value }
            ?: method.getAnnotation(Delete::class.java)?.let { "DELETE" to it.value }
            ?: throw UnsupportedOperationException("${type.simpleName}.${method.name} has no @Get, @Post or @Delete")
        var path = template
        val query = mutableListOf<String>()
        val request = HttpRequest.newBuilder()
        var body = HttpRequest.BodyPublishers.noBody()
        // A null argument is skipped entirely, so an optional query parameter is left out rather
        // than sent as the text null.
        method.parameters.forEachIndexed { i, parameter ->
            val value = args[i] ?: return@forEachIndexed
            parameter.getAnnotation(PathVariable::class.java)?.let {
                // Restoring the slash keeps a multi-segment name as path segments:
                // library/nginx:1.25 becomes library/nginx%3A1.25.
                path = path.replace("{${it.value.ifEmpty { parameter.name }}}", encode(value).replace("%2F", "/"))
            }
            parameter.getAnnotation(RequestParam::class.java)?.let {
                query.add(encode(it.value.ifEmpty { parameter.name }) + "=" + encode(value))
            }
            parameter.getAnnotation(RequestHeader::class.java)?.let { request.header(it.value, value.toString()) }
            if (parameter.isAnnotationPresent(RequestBody::class.java)) {
                request.header("Content-Type", "application/json")
                body = HttpRequest.BodyPublishers.ofString(MyJsonUtil.toJson(value))
            }
        }
        val url = env.getRequiredProperty("app.http-client.$key.url").trimEnd('/') + path +
                (if (query.isEmpty()) "" else "?" + query.joinToString("&"))

        try {
            val response = client.send(request.uri(URI.create(url)).method(verb, body).build(), HttpResponse.BodyHandlers.ofString())
            // A non-2xx status fails here and is caught below, so it is wrapped or swallowed just
            // like a transport error.
            check(response.statusCode() in 200..299) { "answered ${response.statusCode()}: ${response.body()}" }
            // A void method, or an empty body such as a 204 answer, returns null without parsing.
            if (method.returnType == Void.TYPE || response.body().isBlank()) return null
            return MyJsonUtil.fromJson(response.body(), method.genericReturnType)
        } catch (e: Exception) {
            // NonThrow turns every failure here, JSON decoding errors included, into null.
            if (method.isAnnotationPresent(NonThrow::class.java)) return null
            throw IllegalStateException("${type.simpleName}.${method.name} $verb $url ${e.message ?: e}", e)
        }
    }
}
