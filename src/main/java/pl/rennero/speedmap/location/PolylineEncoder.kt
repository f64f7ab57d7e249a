/*
 * encodePolyline writes each point as its difference from the previous scaled point, latitude
 * before longitude. decodePolyline reads these pairs and sums them back, so both calls must use
 * the same precision.
 */
package pl.rennero.speedmap.location

import pl.rennero.speedmap.location.model.Position
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Encoded polyline algorithm: coordinates scaled by 10^precision, deltas zig-zag encoded in 5-bit chunks.
 */
object PolylineEncoder {

    fun encodePolyline(points: List<Position>, precision: Int): String {
        val factor = 10.0.pow(precision)
        val result = StringBuilder()
        var lastLat = 0L
        var lastLon = 0L
        for (point in points) {
            // Because of rounding, a decoded point is the original rounded to 10^-precision; for
            // example, 52.123456 at precision 5 comes back as 52.12346.
            val lat = (point.lat * factor).roundToLong()
            val lon = (point.lon * factor).roundToLong()
            encodeValue(lat - lastLat, result)
            encodeValue(lon - lastLon, result)
            lastLat = lat
            lastLon = lon
        }
        return result.toString()
    }

    fun decodePolyline(encoded: String, precision: Int): List<Position> {
        val factor = 10.0.pow(precision)
        val result = mutableListOf<Position>()
        var index = 0
        var lat = 0L
        var lon = 0L
        while (index < encoded.length) {
            val (dLat, afterLat) = decodeValue(encoded, index)
            val (dLon, afterLon) = decodeValue(encoded, afterLat)
            index = afterLon
            lat += dLat
            lon += dLon
            result.add(Position(lat / factor, lon / factor))
        }
        return result
    }

    private fun encodeValue(value: Long, result: StringBuilder) {
        // Zig-zag encoding turns 1 into 2 and -1 into 1, so the lowest bit holds the sign.
        var v = if (value < 0) (value shl 1).inv() else value shl 1
        // Five bits are written at a time, lowest first. The 0x20 bit marks that more chunks
        // follow, and adding 63 makes the character printable.
        while (v >= 0x20) {
            result.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar())
            v = v shr 5
        }
        result.append((v + 63).toInt().toChar())
    }

    private fun decodeValue(encoded: String, start: Int): Pair<Long, Int> {
        var index = start
        var shift = 0
        var value = 0L
        var chunk: Int
        do {
            // A string that ends on a continuation chunk throws IllegalArgumentException.
            require(index < encoded.length) { "Malformed encoded polyline" }
            chunk = encoded[index++].code - 63
            value = value or ((chunk and 0x1f).toLong() shl shift)
            shift += 5
        } while (chunk >= 0x20)
        return Pair(if (value and 1L != 0L) (value shr 1).inv() else value shr 1, index)
    }
}
