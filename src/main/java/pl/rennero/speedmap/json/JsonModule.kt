/*
 * Adapts Jackson to the speedmap model types. Mixins add a "type" property that names the concrete
 * class for each polymorphic hierarchy. Custom serializers and deserializers give positions,
 * key-value pairs and path points compact array or encoded forms. A few subtypes are read as
 * preset instances rather than built from their JSON body. All of this is wired in the init block
 * and takes effect only once the module is registered on an ObjectMapper, as JsonParser does.
 */
package pl.rennero.speedmap.json

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import pl.rennero.speedmap.layer.model.AllLayerCheckCondition
import pl.rennero.speedmap.layer.model.BBoxTrigger
import pl.rennero.speedmap.layer.model.CircleTrigger
import pl.rennero.speedmap.layer.model.DistanceLayerCheckCondition
import pl.rennero.speedmap.layer.model.LayerCheckCondition
import pl.rennero.speedmap.layer.model.MaxSpeedLayerCheckCondition
import pl.rennero.speedmap.layer.model.MinSpeedLayerCheckCondition
import pl.rennero.speedmap.layer.model.PeriodLayerCheckCondition
import pl.rennero.speedmap.layer.model.PointTrigger
import pl.rennero.speedmap.layer.model.PolygonTrigger
import pl.rennero.speedmap.layer.model.SomeLayerCheckCondition
import pl.rennero.speedmap.location.PolylineEncoder
import pl.rennero.speedmap.location.model.BaseLocation
import pl.rennero.speedmap.location.model.CurrentLocation
import pl.rennero.speedmap.location.model.CustomLocationType
import pl.rennero.speedmap.location.model.DefinedLocation
import pl.rennero.speedmap.location.model.EncodedPoints
import pl.rennero.speedmap.location.model.ExactPoints
import pl.rennero.speedmap.location.model.KeyValue
import pl.rennero.speedmap.location.model.Location
import pl.rennero.speedmap.location.model.LocationType
import pl.rennero.speedmap.location.model.PathPointInfo
import pl.rennero.speedmap.location.model.PathPoints
import pl.rennero.speedmap.location.model.PathPointsInfo
import pl.rennero.speedmap.location.model.PlaceData
import pl.rennero.speedmap.location.model.PlaceholderLocation
import pl.rennero.speedmap.location.model.Position
import pl.rennero.speedmap.location.model.QueryLocation
import pl.rennero.speedmap.location.model.RandomAccessPathPointsInfo
import pl.rennero.speedmap.location.model.RouteLocation
import pl.rennero.speedmap.location.model.RouteLocationAttributes
import pl.rennero.speedmap.location.model.RouteLocationType
import pl.rennero.speedmap.location.model.SequentialPathPointsInfo
import pl.rennero.speedmap.vehicle.model.Bicycle
import pl.rennero.speedmap.vehicle.model.Car
import pl.rennero.speedmap.vehicle.model.Pedestrian
import pl.rennero.speedmap.vehicle.model.Scooter
import pl.rennero.speedmap.vehicle.model.TransportType
import pl.rennero.speedmap.vehicle.model.Truck

class JsonModule : SimpleModule("jsonModule") {

    /**
     * Reads a JSON array of doubles and leaves it to Position.parse to accept or reject its
     * length; it is the reverse of GeoSerializer, which writes two or three numbers.
     */
    private class GeoDeserializer : JsonDeserializer<Position>() {
        override fun deserialize(jsonParser: JsonParser, deserializationContext: DeserializationContext): Position {
            val ds = jsonParser.readValueAs(DoubleArray::class.java)
            return Position.parse(ds)
        }
    }

    /**
     * Writes a Position as a bare array. A negative transitRadius means "no radius" and is left
     * out: radius -1.0 gives [52.2, 21.0], while radius 30.0 gives [52.2, 21.0, 30.0].
     */
    private class GeoSerializer : JsonSerializer<Position>() {
        override fun serialize(
            position: Position,
            jsonGenerator: JsonGenerator,
            serializerProvider: SerializerProvider
        ) {
            jsonGenerator.writeStartArray()
            jsonGenerator.writeNumber(position.lat)
            jsonGenerator.writeNumber(position.lon)
            if (position.transitRadius >= 0.0) {
                jsonGenerator.writeNumber(position.transitRadius)
            }
            jsonGenerator.writeEndArray()
        }
    }

