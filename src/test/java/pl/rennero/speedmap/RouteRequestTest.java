/*
 * Tests the routing model through the library. A navigation request converts to JSON and back with
 * equal points and options, isValid reports issues once path hints pass the request's limits, and
 * PolylineEncoder turns a fixed list of positions into GOOGLE_PATH and back. navigationRequest
 * builds the request shared by the first two tests from a fixed truck profile, routing options,
 * the current location plus one defined destination, and the path hints the test passes in.
 */
package pl.rennero.speedmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import pl.rennero.speedmap.common.Length;
import pl.rennero.speedmap.common.LengthUnit;
import pl.rennero.speedmap.common.UnitUtilsKt;
import pl.rennero.speedmap.common.Weight;
import pl.rennero.speedmap.common.WeightUnit;
import pl.rennero.speedmap.json.JsonParser;
import pl.rennero.speedmap.location.PolylineEncoder;
import pl.rennero.speedmap.location.model.BaseLocation;
import pl.rennero.speedmap.location.model.CurrentLocation;
import pl.rennero.speedmap.location.model.DefinedLocation;
import pl.rennero.speedmap.location.model.EncodedPoints;
import pl.rennero.speedmap.location.model.PathPoints;
import pl.rennero.speedmap.location.model.Position;
import pl.rennero.speedmap.routing.model.InvalidPathHintsIssue;
import pl.rennero.speedmap.routing.model.Restriction;
import pl.rennero.speedmap.routing.model.RouteRequest;
import pl.rennero.speedmap.routing.model.RouteRestrictionsPenalty;
import pl.rennero.speedmap.routing.model.RoutingOptions;
import pl.rennero.speedmap.routing.model.RoutingRequestIssue;
import pl.rennero.speedmap.routing.model.RoutingRestrictions;
import pl.rennero.speedmap.routing.model.RoutingType;
import pl.rennero.speedmap.routing.model.TooManyPointsIssue;
import pl.rennero.speedmap.routing.model.TunnelCategory;
import pl.rennero.speedmap.vehicle.model.EmissionType;
import pl.rennero.speedmap.vehicle.model.TrailerModel;
import pl.rennero.speedmap.vehicle.model.Truck;
import pl.rennero.speedmap.vehicle.model.TruckModel;
import pl.rennero.speedmap.vehicle.model.TruckType;

/** The route request that DataUtils.launchNavigation builds, through the library. */
public class RouteRequestTest {

    /**
     * The third test asserts this is the precision-5 encoding of its three positions, so as a path
     * hint it decodes to 3 points.
     */
    private static final String GOOGLE_PATH = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";

    private static RouteRequest navigationRequest(List<PathPoints> paths) {
        TruckModel truck = new TruckModel(new Weight(18f, WeightUnit.Tonne), new Length(12f, LengthUnit.Metre),
                new Length(4f, LengthUnit.Metre), new Length(4f, LengthUnit.Metre), new Length(2.5f, LengthUnit.Metre),
                6, 2, UnitUtilsKt.getZERO_TONNE(), EmissionType.EuroV, TruckType.Truck);
        TrailerModel trailer = new TrailerModel(new Weight(10f, WeightUnit.Tonne), UnitUtilsKt.getZERO_METRE(),
                UnitUtilsKt.getZERO_METRE(), UnitUtilsKt.getZERO_METRE(), 3, 12);
        Truck profile = new Truck("-1", "default", truck, Collections.singletonList(trailer));
        RoutingRestrictions restrictions = new RoutingRestrictions(Restriction.Allow, Restriction.Avoid, Restriction.Allow,
                Restriction.Allow, Restriction.Allow, Restriction.Allow, Restriction.Allow, Restriction.Allow,
                Restriction.Allow, Restriction.Avoid, RouteRestrictionsPenalty.Soft);
        // The null and the empty set are part of the options that assertEquals compares after the
        // JSON round trip, so both have to serialize and read back as equal values.
        RoutingOptions options = new RoutingOptions(0, profile, RoutingType.Balanced, restrictions, null, new HashSet<>(), TunnelCategory.None);
        // CurrentLocation.INSTANCE is the waypoint the first test expects to see written as
        // {"type":"current"}.
        List<BaseLocation> waypoints = Arrays.asList(CurrentLocation.INSTANCE,
                new DefinedLocation("Dest", new Position(52.2297, 21.0122, -1), null, null));
        return new RouteRequest(waypoints, paths, options);
    }

    @Test
    public void navigationRequestGoesToJsonAndBack() throws Exception {
        // Precision 5 matches how GOOGLE_PATH was encoded; decoding the same string at another
        // precision would scale every coordinate differently.
        RouteRequest request = navigationRequest(Collections.singletonList(new EncodedPoints(GOOGLE_PATH, 5, -2)));
        // An empty issue list is how isValid signals a request within its limits.
        assertTrue(request.isValid().isEmpty());

        String json = JsonParser.INSTANCE.writeValueAsString(request);
        assertTrue(json, json.contains("{\"type\":\"current\"}"));
        assertTrue(json, json.contains("\"encodedPoints\":\"" + GOOGLE_PATH + "\""));

        RouteRequest back = JsonParser.INSTANCE.readValue(json, RouteRequest.class);
        assertEquals(request.getPoints(), back.getPoints());
        assertEquals(request.getOptions(), back.getOptions());
        // Paths are checked through their decoded positions rather than by equality: the three
        // points GOOGLE_PATH encodes.
        assertEquals(3, back.getPaths().get(0).getPoints().size());
    }

    @Test
    public void isValidReportsIssuesPastItsLimits() {
        List<Position> many = new ArrayList<>();
        // The first hint alone holds exactly MAX_TOTAL_POINTS_COUNT positions. Adding
        // GOOGLE_PATH's 3 gives 2003, which the assertion below sets against a limit of 2000.
        for (int i = 0; i < RouteRequest.MAX_TOTAL_POINTS_COUNT; i++) {
            many.add(new Position(50 + i * 0.001, 20));
        }
        // Encoded at precision 6 to match the 6 given to its EncodedPoints; latitudes rise by
        // 0.001 per point from 50 while longitude stays 20.
        String path = PolylineEncoder.INSTANCE.encodePolyline(many, 6);
        List<PathPoints> paths = Arrays.asList(new EncodedPoints(path, 6, -2), new EncodedPoints(GOOGLE_PATH, 5, -2));

        List<RoutingRequestIssue> issues = navigationRequest(paths).isValid();

        // The checks below go by index, so they rely on isValid listing the point-count issue
        // before the path-hint issue.
        assertEquals(2, issues.size());
        assertEquals(new TooManyPointsIssue(2, 2003, 2000), issues.get(0));
        assertEquals(new InvalidPathHintsIssue(2, 1), issues.get(1));
    }

    @Test
    public void knownPathEncodesAndDecodes() {
        List<Position> points = Arrays.asList(new Position(38.5, -120.2), new Position(40.7, -120.95), new Position(43.252, -126.453));
        // Encoding at precision 5 must reproduce GOOGLE_PATH character for character, which pins
        // the constant the other tests use as a 3-point hint.
        assertEquals(GOOGLE_PATH, PolylineEncoder.INSTANCE.encodePolyline(points, 5));
        assertEquals(points, PolylineEncoder.INSTANCE.decodePolyline(GOOGLE_PATH, 5));
    }
}
