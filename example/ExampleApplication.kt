/*
 * Runs one Docker container through its lifecycle and lists a Nexus repository once at startup,
 * printing each result. Spring injects both proxied clients. run creates a container from the
 * image argument, then starts, lists, inspects, kills and removes it. It then pages through the
 * repository's components by continuation token and prints one page of assets. main sets the
 * endpoint URLs as properties.
 */
package nbcp.example

import nbcp.http.api.DockerClientApi
import nbcp.http.api.NexusClient
import org.springframework.boot.CommandLineRunner
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.builder.SpringApplicationBuilder

/**
 * A Spring Boot application using the library, against the stand-ins of stubs/ on 127.0.0.1.
 * Arguments: an image name, a Nexus repository and an Authorization value.
 */
@SpringBootApplication
class ExampleApplication(private val docker: DockerClientApi, private val nexus: NexusClient) : CommandLineRunner {
    override fun run(vararg args: String) {
        // Fewer than three arguments make this destructuring throw before any call is made.
        val (image, repository, auth) = args
        println("images: " + docker.images().flatMap { it.RepoTags })
        val id = docker.addContainer(DockerClientApi.ContainerAddModel().apply { Image = image }).Id
        docker.startContainer(id)
        docker.containers().forEach { println("container: ${it.containerName} ${it.containerIp}") }
        val info = docker.inspectContainer(id)
        println("inspect: ${info.Name} ${info.State.Status} ${info.NetworkSettings.Networks.keys}")
        docker.killContainer(id)
        docker.removeContainer(id, false)
        println("removed: ${docker.inspectContainer(id) == null}")

        // A null token asks for the first page, and the loop stops once an answer carries no
        // continuation token.
        var token: String? = null
        do {
            val page = nexus.getComponents(auth, repository, token)
            page.items.orEmpty().forEach { println("component: ${it.group}:${it.name}:${it.version}") }
            token = page.continuationToken
        } while (token != null)
        // Null filters are left out of the query, because the proxy skips null arguments.
        nexus.searchAssets(auth, repository, null, null, null, null, null, null).items.orEmpty()
            .forEach { println("asset: ${it.path} ${it.getVersion()}") }
    }
}

fun main(args: Array<String>) {
    SpringApplicationBuilder(ExampleApplication::class.java).properties(
        "spring.application.name=http-client-example",
        "app.http-client.docker-client.url=http://127.0.0.1:2375",
        "app.http-client.nexus.url=http://127.0.0.1:8081"
    ).run(*args)
}
