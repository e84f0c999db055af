/*
 * One error entry as Moshi reads it from an error body: a message, a code and a user-facing
 * message, any of which may be null. There is no constructor or setter, so only Moshi fills these
 * fields.
 */
package unnamed;

import com.squareup.moshi.Json;

public class ServerErrorDetail {

    @Json(name = "message")
    private String message;

    @Json(name = "code")
    private String code;

    @Json(name = "user_message")
    private String userMessage;

    public String getUserMessage() {
        return userMessage;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * All three fields are compared null-safely, so two entries are equal when each pair matches,
     * including when both values are null. hashCode uses the same three fields to keep the two
     * methods consistent.
     */
    @Override
    public boolean equals(Object o) {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;

        ServerErrorDetail that = (ServerErrorDetail) o;

        if( message != null ? !message.equals(that.message) : that.message != null ) return false;
        if( userMessage != null ? !userMessage.equals(that.userMessage) : that.userMessage != null ) {
            return false;
        }
        return code != null ? code.equals(that.code) : that.code == null;
    }

    @Override
    public int hashCode() {
        int result = message != null ? message.hashCode() : 0;
        result = 31 * result + (userMessage != null ? userMessage.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ApiServerErrorDetail{" +
                "message='" + message + '\'' +
                ", code='" + code + '\'' +
                ", userMessage='" + userMessage + '\'' +
                '}';
    }
}
