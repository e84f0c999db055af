/*
 * Request body carrying a position under the lat and lng JSON keys, with the reservation tag kept
 * out of the body.
 */
package unnamed;

import com.squareup.moshi.Json;

public class LocationUpdateRequest extends BaseRequest {
    /**
     * transient excludes the tag from the serialized JSON; it is only read back through getTag.
     */
    private transient String tag;
    @Json(name = "lat")
    private Double latitude;
    @Json(name = "lng")
    private Double longitude;

    public LocationUpdateRequest(String tag, Double latitude, Double longitude) {
        this.tag = tag;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String serializeBody() {
        return super.toJson(getClass());
    }
}
