/*
 * Registers the Docker and Nexus client interfaces as Spring beans. Each bean is a dynamic proxy
 * that reads its endpoint URL from the given Environment whenever a call is made.
 */
package nbcp.http

import nbcp.http.api.DockerClientApi
import nbcp.http.api.NexusClient
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.context.annotation.Bean
import org.springframework.core.env.Environment

/** Makes the library's [HttpClient] interfaces beans, each backed by an [HttpClientProxy]. */
@AutoConfiguration
class HttpClientAutoConfiguration {
    @Bean
    fun dockerClientApi(env: Environment): DockerClientApi = HttpClientProxy.create(DockerClientApi::class.java, env)

    @Bean
    fun nexusClient(env: Environment): NexusClient = HttpClientProxy.create(NexusClient::class.java, env)
}
