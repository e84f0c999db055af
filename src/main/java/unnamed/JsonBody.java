/*
 * Base class for request bodies. toJson serialises this object through a Moshi adapter for the
 * class passed in.
 */
package unnamed;

import com.squareup.moshi.Moshi;

public abstract class JsonBody {

    public String toJson(Class clazz ){
        return new Moshi.Builder().build()
                .adapter(clazz)
                .toJson(this);
    }

    public abstract String serializeBody();
}
