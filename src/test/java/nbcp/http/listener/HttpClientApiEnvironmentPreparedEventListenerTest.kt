/*
 * Starts a bare Spring application twice and checks that the startup banner is logged once, boxed,
 * with the application name and active profiles. The shared config flags are reset before and
 * after each test, so one test's banner state cannot leak into another.
 */
package nbcp.http.listener

import nbcp.base.comm.config
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.boot.builder.SpringApplicationBuilder
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.context.annotation.Configuration

@ExtendWith(OutputCaptureExtension::class)
class HttpClientApiEnvironmentPreparedEventListenerTest {
    @Configuration
    class App

    @BeforeEach
    @AfterEach
    fun resetConfig() {
        config.loadedComponent = 0
        config.logoLoaded = false
    }

    private fun start() = SpringApplicationBuilder(App::class.java)
        .run("--spring.application.name=shop", "--spring.profiles.active=dev,test").close()

    /**
     * Counts banners by splitting the output on the opening characters of the art's first row.
     */
    private fun banners(output: CapturedOutput) = output.out.split("╦ ╦┌┬┐").size - 1

    @Test
    fun `logs the boxed banner once with name and profiles`(output: CapturedOutput) {
        start()
        start()
        assertEquals(1, banners(output))
        val art = listOf("╦ ╦┌┬┐┌┬┐┌─┐  ╔═╗┬  ┬┌─┐┌┐┌┌┬┐  ╔═╗┌─┐┬", "╠═╣ │  │ ├─┘  ║  │  │├┤ │││ │   ╠═╣├─┘│",
            "╩ ╩ ┴  ┴ ┴    ╚═╝┴─┘┴└─┘┘└┘ ┴   ╩ ╩┴  ┴", "        shop  profiles:dev,test        ")
        // Width 41 is the art's 39 plus the 2 WrapByRectangle adds, so centring leaves one space
        // each side. The leading ": " ties the box to a log line's prefix.
        val box = ": ┌" + "─".repeat(41) + "┐\n" + art.joinToString("") { "│ $it │\n" } + "└" + "─".repeat(41) + "┘\n"
        assertTrue(output.out.contains(box), output.out)
    }

    @Test
    fun `logs nothing when a banner was already shown`(output: CapturedOutput) {
        // Marks a banner as already printed before the application starts.
        config.logoLoaded = true
        start()
        assertEquals(0, banners(output))
    }
}
