package com.nokia.wsp.rest.client;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Classifies a TLS/SSL failure into a coarse category by walking the exception
 * cause chain.
 *
 * <p>An {@link SSLPeerUnverifiedException} anywhere in the chain, or an SSL failure whose
 * chain carries a message mentioning a subject alternative name, is reported as HOSTNAME.
 * Any other chain containing an {@link SSLException} is reported as TRUST.
 */
public enum SslFailureKind {

    /** Not an SSL/trust failure at all. */
    NONE,
    /** An SSL failure for which no hostname failure was recognised. */
    TRUST,
    /** The peer was not verified, or the failure mentions a subject alternative name. */
    HOSTNAME;

    /** Classify the given failure by walking its cause chain; returns {@link #NONE} for a null root. */
    public static SslFailureKind classify(Throwable t) {
        // Set when any link in the chain is an SSLException; without it, no other finding is
        // reported.
        boolean sawSsl = false;
        boolean hostname = false;
        for (Throwable c = t; c != null; c = c.getCause()) {
            // Checked before the SSLException test because it is a subclass; a peer-unverified
            // failure always wins, even over an SSLException seen earlier in the chain.
            if (c instanceof SSLPeerUnverifiedException)
                return HOSTNAME;
            if (c instanceof SSLException)
                sawSsl = true;
            String msg = c.getMessage();
            // Any link's message counts, including non-SSL links, but it only yields HOSTNAME when
            // some link is an SSLException.
            if (msg != null && msg.toLowerCase().contains("subject alternative"))
                hostname = true;
        }
        // A subject-alternative message without any SSLException in the chain still gives NONE.
        if (!sawSsl)
            return NONE;
        return hostname ? HOSTNAME : TRUST;
    }
}
