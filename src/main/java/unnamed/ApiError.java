/*
 * Describes a failed API call, built either from an HTTP status plus its body or as a bare
 * category for transport failures. The body constructor parses the body into a ServerError before
 * mapping the status to an ApiErrorType. The 403 case depends on that order, because it looks for
 * an error code in the parsed body. Equality and hashing use the server error and the category but
 * not the status code.
 */
package unnamed;

import okio.BufferedSource;

import java.net.HttpURLConnection;

public class ApiError {

    private static final String TAG = "ApiError";

    private ServerError serverError;

    private ApiErrorType genericError;

    /**
     * Null for errors built from a category alone.
     */
    private Integer statusCode;

    public ApiError(Integer statusCode, BufferedSource responseBody ) {
        this.statusCode = statusCode;
        this.serverError = parseServerError(responseBody);
        // This must run after serverError is assigned, because the 403 branch calls hasErrorCode.
        this.genericError = toGenericError(statusCode);
    }

    public ApiError(ApiErrorType genericError ) {
        this.genericError = genericError;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public ServerError getServerError() {
        return serverError;
    }

    public ApiErrorType getGenericError() {
        return genericError;
    }

    /**
     * Returns false when the body could not be parsed into a ServerError.
     */
    public boolean hasErrorCode(String code ){
        if( serverError != null ){
            return serverError.containsCode(code);
        }
        return false;
    }

    public String getUserMessage() {
        if( serverError != null ){
            return serverError.getMessage();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if( this == o ){
            return true;
        }
        if( o == null || getClass() != o.getClass() ){
            return false;
        }

        ApiError that = (ApiError) o;
        if( serverError != null ? !serverError.equals(that.serverError) : that.serverError != null ){
            return false;
        }
        return genericError == that.genericError;
    }

    @Override
    public int hashCode() {
        int result = serverError != null ? serverError.hashCode() : 0;
        result = 31 * result + (genericError != null ? genericError.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ApiError{" +
                "serverError=" + serverError +
                ", genericError=" + genericError +
                '}';
    }

    private ServerError parseServerError(BufferedSource responseBody ){
        ApiErrorParser parser = new ApiErrorParser();
        return parser.parse(responseBody);
    }

    private ApiErrorType toGenericError(Integer statusCode ){
        // The mapping works as follows. Codes below 400 give null, 400 is MALFORMED_REQUEST and
        // 401 is UNAUTHORIZED. 403 is TOKEN_EXPIRED when the body holds "authentication_failed"
        // and FORBIDDEN otherwise, 404 is NOT_FOUND, and 499 is TOKEN_EXPIRED. Codes 500–599 are
        // INTERNAL_SERVER_ERROR, and anything else, such as 405 or 429, is UNKNOWN_ERROR. A
        // TOKEN_EXPIRED result makes the pipeline refresh and retry.
        if( statusCode < HttpURLConnection.HTTP_BAD_REQUEST ){
            return null;
        } else if( statusCode == HttpURLConnection.HTTP_BAD_REQUEST ){
            return ApiErrorType.MALFORMED_REQUEST;
        } else if( statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ){
            return ApiErrorType.UNAUTHORIZED;
        } else if( statusCode == HttpURLConnection.HTTP_FORBIDDEN ){
            if( hasErrorCode("authentication_failed") ){
                return ApiErrorType.TOKEN_EXPIRED;
            }
            return ApiErrorType.FORBIDDEN;
        } else if( statusCode == HttpURLConnection.HTTP_NOT_FOUND ){
            return ApiErrorType.NOT_FOUND;
        } else if( statusCode == 499 ){
            return ApiErrorType.TOKEN_EXPIRED;
        } else if( HttpURLConnection.HTTP_INTERNAL_ERROR <= statusCode && statusCode < 600 ){
            return ApiErrorType.INTERNAL_SERVER_ERROR;
        }
        return ApiErrorType.UNKNOWN_ERROR;
    }
}
