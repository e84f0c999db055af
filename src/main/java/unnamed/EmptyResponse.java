/*
 * Response with no content; empty() casts a fresh instance to whatever JsonObject type the caller
 * expects.
 */
package unnamed;

public class EmptyResponse extends JsonObject {
    public static <T extends JsonObject> T empty() {
        return (T) new EmptyResponse();
    }
}
