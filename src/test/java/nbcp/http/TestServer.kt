package nbcp.http

import com.sun.net.httpserver.HttpServer
import org.springframework.boot.autoconfigure.EnableAutoConfiguration
import org.springframework.boot.test.context.runner.ApplicationContextRunner
import org.springframework.context.annotation.Configuration
import java.net.InetSocketAddress
import java.net.URI

/**
 * An HTTP server on 127.0.0.1 for the tests: records each request and answers the next of
 * [answers], (status, JSON), in order.
 */
class TestServer : AutoCloseable {
    /**
     * Header keys come normalized by the server: the first letter is upper case and the rest
     * lower, so Content-Type reads as "Content-type".
     */
    class Call(val method: String, val uri: URI, val headers: Map<String, List<String>>, val body: String)

    /**
     * Auto-configuration is enabled so that the library's own configuration makes the beans under
     * test.
     */
    @Configuration
    @EnableAutoConfiguration
    class App

    val calls = mutableListOf<Call>()
    val answers = ArrayDeque<Pair<Int, String>>()

    /**
     * Port 0 takes a free port, so tests can run side by side.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            calls.add(Call(exchange.requestMethod, exchange.requestURI, exchange.requestHeaders, exchange.requestBody.readAllBytes().decodeToString()))
            // Every request needs a queued answer; an empty queue throws inside the handler.
            val (status, json) = answers.removeFirst()
            val bytes = json.toByteArray()
            // -1 means no body at all; 0 would start a chunked body.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /** Runs [test] with a bean that the library's auto-configuration made, pointed at this server. */
    fun <T> with(type: Class<T>, test: (T) -> Unit) {
        val url = "http://127.0.0.1:${server.address.port}"
        ApplicationContextRunner().withUserConfiguration(App::class.java)
            .withPropertyValues("app.http-client.docker-client.url=$url", "app.http-client.nexus.url=$url")
            .run { test(it.getBean(type)) }
    }

    override fun close() = server.stop(0)
}
