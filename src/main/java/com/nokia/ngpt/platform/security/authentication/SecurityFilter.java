/*
 * Authenticates requests that arrive with a TLS client certificate by trusting the user named in
 * the Cert-Auth-User header. On a first dispatch carrying a certificate chain, it checks the leaf
 * certificate's CN against a fixed allow set and rejects a mismatch with 403. It then requires a
 * non-blank header and loads that user through UserService, answering 401 on a missing header or
 * failed lookup. It stores an authenticated token in SecurityContextHolder, flags the HTTP session
 * and forwards the request to its own servlet path instead of continuing the chain. The
 * DispatcherType check keeps the forwarded pass from re-entering the certificate branch, and
 * requests without a certificate simply continue down the chain.
 */
package com.nokia.ngpt.platform.security.authentication;

import com.nokia.ngpt.platform.security.service.UserService;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

/**
 * Authenticates requests that present an allowed client certificate as the user
 * named in the Cert-Auth-User header.
 *
 */
@Component
@Order(21)
public class SecurityFilter implements Filter {
	
	/**
	 * Instance logger; nearly all output is at trace level, while rejections and parse failures
	 * log at warn.
	 */
	Logger logger = LoggerFactory.getLogger(SecurityFilter.class);
	/**
	 * Immutable, and contains holds an exact, case-sensitive match on the full CN value, so a CN
	 * that differs only in case is refused.
	 */
	private static final Set<String> ALLOWED_CERT_CNS = Set.of("NSP_Internal", "ws-noc");
	/**
	 * Field-injected, so it is available once Spring has built the component and before any
	 * request reaches doFilter.
	 */
	@Autowired
	private UserService userService;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

			HttpServletRequest httpRequest = (HttpServletRequest) request;
                        // The servlet container puts the client certificate chain under this
                        // standard attribute, with the client's own certificate first; it is null
                        // when no client certificate was presented.
                        X509Certificate[] certificateChain = (X509Certificate[]) request.getAttribute("jakarta.servlet.request.X509Certificate");
                        logger.trace("{}.doFilter() - Incoming request path='{}', certificatePresent={}",
                                getClass().getSimpleName(), httpRequest.getServletPath(),
                                certificateChain != null && certificateChain.length > 0);
                        // Requiring DispatcherType.REQUEST stops the forward issued below, which
                        // runs with FORWARD, from being authenticated a second time.
                        if (certificateChain != null && certificateChain.length > 0 && request.getDispatcherType() == jakarta.servlet.DispatcherType.REQUEST) {
                            // Only the leaf certificate is examined; the rest of the chain is not
                            // consulted here.
                            if (!isAllowedClientCertificate(certificateChain[0])) {
                                logger.warn("{}.doFilter() - Rejecting client certificate: CN must be one of {}",
                                        getClass().getSimpleName(), ALLOWED_CERT_CNS);
                                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN,
                                        "Invalid client certificate");
                                // Returning without calling chain.doFilter ends processing,
                                // because sendError has already produced the 403 response.
                                return;
                            }
                            logger.trace("{}.doFilter() - Accepted client certificate for path='{}'",
                                    getClass().getSimpleName(), httpRequest.getServletPath());
                            // Check if Cert-Auth-User header is present
                            String certAuthUser = httpRequest.getHeader("Cert-Auth-User");
                            // isBlank also catches whitespace-only values, so a header of three
                            // spaces is rejected the same way as a missing one.
                            if (certAuthUser == null || certAuthUser.isBlank()) {
                                logger.warn("{}.doFilter() - Rejecting request: Cert-Auth-User header is missing or blank",
                                        getClass().getSimpleName());
                                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED,
                                        "Cert-Auth-User header is required");
                                return;
                            }
                            // Surrounding spaces are dropped before lookup, so a header of "  ops
                            // " loads user "ops".
                            String username = certAuthUser.trim();
                            logger.trace("{}.doFilter() - Attempting certificate-based authentication for user='{}'",
                                    getClass().getSimpleName(), username);
                            // Fetch user details to get authorities
                            UserDetails userDetails;
                            // Any exception from the lookup, not only a not-found one, is turned
                            // into the same 401 "User not found" reply.
                            try {
                                userDetails = this.userService.loadUserByUsername(username);
                            } catch (Exception e) {
                                logger.warn("{}.doFilter() - Cert-Auth-User '{}' not found", getClass().getSimpleName(), username);
                                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED,
                                        "User not found");
                                return;
                            }
			// The three-argument token constructor marks the token as authenticated, using the
			// loaded user as principal and that user's authorities for later checks.
			SecurityContextHolder.getContext()
					.setAuthentication(new UsernamePasswordAuthenticationToken(
							userDetails, userDetails.getPassword(), userDetails.getAuthorities()));
                            logger.trace("{}.doFilter() - Certificate-based authentication completed for user='{}'",
                                    getClass().getSimpleName(), username);
                            // getSession() creates a session if none exists, so this step always
                            // leaves a session carrying the CertificateBasedAuth flag.
                            httpRequest.getSession().setAttribute("CertificateBasedAuth",true);
                            // The request is forwarded rather than passed down the chain, and the
                            // forward's FORWARD dispatch type sends the next pass to the else
                            // branch.
                            request.getRequestDispatcher(httpRequest.getServletPath()).forward(request, response);
			}else {
                            logger.trace("{}.doFilter() - No client certificate found, continuing filter chain",
                                    getClass().getSimpleName());
                            // Reached both with no certificate and on the forwarded dispatch, so
                            // other filters still see the request.
                            chain.doFilter(request, response);
                        }

	}

        /**
         * Returns true only when the first CN found in the subject is in the allow set; a null
         * certificate, a subject with no CN or a parse failure all return false.
         */
        private boolean isAllowedClientCertificate(X509Certificate certificate) {
            if (certificate == null) {
                return false;
            }
            try {
                // LdapName lists RDNs from right to left, so for a subject of CN=x,OU=y,O=z the
                // loop sees O, then OU, then CN, and the rightmost CN decides.
                LdapName ldapName = new LdapName(certificate.getSubjectX500Principal().getName());
                for (Rdn rdn : ldapName.getRdns()) {
                    // The attribute type is matched case-insensitively, while the value check
                    // above stays case-sensitive.
                    if ("CN".equalsIgnoreCase(rdn.getType())) {
                        // String.valueOf turns the parsed value into the text that is compared
                        // with the allow set.
                        String cnValue = String.valueOf(rdn.getValue());
                        boolean isAllowed = ALLOWED_CERT_CNS.contains(cnValue);
                        logger.trace("{}.isAllowedClientCertificate() - Evaluated certificate CN='{}', allowed={}",
                                getClass().getSimpleName(), cnValue, isAllowed);
                        return isAllowed;
                    }
                }
                logger.trace("{}.isAllowedClientCertificate() - Certificate subject does not contain CN",
                        getClass().getSimpleName());
            } catch (Exception ex) {
                // A malformed subject is logged with its stack trace and then falls through to
                // false, which doFilter turns into 403.
                logger.warn("{}.isAllowedClientCertificate() - Failed to parse certificate subject", getClass().getSimpleName(), ex);
            }
            // Shared exit for a subject with no CN and for a parse failure.
            return false;
        }

}
