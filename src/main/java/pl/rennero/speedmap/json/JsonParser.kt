/*
 * Holds one shared ObjectMapper with Kotlin support, JsonModule and the measurement-unit module,
 * and exposes it only through two pass-through methods for reading and writing.
 */
package pl.rennero.speedmap.json

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.introspect.VisibilityChecker
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

object JsonParser {

    private val objMapper = ObjectMapper()
        .registerKotlinModule()
        .registerModules(JsonModule(), MeasurementUnitJacksonModule())
        .also {
            // Properties are found through fields of any visibility while getters are ignored, so
            // the JSON mirrors backing fields and not computed getters.
            it.setVisibility(
                VisibilityChecker.Std.defaultInstance()
                    .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                    .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
            )
            // Unknown JSON properties are skipped instead of causing a failure.
            it.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        }

    /**
     * Malformed JSON or a value that does not match the target type surfaces as a
     * JsonProcessingException from the mapper.
     */
    @Throws(JsonProcessingException::class)
    fun <T> readValue(valueString: String, clazz: Class<T>): T = objMapper.readValue(valueString, clazz)

    @Throws(JsonProcessingException::class)
    fun writeValueAsString(obj: Any): String = objMapper.writeValueAsString(obj)

}
