/*
 * Logs a boxed startup banner once, when Spring's environment is prepared. Construction ORs the
 * HTTP client flag into the shared config.loadedComponent mask. The handler prints only while
 * config.logoLoaded is false and isJustSet accepts that flag, then sets logoLoaded so later events
 * skip. The banner's last line holds the application name and active profiles.
 */
package nbcp.http.listener

import nbcp.base.comm.config
import nbcp.base.enums.AlignDirectionEnum
import nbcp.base.enums.MyOqlComponentEnum
import nbcp.base.extend.*

import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent
import org.springframework.context.ApplicationListener

class HttpClientApiEnvironmentPreparedEventListener:ApplicationListener<ApplicationEnvironmentPreparedEvent> {
    companion object{
        /**
         * declaringClass turns the companion's class into the enclosing listener class for the
         * logger.
         */
        private val logger = LoggerFactory.getLogger(this::class.java.declaringClass)
    }
    init{
        config.loadedComponent = config.loadedComponent or MyOqlComponentEnum.HTTP_CLIENT_API.value
    }
    override fun onApplicationEvent(event: ApplicationEnvironmentPreparedEvent) {
        val env = event.environment

        if (config.logoLoaded) {
            return;
        }

        if (!MyOqlComponentEnum.HTTP_CLIENT_API.isJustSet(config.loadedComponent)) {
            return
        }
        config.logoLoaded = true

        val list = mutableListOf<String?>()
        list.add(env.getProperty("spring.application.name").AsString())

        val profiles = env.activeProfiles?.toList()?: emptyList()
        if (profiles.hasValue()) {
            list.add("profiles:" + env.activeProfiles?.joinToString(",").AsString())
        }

        // For name "app" and profile "dev" the title is "app  profiles:dev\n". Blank parts drop
        // out, and with none it is empty.
        val title = list.filter { it.hasValue() }.let {
            if (it.any()) {
                return@let it.joinToString("  ") + "\n"
            }

            return@let ""
        }

        var msg = """
    ╦ ╦┌┬┐┌┬┐┌─┐  ╔═╗┬  ┬┌─┐┌┐┌┌┬┐  ╔═╗┌─┐┬
    ╠═╣ │  │ ├─┘  ║  │  │├┤ │││ │   ╠═╣├─┘│
    ╩ ╩ ┴  ┴ ┴    ╚═╝┴─┘┴└─┘┘└┘ ┴   ╩ ╩┴  ┴
${title}
""".Slice(1, -2)
            .WrapByRectangle(AlignDirectionEnum.CENTER);


        logger.Important(msg);
    }
}
