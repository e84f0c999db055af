/*
 * Error categories that ApiError assigns from HTTP statuses or transport failures, each able to
 * name a user-facing string resource.
 */
package unnamed;

import com.mozio.driver.R;

public enum ApiErrorType {

    MALFORMED_REQUEST,
    UNAUTHORIZED,
    FORBIDDEN,
    INTERNAL_SERVER_ERROR,
    UNKNOWN_ERROR,
    TOKEN_EXPIRED,
    CACHE_DATA_UNAVAILABLE,
    NO_CONNECTIVITY,
    NOT_FOUND;

    /**
     * Only four categories have a message of their own. All the rest, including NOT_FOUND, share
     * the default message.
     */
    public int getMessageResId(){
        switch (this){
            case UNAUTHORIZED:
                return R.string.generic_error_unauthorized;
            case FORBIDDEN:
                return R.string.generic_error_forbidden;
            case TOKEN_EXPIRED:
                return R.string.generic_error_token_expired;
            case NO_CONNECTIVITY:
                return R.string.no_connection_error_message;
            default:
                return R.string.generic_error_default;
        }
    }
}