    /**
     * Writes PathPoints as an object that holds either an explicit "points" array or a "precision"
     * and "encodedPoints" pair, plus an optional "transitRadius".
     */
    private class PathPointsSerializer : JsonSerializer<PathPoints>() {
        override fun serialize(value: PathPoints, gen: JsonGenerator, serializers: SerializerProvider) {
            gen.writeStartObject()
            // Points carrying their own transit radius are written as-is, the rest get polyline-encoded
            if (value is ExactPoints && value.points.any { it.transitRadius >= 0.0 }) {
                gen.writeObjectField("points", value.points)
            } else {
                // ExactPoints with no per-point radius are polyline-encoded at precision 5 here,
                // so after a round trip they come back as EncodedPoints, not ExactPoints.
                val points = if (value is ExactPoints)
                    EncodedPoints(PolylineEncoder.encodePolyline(value.points, 5), 5, value.transitRadius)
                else (value as EncodedPoints)
                gen.writeNumberField("precision", points.precision)
                gen.writeStringField("encodedPoints", points.encodedPoints)
            }
            // The container-level radius follows the same rule as positions and is written only
            // when it is zero or more.
            if (value.transitRadius >= 0.0) {
                gen.writeNumberField("transitRadius", value.transitRadius)
            }
            gen.writeEndObject()
        }
    }

