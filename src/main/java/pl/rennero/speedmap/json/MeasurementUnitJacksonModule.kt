/*
 * Registers one deserializer per unit enum for WeightUnit, LengthUnit, TimeUnit and SpeedUnit;
 * once this module is added to an ObjectMapper, those types accept signs as well as names.
 */
package pl.rennero.speedmap.json

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import pl.rennero.speedmap.common.LengthUnit
import pl.rennero.speedmap.common.MeasureUnit
import pl.rennero.speedmap.common.SpeedUnit
import pl.rennero.speedmap.common.TimeUnit
import pl.rennero.speedmap.common.WeightUnit

/**
 * Units of measure are written by name and read by name or by sign (`t`, `m`, `km/h` …).
 */
class MeasurementUnitJacksonModule : SimpleModule("measurementUnitModule") {

    private class UnitDeserializer<T>(private val units: Array<T>) : JsonDeserializer<T>() where T : Enum<T>, T : MeasureUnit {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T {
            val text = p.valueAsString
            // The name is tried before the sign, so a name wins over another constant's sign that
            // equals it. Text that matches neither fails with weirdStringException, which reports
            // the enum's class.
            return units.firstOrNull { it.name == text } ?: units.firstOrNull { it.sign == text }
                ?: throw ctxt.weirdStringException(text, units.first().javaClass, "unknown unit")
        }
    }

    init {
        addDeserializer(WeightUnit::class.java, UnitDeserializer(WeightUnit.values()))
        addDeserializer(LengthUnit::class.java, UnitDeserializer(LengthUnit.values()))
        addDeserializer(TimeUnit::class.java, UnitDeserializer(TimeUnit.values()))
        addDeserializer(SpeedUnit::class.java, UnitDeserializer(SpeedUnit.values()))
    }
}
