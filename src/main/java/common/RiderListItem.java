package common;

import ru.velletra.MapsRider;

/** A rider row of the rider list. */
public class RiderListItem {
    public final MapsRider rider;

    public RiderListItem(MapsRider rider) {
        this.rider = rider;
    }
}
