package common;

/** The club header row of the rider list. */
public class RiderGroupHeader {
    public final int groupId;

    public RiderGroupHeader(int groupId) {
        this.groupId = groupId;
    }
}