    private class PathPointsDeserializer : JsonDeserializer<PathPoints>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): PathPoints {
            // The object is buffered as a tree first, so its keys can be checked before a concrete
            // class is chosen.
            val node = p.codec.readTree<ObjectNode>(p)
            // The "encodedPoints" key alone decides the class; any object without it, including
            // one with neither key, is read as ExactPoints.
            val c = if (node.get("encodedPoints") != null) EncodedPoints::class.java else ExactPoints::class.java
            val o = p.codec.treeToValue(node, c)
            return o as PathPoints
        }
    }

    /**
     * Writes a KeyValue as a two-element string array, for example ["name", "value"].
     */
    private class KeyValueSerializer : JsonSerializer<KeyValue>() {
        override fun serialize(value: KeyValue, gen: JsonGenerator, serializers: SerializerProvider) {
            gen.writeStartArray()
            gen.writeString(value.key)
            gen.writeString(value.value)
            gen.writeEndArray()
        }
    }

    private class KeyValueDeserializer : JsonDeserializer<KeyValue>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): KeyValue {
            val node = p.readValueAsTree<ArrayNode>()
            // A missing element becomes an empty text, so ["a"] reads as KeyValue("a", ""); extra
            // elements are ignored, and asText turns non-string elements into text, so 5 becomes
            // "5".
            return KeyValue(node.get(0)?.asText() ?: "", node.get(1)?.asText() ?: "")
        }
    }

    /**
     * Attached to TransportType in init. On write Jackson adds a "type" property holding the
     * subtype name, and on read it uses that name to choose the class, so {"type":"truck", ...}
     * becomes a Truck.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes(
        JsonSubTypes.Type(value = Car::class, name = "car"),
        JsonSubTypes.Type(value = Truck::class, name = "truck"),
        JsonSubTypes.Type(value = Pedestrian::class, name = "pedestrian"),
        JsonSubTypes.Type(value = Bicycle::class, name = "bicycle"),
        JsonSubTypes.Type(value = Scooter::class, name = "scooter")
    )
    class TransportTypeMixin

    /**
     * Attached to BaseLocation. Its "route_loc" name is separate from the "route" name that
     * LocationTypeMixin uses, because each hierarchy resolves its names independently.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes(
        JsonSubTypes.Type(value = CurrentLocation::class, name = "current"),
        JsonSubTypes.Type(value = PlaceholderLocation::class, name = "placeholder"),
        JsonSubTypes.Type(value = DefinedLocation::class, name = "defined"),
        JsonSubTypes.Type(value = QueryLocation::class, name = "query"),
        JsonSubTypes.Type(value = RouteLocation::class, name = "route_loc")
    )
    class LocationMixin

    /**
     * Attached to PathPointsInfo; "random" and "sequential" select the two info variants.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes(
        JsonSubTypes.Type(value = RandomAccessPathPointsInfo::class, name = "random"),
        JsonSubTypes.Type(value = SequentialPathPointsInfo::class, name = "sequential")
    )
    class PathPointsInfoMixin

    /**
     * Attached to LocationType; its "route" and "custom" names apply only within this hierarchy.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes(
        JsonSubTypes.Type(value = RouteLocationType::class, name = "route"),
        JsonSubTypes.Type(value = CustomLocationType::class, name = "custom"),
    )
    class LocationTypeMixin

    /**
     * On write, null or empty properties (empty strings, collections, maps, arrays) are left out
     * of the classes this mixin is attached to in init.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private class NotEmptyItemMixin

    /**
     * Attached to LayerCheckCondition and maps the condition names, such as "and", "or" and
     * "minSpeed", to their classes.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes(
        JsonSubTypes.Type(value = SomeLayerCheckCondition::class, name = "or"),
        JsonSubTypes.Type(value = AllLayerCheckCondition::class, name = "and"),
        JsonSubTypes.Type(value = DistanceLayerCheckCondition::class, name = "distance"),
        JsonSubTypes.Type(value = PeriodLayerCheckCondition::class, name = "period"),
        JsonSubTypes.Type(value = MinSpeedLayerCheckCondition::class, name = "minSpeed"),
        JsonSubTypes.Type(value = MaxSpeedLayerCheckCondition::class, name = "maxSpeed"),
    )
    class LayerCheckConditionMixin

    /**
     * Attached to PointTrigger; "circle", "bbox" and "poly" pick the trigger shape.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes(
        JsonSubTypes.Type(value = CircleTrigger::class, name = "circle"),
        JsonSubTypes.Type(value = BBoxTrigger::class, name = "bbox"),
        JsonSubTypes.Type(value = PolygonTrigger::class, name = "poly")
    )
    class PointTriggerMixin

    /**
     * Everything is only recorded on the module here; the mapper applies it when the module is
     * registered with it.
     */
    init {
        // Transport types
        super.setMixInAnnotation(TransportType::class.java, TransportTypeMixin::class.java)
        // Only these three transport types get the preset-instance deserializer. Car and Truck
        // keep normal bean deserialization, and in every case the "type" property picks the class
        // first.
        super.addDeserializer(Pedestrian::class.java, TransportTypeDeserializer(Pedestrian))
        super.addDeserializer(Bicycle::class.java, TransportTypeDeserializer(Bicycle))
        super.addDeserializer(Scooter::class.java, TransportTypeDeserializer(Scooter))

        // Location types
        super.setMixInAnnotation(BaseLocation::class.java, LocationMixin::class.java)
        // CurrentLocation and PlaceholderLocation are likewise read as the preset instance; the
        // other location types are built from their fields.
        super.addDeserializer(CurrentLocation::class.java, LocationDeserializer(CurrentLocation))
        super.addDeserializer(PlaceholderLocation::class.java, LocationDeserializer(PlaceholderLocation))

        // Position is handled in both directions, including positions nested in ExactPoints
        // "points" arrays.
        super.addDeserializer(Position::class.java, GeoDeserializer())
        super.addSerializer(Position::class.java, GeoSerializer())

        super.addSerializer(PathPoints::class.java, PathPointsSerializer())
        super.addDeserializer(PathPoints::class.java, PathPointsDeserializer())

        super.setMixInAnnotation(PlaceData::class.java, NotEmptyItemMixin::class.java)
        super.setMixInAnnotation(PathPointInfo::class.java, NotEmptyItemMixin::class.java)
        super.setMixInAnnotation(RouteLocationAttributes::class.java, NotEmptyItemMixin::class.java)

        super.setMixInAnnotation(PathPointsInfo::class.java, PathPointsInfoMixin::class.java)
        super.setMixInAnnotation(LocationType::class.java, LocationTypeMixin::class.java)

        super.setMixInAnnotation(LayerCheckCondition::class.java, LayerCheckConditionMixin::class.java)
        super.setMixInAnnotation(PointTrigger::class.java, PointTriggerMixin::class.java)

        super.addSerializer(KeyValue::class.java, KeyValueSerializer())
        super.addDeserializer(KeyValue::class.java, KeyValueDeserializer())
    }

    /**
     * Ignores the parser and returns the instance it was constructed with, so every read of that
     * type yields the same shared object.
     */
    private inner class TransportTypeDeserializer<T : TransportType>(private val value: T) : JsonDeserializer<T>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T = value
    }

    /**
     * Does the same as TransportTypeDeserializer, but for Location subtypes.
     */
    private inner class LocationDeserializer<T : Location>(private val value: T) : JsonDeserializer<T>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T = value
    }
}
