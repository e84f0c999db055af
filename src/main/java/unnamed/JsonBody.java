package unnamed;

public abstract class JsonBody {

    /**
     * Serializes this object as the type given by clazz.
     */
    public <T> String toJson(Class clazz ){
        return new js.a().a()
                .a(clazz)
                .a(this);
    }

    /**
     * Returns the text ApiRouter sends as the body of POST, PUT and DELETE requests.
     */
    public abstract String serializeBody();
}
