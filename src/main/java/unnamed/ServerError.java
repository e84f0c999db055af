/*
 * Holds the parsed parts of an API error body and picks a message or a code from them.
 * ApiErrorParser fills it through Builder, which keeps empty lists out, so each list field is
 * either null or non-empty. getPrimaryError and getMessage both search the parts in the same
 * order: business error, non-field errors, field errors, then nested field errors. containsCode
 * gathers values from all four parts, and ApiError uses it to spot an expired token on a 403.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapping for error server responses
 *
 */
public class ServerError {

    private ServerErrorDetail businessError;

    private List<ServerErrorDetail> nonFieldErrors;

    private List<FieldError> fieldErrors;

    private List<NestedFieldError> nestedFieldErrors;

    /**
     * Only references are copied, so every ServerError built from the same builder shares its
     * lists.
     */
    public static class Builder {

        private ServerErrorDetail businessError;

        private List<ServerErrorDetail> nonFieldErrors;

        private List<FieldError> fieldErrors;

        private List<NestedFieldError> nestedFieldErrors;

        public Builder setBusinessError(ServerErrorDetail businessError) {
            this.businessError = businessError;
            return this;
        }

        public Builder setNonFieldErrors(List<ServerErrorDetail> nonFieldErrors ) {
            this.nonFieldErrors = nonFieldErrors;
            return this;
        }

        public Builder setFieldErrors(List<FieldError> fieldErrors ) {
            this.fieldErrors = fieldErrors;
            return this;
        }

        public Builder setNestedFieldErrors(List<NestedFieldError> nestedFieldErrors ) {
            this.nestedFieldErrors = nestedFieldErrors;
            return this;
        }

        /**
         * The business error is copied as is, while each list is kept only when it is non-empty.
         */
        public ServerError build() {
            ServerError error = new ServerError();
            error.businessError = this.businessError;

            if( this.nonFieldErrors != null && this.nonFieldErrors.size() > 0 ){
                error.nonFieldErrors = this.nonFieldErrors;
            }

            if( this.fieldErrors != null && this.fieldErrors.size() > 0 ){
                error.fieldErrors = this.fieldErrors;
            }

            if( this.nestedFieldErrors != null && this.nestedFieldErrors.size() > 0 ){
                error.nestedFieldErrors = this.nestedFieldErrors;
            }

            return error;
        }
    }

    /**
     * Only the first element of each list is examined, and a detail is returned even when it has
     * no user message. For example, if the first field error has no details and a later one does,
     * the field part yields nothing and the search moves on to the nested errors.
     */
    public ServerErrorDetail getPrimaryError(){
        // Business error preferred
        if( businessError != null ){
            return businessError;
        }

        // Tries to get the 1st non_field_error
        if( nonFieldErrors != null && nonFieldErrors.size() > 0 ){
            return nonFieldErrors.get(0);
        }

        // Tries to get the 1st field_error
        if( fieldErrors != null && fieldErrors.size() > 0 ){
            FieldError fieldError = fieldErrors.get(0);
            if( fieldError.getDetails() != null && fieldError.getDetails().size() > 0 ){
                return fieldError.getDetails().get(0);
            }
        }

        // Tries to get the 1st nested field_error
        if( nestedFieldErrors != null && nestedFieldErrors.size() > 0 ){
            List<FieldError> fieldErrors = nestedFieldErrors.get(0).getErrors();
            if( fieldErrors != null && fieldErrors.size() > 0 ){
                List<ServerErrorDetail> details = fieldErrors.get(0).getDetails();
                if( details != null && details.size() > 0 ){
                    return details.get(0);
                }
            }
        }

        Logger.getInstance().logWarning("ApiServerError", "Could not find any error details in ApiServerError!");
        return null;
    }

    /**
     * Returns the first non-empty user message found. The business error and the non-field errors
     * are checked directly, while field and nested errors rely on their own getFirstMessage. A
     * business error that has a code but an empty user message is skipped in favour of the next
     * part. Returns null when no part has a message.
     */
    public String getMessage(){
        if( businessError != null && !TextUtils.isEmpty(businessError.getUserMessage()) ){
            return businessError.getUserMessage();
        }
        if( nonFieldErrors != null ){
            for( ServerErrorDetail error : nonFieldErrors ){
                if( !TextUtils.isEmpty(error.getUserMessage()) ){
                    return error.getUserMessage();
                }
            }
        }
        if( fieldErrors != null ){
            for( FieldError fieldError : fieldErrors ){
                if( fieldError.getFirstMessage() != null ){
                    return fieldError.getFirstMessage();
                }
            }
        }
        if( nestedFieldErrors != null ){
            for( NestedFieldError fieldError : nestedFieldErrors ){
                if( fieldError.getFirstMessage() != null ){
                    return fieldError.getFirstMessage();
                }
            }
        }
        return null;
    }

    /**
     * Uses List.contains over every collected value. Null codes are also collected, so
     * containsCode(null) returns true when, for example, the business error has no code.
     */
    public boolean containsCode(String code ){
        return getAllCodes().contains(code);
    }

    /**
     * The business error and the non-field errors contribute their codes. Field and nested field
     * errors contribute whatever their getMessages returns.
     */
    private List<String> getAllCodes(){
        List<String> codes = new ArrayList<>();
        if( businessError != null ){
            codes.add(businessError.getCode());
        }
        if( nonFieldErrors != null ){
            for( ServerErrorDetail details : nonFieldErrors ){
                codes.add(details.getCode());
            }
        }
        if( fieldErrors != null ){
            for( FieldError fieldError : fieldErrors ){
                codes.addAll(fieldError.getMessages());
            }
        }
        if( nestedFieldErrors != null ){
            for( NestedFieldError fieldError : nestedFieldErrors ){
                codes.addAll(fieldError.getMessages());
            }
        }
        return codes;
    }

    /**
     * Compares all four parts with null-safe List.equals, so the order of entries matters.
     */
    @Override
    public boolean equals(Object o) {
        if( this == o ){
            return true;
        }
        if( o == null || getClass() != o.getClass() ){
            return false;
        }

        ServerError that = (ServerError) o;
        if( businessError != null ? !businessError.equals(that.businessError) : that.businessError != null ){
            return false;
        }
        if( nonFieldErrors != null ? !nonFieldErrors.equals(that.nonFieldErrors) : that.nonFieldErrors != null ){
            return false;
        }
        if( fieldErrors != null ? !fieldErrors.equals(that.fieldErrors) : that.fieldErrors != null ){
            return false;
        }
        return nestedFieldErrors != null ? nestedFieldErrors.equals(that.nestedFieldErrors) : that.nestedFieldErrors == null;
    }

    @Override
    public int hashCode() {
        int result = businessError != null ? businessError.hashCode() : 0;
        result = 31 * result + (nonFieldErrors != null ? nonFieldErrors.hashCode() : 0);
        result = 31 * result + (fieldErrors != null ? fieldErrors.hashCode() : 0);
        result = 31 * result + (nestedFieldErrors != null ? nestedFieldErrors.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ApiServerError{" +
                "businessError=" + businessError +
                ", nonFieldErrors=" + nonFieldErrors +
                ", fieldErrors=" + fieldErrors +
                ", nestedFieldErrors=" + nestedFieldErrors +
                '}';
    }
}
