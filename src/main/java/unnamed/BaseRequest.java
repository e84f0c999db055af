/*
 * Common parent for request bodies, adding nothing to JsonBody; ApiClient.execute accepts its
 * subclasses.
 */
package unnamed;

public abstract class BaseRequest extends JsonBody {}
