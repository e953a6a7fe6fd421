package nbcp.base.comm

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import java.lang.reflect.Type
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * JSON on Jackson: public fields keep their own names (`Id`), enums are written by name, unknown
 * properties are ignored, and a timestamp with an offset reads into a [LocalDateTime] as written.
 */
object MyJsonUtil {
    private val mapper = ObjectMapper()
        .registerModule(JavaTimeModule())
        .registerModule(SimpleModule().addDeserializer(LocalDateTime::class.java, object : JsonDeserializer<LocalDateTime>() {
            // The offset is dropped, not applied: "2024-05-01T10:15:30.123+00:00" reads as
            // 10:15:30.123.
            override fun deserialize(p: JsonParser, ctx: DeserializationContext): LocalDateTime =
                LocalDateTime.parse(p.text, DateTimeFormatter.ISO_DATE_TIME)
        }))
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

    @JvmStatic
    fun toJson(value: Any?): String = mapper.writeValueAsString(value)

    @JvmStatic
    fun <T> fromJson(json: String, type: Type): T = mapper.readValue(json, mapper.constructType(type))
}
