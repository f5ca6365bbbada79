package com.nokia.wsp.rest.client;

import java.time.Duration;

import org.eclipse.jetty.client.HttpClient;

/**
 * Spring's Jetty request factory over the given client, with one timeout in seconds.
 */
public class JettyClientHttpRequestFactory extends org.springframework.http.client.JettyClientHttpRequestFactory {

    public JettyClientHttpRequestFactory(HttpClient httpClient) {
        super(httpClient);
    }

    /** Sets the connect and read timeouts, in seconds. */
    public void setTimeout(long seconds) {
        setConnectTimeout(Duration.ofSeconds(seconds));
        setReadTimeout(Duration.ofSeconds(seconds));
    }
}
