/*
 * Holds the API's base URL and key as values fixed at construction; it stores and returns them
 * without checking either.
 */
package unnamed;

/**
 * The API's base URL and key, read by MainActivity from the string resources api_base_url and
 * api_key.
 */
public class ApiConfig {

    private final String baseUrl;

    private final String apiKey;

    public ApiConfig(String baseUrl, String apiKey) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getApiKey() {
        return apiKey;
    }
}
