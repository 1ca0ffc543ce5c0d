/**
 * A guide path of waypoints shown for the current quest; index is the waypoint being walked to.
 */
public final class WalkPath {
    /**
     * A plain holder: nothing here keeps index inside waypoints.
     */
    public int index;
    public Position[] waypoints;
}
