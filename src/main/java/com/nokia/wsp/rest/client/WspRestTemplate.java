/*
 * Wraps Spring's RestTemplate so each request carries a bearer token from the gateway's token
 * endpoint, using basic credentials from an AuthInfo. authenticateWithToken must run first: it
 * stores the AuthInfo, installs a started Jetty client as the request factory, sets the URL prefix
 * and fetches or refreshes the token. getForObject, postForObject and downloadObject add the
 * current token to the Authorization header and resolve their paths against the prefix. The token
 * fields and the session flag are shared by all these methods, and token requests update them
 * under sessionTokenLock. closeNBISession revokes the token and turns the flag off.
 */
package com.nokia.wsp.rest.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * <p>
 * RestTemplate with bearer-token session handling for generic data access.
 * </p>
 */
public class WspRestTemplate
        extends RestTemplate {

    /** Module logger. */
    private static final Logger wsplogger = LoggerFactory.getLogger(WspRestTemplate.class);

    private static final String URL_HTTPS = "https://";
    /** Authorization HTTP header name. */
    private static final String AUTHORIZATION = "Authorization";
    /**
     * The trailing space separates the scheme from the token, so "Bearer " plus "abc" gives
     * "Bearer abc".
     */
    private static final String BEARER = "Bearer ";

    private static final String ACCEPT = "Accept";
    private static final String CONTENT_TYPE = "Content-Type";

    /** Monitor to control session related operations for HTTP methods. */
    private final Object sessionTokenLock = new Object();

    /**
     * Null until the first token request builds it; it is rebuilt whenever it is found null or not
     * started.
     */
    private HttpClient httpClient = null;

    /**
     * True only after a 200 reply to a token request or refresh. A failed attempt or a revocation
     * sets it to false, and the request methods then try a refresh first.
     */
    private boolean isSessionTokenInitialized = false;

    /**
     * The trimmed access token. Null means no usable token, and the request methods would then
     * send "Bearer null".
     */
    private String tokenValue = null;
    private String refreshTokenValue = null;
    private NfmtToken nfmtTokenInfo;
    private String urlPrefix = "";
    /**
     * Read by the token, refresh and revocation requests, so it must be set through
     * authenticateWithToken before any of them runs.
     */
    private AuthInfo authInfo;

    /**
     * The boolean from initializeSessionToken is dropped, so callers check isSessionEnabled to
     * learn the outcome.
     */
    public void authenticateWithToken(AuthInfo aInAuthInfo, boolean isNewSession) {
        authInfo = aInAuthInfo;
        initializeSessionToken(isNewSession);
    }

    /**
     * Asks for a new token when isNewSession is true or no non-empty token is held; otherwise it
     * refreshes. For example, isNewSession false with token "abc" takes the refresh path.
     */
    private boolean initializeSessionToken(boolean isNewSession) {
        if (null == httpClient || !httpClient.isStarted()) {
            initializeHttpClient();
        }
        HttpHeaders requestHeaders = new HttpHeaders();
        wsplogger.info("Getting the token ------");
        setUrlPrefix(URL_HTTPS + authInfo.getServerIP() + ":" + authInfo.getServerPort() + "/oms1350/");
        // Cleared before the attempt, so a failed request leaves the session disabled.
        isSessionTokenInitialized = false;
        if (isNewSession || null == this.tokenValue || this.tokenValue.equals("")) {
            wsplogger.info("No Token , so requesting it........");
            // The Basic header is Base64 of "user:pwd"; for user "a" and password "b", "a:b"
            // encodes to "YTpi". getBytes uses the platform default charset, which matters for
            // non-ASCII credentials.
            String auth = authInfo.getServerUser() + ":" + authInfo.getServerPwd();// add login details
            byte[] encodedAuth = Base64.encodeBase64(auth.getBytes());
            String authHeader = "Basic " + new String(encodedAuth);
            requestHeaders.set(AUTHORIZATION, authHeader);
            requestHeaders.setContentType(MediaType.APPLICATION_JSON);
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("grant_type", "client_credentials");
            HttpEntity<?> httpEntity = new HttpEntity<>(requestBody, requestHeaders);
            // Only header names are logged, so the Basic credential value does not reach the log.
            wsplogger.info("Get token param: \nHeader: {} \nBody: {}", requestHeaders.keySet(), requestBody);
            String lSessionTokenURL = URL_HTTPS + authInfo.getServerIP() + ":" + authInfo.getServerPort() + "/rest-gateway/rest/api/v1/auth/token";
            // The lock serializes this exchange and the token field updates with refresh and
            // revocation. With RestTemplate's default error handler, 4xx and 5xx replies throw
            // before the status check.
            synchronized (this.sessionTokenLock) {
                ResponseEntity<NfmtToken> response = exchange(lSessionTokenURL, HttpMethod.POST, httpEntity, NfmtToken.class);
                if (HttpStatus.OK == response.getStatusCode()) {
                    wsplogger.info("getToken: HttpStatus OK!");
                    NfmtToken nfmtToken = response.getBody();
                    // An empty 200 body leaves the old token fields as they were, yet the session
                    // is still marked initialized below.
                    if (Objects.nonNull(nfmtToken)) {
                        wsplogger.info("Response: {}", nfmtToken);
                        setNfmtTokenInfo(nfmtToken);
                    }
                    wsplogger.info("Token info {} ", nfmtTokenInfo);
                    isSessionTokenInitialized = true;
                } else {
                    wsplogger.warn("getToken: HttpStatus NOK! Code: {}", response.getStatusCode());
                }
            }
        } else {
            wsplogger.info("Token already exist , so refreshing it");
            //Token already exist , so refreshing it.
            isSessionTokenInitialized = refreshToken();
            wsplogger.info("Token refresh: {}", (isSessionTokenInitialized ? "success" : "failure"));
        }

        return isSessionTokenInitialized;
    }

    private void initializeHttpClient() {
        SslContextFactory.Client factory = new SslContextFactory.Client();
        //Create the HttpClient.
        httpClient = createHttpClient(factory);
        //start the http client
        startHttpClient();
        //Create our Factory and set the httpClient instance
        JettyClientHttpRequestFactory requestFactory = new JettyClientHttpRequestFactory(httpClient);
        // Applied to every request made through this template once the factory is installed.
        requestFactory.setTimeout(60);
        // From here on, every exchange call goes through the Jetty client instead of
        // RestTemplate's default factory.
        super.setRequestFactory(requestFactory);
    }

    private HttpClient createHttpClient(SslContextFactory.Client aInFactory) {
        if (wsplogger.isInfoEnabled()) {
            wsplogger.info(
                    "WSRC T-API is configured to use jetty HTTP 1.1 client.");
        }
        // Returned unstarted; startHttpClient starts it.
        HttpClient httpC = new HttpClient();
        //configure the client
        httpC.setSslContextFactory(aInFactory);
        return httpC;

    }

    private void startHttpClient() {
        //if already started then return.
        if (httpClient.isStarted()) {
            return;
        }
        // A start failure is only logged, and the client stays unstarted, so the next
        // initializeSessionToken builds a fresh one.
        try {
            httpClient.start();
        } catch (Exception e) {
            //ignore
            if (wsplogger.isWarnEnabled()) {
                wsplogger.warn("Exception while starting httpClient: {}",
                        e.toString());
            }
        }
    }

    /**
     * Posts a refresh_token grant with the same Basic header and returns true only on a 200 reply.
     * The request methods ignore this result, so after a failed refresh they send "Bearer null".
     */
    private boolean refreshToken() {

        HttpHeaders requestHeaders = new HttpHeaders();
        String auth = authInfo.getServerUser() + ":" + authInfo.getServerPwd();// add login details
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes());
        String authHeader = "Basic " + new String(encodedAuth);

        requestHeaders.set(AUTHORIZATION, authHeader);
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        wsplogger.info("Token info {} ", nfmtTokenInfo);
        Map<String, String> requestBody = new HashMap<>();
        String lSessionTokenURL = URL_HTTPS + authInfo.getServerIP() + ":" + authInfo.getServerPort() + "/rest-gateway/rest/api/v1/auth/token";
        requestBody.put("grant_type", "refresh_token");
        // Null if no token was ever obtained, since only setNfmtTokenInfo assigns it.
        requestBody.put("refresh_token", refreshTokenValue);
        HttpEntity<?> httpEntity = new HttpEntity<Object>(requestBody, requestHeaders);
        // Logs body keys only, so the refresh token value is not written out.
        wsplogger.info("Get token param: \nHeader: {} \nBody: {}", requestHeaders.keySet(), requestBody.keySet());
        ResponseEntity<NfmtToken> response = null;
        boolean lRetCode = false;
        synchronized (this.sessionTokenLock) {
            // The access token is dropped before the call. If exchange throws, tokenValue stays
            // null while refreshTokenValue is kept.
            this.tokenValue = null;
            response = exchange(lSessionTokenURL, HttpMethod.POST, httpEntity, NfmtToken.class);
            if (HttpStatus.OK == response.getStatusCode()) {
                NfmtToken nfmtToken = response.getBody();
                if (null != nfmtToken) {
                    wsplogger.info("getToken: HttpStatus OK!");
                    wsplogger.info("Response: {}", nfmtToken);
                    setNfmtTokenInfo(nfmtToken);
                }
                lRetCode = true;
            } else {
                wsplogger.warn("getToken: HttpStatus NOK! Code: {} ", response.getStatusCode());
                wsplogger.info("Clearing the token , before refreshing");
                // A non-OK reply wipes all three token fields, so the next session needs a full
                // token request.
                clearNfmtTokenInfo();
            }

        }
        return lRetCode;
    }

    private String getTokenValue() {
        return this.tokenValue;
    }

    private void setNfmtTokenInfo(NfmtToken nfmtTokenInfo) {
        this.nfmtTokenInfo = nfmtTokenInfo;
        // Needs a non-null access token, since trim would throw on null. Trimming keeps stray
        // whitespace out of the Bearer header.
        this.tokenValue = nfmtTokenInfo.getAccessToken().trim();
        this.refreshTokenValue = nfmtTokenInfo.getRefreshToken();
    }

    private void clearNfmtTokenInfo() {
        this.nfmtTokenInfo = null;
        this.tokenValue = null;
        this.refreshTokenValue = null;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    /**
     * Reports the result of the last token, refresh or revocation call, not whether the token has
     * expired on the server.
     */
    public boolean isSessionEnabled() {
        return isSessionTokenInitialized;
    }

    public <T> ResponseEntity<T> getForObject(String url, Class<T> responseType, String range) {
        if (!isSessionEnabled()) {
            refreshToken();
        }
        HttpHeaders headers = new HttpHeaders();
        headers.set(CONTENT_TYPE, "application/json");
        headers.set(ACCEPT, "application/json");
        headers.set(AUTHORIZATION, BEARER + getTokenValue());
        // A non-null range is sent as a "range" header unless it equals "items=0-ALL". So
        // "items=0-99" is added, while null or "items=0-ALL" adds nothing.
        if (Objects.nonNull(range) && !"items=0-ALL".equals(range)) {
            headers.add("range", range);
        }
        HttpEntity<String> httpEntity = new HttpEntity<>(headers);
        // The trailing 1 is a URI template variable; it fills the first {} placeholder in the path
        // and is unused when the path has none.
        return exchange(getUrlPrefix() + url, HttpMethod.GET, httpEntity, responseType, 1);
    }

    public <T> ResponseEntity<T> getForObject(String url, Class<T> responseType) {
        // The String cast picks the range overload; a bare null would also match RestTemplate's
        // Map-variable getForObject.
        return getForObject(url, responseType, (String) null);
    }

    /**
     * Serializes the body to JSON with a new ObjectMapper. Any exception, including HTTP errors
     * raised by exchange, is printed and null is returned, so callers must handle null.
     */
    public <T> ResponseEntity<T> postForObject(String url, Object requestBody, Class<T> responseType) {
        try {
            if (!isSessionEnabled()) {
                refreshToken();
            }

            HttpHeaders headers = new HttpHeaders();
            headers.set(CONTENT_TYPE, "application/json");
            headers.set(ACCEPT, "application/json");
            headers.set(AUTHORIZATION, BEARER + getTokenValue());
            ObjectMapper obj = new ObjectMapper();
            String requestJson = obj.writeValueAsString(requestBody);
            HttpEntity<String> httpEntity = new HttpEntity<>(requestJson, headers);
            return exchange(getUrlPrefix() + url, HttpMethod.POST, httpEntity, responseType, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Downloads a resource of any content type using the session token.
     *
     * @param url
     * @param responseType
     * @return
     */
    public <T> ResponseEntity<T> downloadObject(String url, Class<T> responseType) {
        if (!isSessionEnabled()) {
            refreshToken();
        }
        HttpHeaders headers = new HttpHeaders();
        // Wildcard Content-Type and Accept let the server return any media type, and responseType
        // decides which converter reads it.
        headers.set(CONTENT_TYPE, "*/*");
        headers.set(ACCEPT, "*/*");
        headers.set(AUTHORIZATION, BEARER + getTokenValue());
        HttpEntity<String> httpEntity = new HttpEntity<>(headers);
        return exchange(getUrlPrefix() + url, HttpMethod.GET, httpEntity, responseType, 1);
    }

    /**
     * Build URI with query param.
     *
     * @param baseUri
     * @param queryMap
     * @return
     */
    public static String getUriWithParams(String baseUri, Map<String, String> queryMap) {

        // builder
        final UriComponentsBuilder builder = UriComponentsBuilder.fromPath(baseUri);
        // see if builder needs params
        if (Objects.nonNull(queryMap)) {
            // we have some so lets go over them and them to the builder
            for (Map.Entry<String, String> entry : queryMap.entrySet()) {
                // Appends each pair in the map's iteration order; a null map returns the path
                // alone. For example, "/data" with {"a":"1"} yields "/data?a=1".
                builder.queryParam(entry.getKey(), entry.getValue());
            }
        }
        // done
        return builder.build().toUriString();
    }

    /**
     * Authenticates against the given WSNOC server with a new session.
     *
     * @param wsNocAuth
     * @return true if a token was obtained
     */
    public boolean setWsNocServer(AuthInfo wsNocAuth) {
        // Always starts a new session and reports success by whether an access token is held
        // afterward.
        this.authenticateWithToken(wsNocAuth, true);
        return Objects.nonNull(getTokenValue());
    }

    /**
     * Revokes the current WSNOC session token.
     * 
     * @return boolean whether the session is still initialized
     */
    private boolean revocationSessionToken() {
        HttpHeaders requestHeaders = new HttpHeaders();
        wsplogger.info("Revocation the token ------");
        // Also resets the URL prefix from authInfo before revoking.
        setUrlPrefix(URL_HTTPS + authInfo.getServerIP() + ":" + authInfo.getServerPort() + "/oms1350/");
        String auth = authInfo.getServerUser() + ":" + authInfo.getServerPwd();// add login details
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes());
        String authHeader = "Basic " + new String(encodedAuth);
        requestHeaders.set(AUTHORIZATION, authHeader);
        // The form-urlencoded type makes RestTemplate write the MultiValueMap body as form fields.
        requestHeaders.setContentType(MediaType.valueOf("application/x-www-form-urlencoded"));

        // Set request payload (body)
        MultiValueMap<String, String> requestBody = new LinkedMultiValueMap<>();
        // The token is read before the lock is taken.
        requestBody.add("token", getTokenValue());
        requestBody.add("token_type_hint", "token");

        // Create the HttpEntity with headers and body
        HttpEntity<?> httpEntity = new HttpEntity<>(requestBody, requestHeaders);

        wsplogger.info("Revocation token param: \nHeader: {} \nBody: {}", requestHeaders.keySet(), requestBody.keySet());
        String lSessionTokenURL = URL_HTTPS + authInfo.getServerIP() + ":" + authInfo.getServerPort() + "/rest-gateway/rest/api/v1/auth/revocation";
        synchronized (this.sessionTokenLock) {
            // Make the request using RestTemplate
            ResponseEntity<String> response = exchange(lSessionTokenURL, HttpMethod.POST, httpEntity, String.class);
            if (HttpStatus.OK == response.getStatusCode()) {
                wsplogger.info("revocationToken: HttpStatus OK!");
                clearNfmtTokenInfo();
                // Only a 200 reply clears the token and the flag, so the false returned here means
                // the token was revoked.
                isSessionTokenInitialized = false;
            } else {
                wsplogger.warn("revocationToken: HttpStatus NOK! Code: {}", response.getStatusCode());

            }
        }
        return isSessionTokenInitialized;
    }

    public void closeNBISession() {
        // Revokes only while the session flag is set, so a second call sends no request.
        if (isSessionEnabled()) {
            revocationSessionToken();
        }
    }

    /**
     * A manual run: it reads gateway ip and port from the wsp.gateway.ip and wsp.gateway.port
     * system properties, authenticates, and issues one GET with a hand-built Bearer header.
     */
    public static void main(String[] args) throws Exception {
        WspRestTemplate wspRestTemplate = new WspRestTemplate();

        AuthInfo authInfo = new AuthInfo();
        authInfo.setServerIP(System.getProperty("wsp.gateway.ip", "203.0.113.10"));
        authInfo.setServerPort(System.getProperty("wsp.gateway.port", "8443"));
        authInfo.setServerUser("admin");
        authInfo.setServerPwd("<password>");
        wspRestTemplate.authenticateWithToken(authInfo, true);

        HttpHeaders headers = new HttpHeaders();
        headers.set(CONTENT_TYPE, "application/json");
        headers.set(ACCEPT, "application/json");
        headers.set(AUTHORIZATION, BEARER + wspRestTemplate.getTokenValue());
        HttpEntity<String> httpEntity = new HttpEntity<>(headers);
        // Reads the prefix field directly; it is only meaningful after authenticateWithToken has
        // set it.
        String url = wspRestTemplate.urlPrefix + "data/otn/networkinventory/networkfilesandstatus";
        ResponseEntity<String> response = wspRestTemplate.exchange(url, HttpMethod.GET, httpEntity,
                String.class, 1);
        wsplogger.info(response.getBody());

        // Ends the JVM without stopping the Jetty client.
        System.exit(0);

    }
}
