/*
 * Checks the requests the Docker client proxy builds and how it reads answers, against a local
 * TestServer. Each test queues canned (status, JSON) answers through docker, which then runs the
 * test body on a bean from the auto-configuration. request renders a recorded call as method, raw
 * path and query. The server is closed after each test.
 */
package nbcp.http.api

import nbcp.http.TestServer
import nbcp.http.api.DockerClientApi.DockerContainerStatusEnum
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DockerClientApiTest {
    private val server = TestServer()

    @AfterEach
    fun stop() = server.close()

    /**
     * Answers are served one per call in the order given, so each test queues exactly as many as
     * the requests it makes.
     */
    private fun docker(vararg answers: Pair<Int, String>, test: (DockerClientApi) -> Unit) {
        server.answers.addAll(answers)
        server.with(DockerClientApi::class.java, test)
    }

    /**
     * A request without a query renders as ?null, which the expected strings match. URI.getQuery
     * gives the decoded query.
     */
    private fun request(index: Int = 0) = server.calls[index].let { "${it.method} ${it.uri.rawPath}?${it.uri.query}" }

    private val networks = """"NetworkSettings": {"Networks": {"bridge": {"IPAddress": "172.17.0.2"}}}"""

    @Test
    fun `containers sends the filters JSON and reads names and IPs`() = docker(200 to """[{"Id": "c1", "Names": ["/web"], $networks}]""") {
        val list = it.containers("web", "nginx:1.25", arrayOf(DockerContainerStatusEnum.exited))
        // The filters map travels as one encoded JSON query value, and getQuery decodes it back
        // for the comparison.
        assertEquals("""GET /containers/json?filters={"name":["web"],"ancestor":["nginx:1.25"],"status":["exited"]}""", request())
        assertEquals(listOf("web" to "172.17.0.2"), list.map { c -> c.containerName to c.containerIp })
    }

    @Test
    fun `addContainer posts the model as JSON and returns the Id`() = docker(201 to """{"Id": "c1", "Warnings": []}""") {
        val model = DockerClientApi.ContainerAddModel().apply { Image = "nginx:1.25"; Env = listOf("A=1") }
        assertEquals("c1", it.addContainer(model).Id)
        val call = server.calls[0]
        assertEquals("POST /containers/create?null", request())
        // The JDK server's Headers class normalises names to a capital first letter, hence the key
        // Content-type.
        assertEquals(listOf("application/json"), call.headers["Content-type"])
        // Matching a fragment of the serialised model makes field order, and the Cmd [] and
        // Entrypoint null values, part of what is tested.
        assertTrue(call.body.contains(""""Env":["A=1"],"Cmd":[],"Entrypoint":null,"Image":"nginx:1.25""""), call.body)
        assertTrue(call.body.contains(""""NetworkMode":"bridge""""), call.body)
    }

    @Test
    fun `an error status throws naming the call, unless the method is NonThrow`() = docker(404 to """{"message": "no such image"}""", 404 to "{}", 404 to "{}") {
        val e = assertThrows<IllegalStateException> { it.addContainer(DockerClientApi.ContainerAddModel()) }
        assertTrue(e.message!!.matches(Regex("""DockerClientApi.addContainer POST http://127.0.0.1:\d+/containers/create answered 404: \{"message": "no such image"}""")), e.message)
        // These two calls return normally on 404, which only a NonThrow method does.
        it.killContainer("gone")
        assertNull(it.inspectContainer("gone"))
        assertEquals("POST /containers/gone/kill?null", request(1))
    }

    @Test
    fun `startContainer and removeContainer reach the container`() = docker(204 to "", 204 to "") {
        it.startContainer("c1")
        it.removeContainer("c1", true)
        assertEquals("POST /containers/c1/start?null", request(0))
        // The boolean argument goes out as force=true.
        assertEquals("DELETE /containers/c1?force=true", request(1))
    }

    @Test
    fun `inspectContainer reads state and networks`() =
        docker(200 to """{"Id": "c1", "State": {"Status": "running", "Running": true}, "HostConfig": {"Memory": 4294967296, "MemorySwap": 8589934592}, $networks}""") {
            val info = it.inspectContainer("c1")
            assertEquals("GET /containers/c1/json?null", request())
            assertEquals(true, info.State.Running)
            // 4294967296 exceeds Int.MAX_VALUE, so this passes only if Memory reads as a 64-bit
            // number.
            assertEquals(4294967296L, info.HostConfig.Memory)
            assertEquals("172.17.0.2", info.NetworkSettings.Networks["bridge"]!!.IPAddress)
        }

    @Test
    fun `images sends the reference filter`() = docker(200 to """[{"Id": "sha256:1", "RepoTags": ["nginx:1.25"], "Size": 3000000000}]""") {
        assertEquals(listOf("nginx:1.25" to 3000000000L), it.images("nginx").map { i -> i.RepoTags[0] to i.Size })
        assertEquals("""GET /images/json?filters={"reference":["nginx"]}""", request())
    }

    @Test
    fun `imageInfo and deleteImage take a name holding slash and colon`() = docker(
        200 to """{"Id": "sha256:1", "Config": {"Cmd": ["nginx"], "Entrypoint": ["/docker-entrypoint.sh"]}}""",
        200 to """[{"Untagged": "library/nginx:1.25"}, {"Deleted": "sha256:1"}]"""
    ) {
        val config = it.imageInfo("library/nginx:1.25").Config
        assertEquals(listOf("nginx") to listOf("/docker-entrypoint.sh"), config.Cmd to config.Entrypoint)
        val entries = it.deleteImage("library/nginx:1.25")
        // Only the colon stays encoded, since the proxy restored the slash and rawPath keeps %3A.
        assertEquals("DELETE /images/library/nginx%3A1.25?null", request(1))
        assertEquals(listOf(mapOf("Untagged" to "library/nginx:1.25"), mapOf("Deleted" to "sha256:1")), entries)
    }
}
