/*
 * The kinds of call ApiRouter can build, each fixing a path and a body shape.
 */
package unnamed;

public enum RequestType {

    GENERIC,
    REFRESH_TOKEN,
    POST_DRIVER_COORDINATES
}
