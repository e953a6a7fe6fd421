/*
 * Checks the Nexus client proxy against a local TestServer that answers each call with status 200
 * and the next queued JSON. It verifies query parameters, the Authorization header,
 * continuation-token paging, timestamp parsing and how an asset's version is derived.
 */
package nbcp.http.api

import nbcp.http.TestServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.time.LocalDateTime

class NexusClientTest {
    private val server = TestServer()

    @AfterEach
    fun stop() = server.close()

    private fun nexus(vararg answers: String, test: (NexusClient) -> Unit) {
        server.answers.addAll(answers.map { 200 to it })
        server.with(NexusClient::class.java, test)
    }

    @Test
    fun `getComponents sends auth and repository, pages by token`() = nexus(
        """{"items": [{"group": "org.demo", "name": "app", "version": "1.0", "assets": [{"path": "org/demo/app/1.0/app-1.0.jar"}]}], "continuationToken": "t2"}""",
        """{"items": [], "continuationToken": null}"""
    ) {
        // The first page goes with a null token, so continuationToken is left off its query. The
        // second passes t2 from the first answer.
        val first = it.getComponents("Basic eDp5", "maven-releases", null)
        val last = it.getComponents("Basic eDp5", "maven-releases", first.continuationToken)
        assertEquals(listOf("repository=maven-releases", "repository=maven-releases&continuationToken=t2"), server.calls.map { c -> c.uri.query })
        assertEquals(listOf("Basic eDp5"), server.calls[0].headers["Authorization"])
        assertEquals("org/demo/app/1.0/app-1.0.jar", first.items!![0].assets[0].path)
        assertEquals(null, last.continuationToken)
    }

    @Test
    fun `searchAssets sends filters and version order, reads timestamps and versions`() {
        val maven = """"maven2": {"groupId": "org.demo", "artifactId": "app", "version": "2.0-20240501.101530-1"}"""
        // The five assets cover a Maven release, a Maven snapshot, a snapshot whose version has no
        // timestamp, an npm package and one with no format data.
        nexus("""{"items": [
            {"repository": "maven-releases", "path": "org/demo/app/2.0/app-2.0.jar", $maven, "lastModified": "2024-05-01T10:15:30.123+00:00"},
            {"repository": "maven-snapshots", "path": "org/demo/app/2.0-SNAPSHOT/app-2.0-20240501.101530-1.jar", $maven},
            {"repository": "maven-snapshots", "path": "org/demo/app.core/2.0-SNAPSHOT/app.core-2.0-1.jar", "maven2": {"groupId": "org.demo", "artifactId": "app.core", "version": "2.0-1"}},
            {"repository": "npm-hosted", "npm": {"name": "left-pad", "version": "1.3.0"}},
            {"repository": "raw"}]}""") {
            val items = it.searchAssets("Basic eDp5", "maven-releases", null, "org.demo", "app", "2.0", "jar", null).items!!
            // The two null arguments drop their parameters, while sort=version and direction=desc
            // appear though no argument here supplies them.
            assertEquals("repository=maven-releases&maven.groupId=org.demo&maven.artifactId=app&maven.baseVersion=2.0&maven.extension=jar&sort=version&direction=desc",
                server.calls[0].uri.query)
            // The custom deserializer drops the +00:00 offset and keeps the written wall-clock
            // time, milliseconds included.
            assertEquals(LocalDateTime.of(2024, 5, 1, 10, 15, 30, 123_000_000), items[0].lastModified)
            // The release gives its maven2 version, and both snapshots give their path's
            // 2.0-SNAPSHOT folder. npm gives its version, and the bare asset gives an empty
            // string.
            assertEquals(listOf("2.0-20240501.101530-1", "2.0-SNAPSHOT", "2.0-SNAPSHOT", "1.3.0", ""), items.map { a -> a.getVersion() })
        }
    }
}
