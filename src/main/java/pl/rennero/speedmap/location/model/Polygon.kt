package pl.rennero.speedmap.location.model

data class Polygon(val points: List<Position>) : GeoArea {
    override fun contains(position: Position): Boolean {
        // Ray casting: toggle the result for every polygon edge crossed by a ray from the position
        var result = false
        // Starting at the last point makes the first edge close the ring; no points gives false.
        var j = points.lastIndex
        for (i in 0 until points.size) {
            val pi = points[i]
            val pj = points[j]
            // Short-circuit keeps the division off horizontal edges.
            if ((pi.lat > position.lat) != (pj.lat > position.lat) &&
                (position.lon < (pj.lon - pi.lon) * (position.lat - pi.lat) / (pj.lat - pi.lat) + pi.lon)
            ) {
                result = !result
            }
            j = i
        }

        return result
    }
}
