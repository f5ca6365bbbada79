/*
 * Checks how the controller advice turns exceptions into HTTP statuses and response bodies. Where
 * a real endpoint can provoke the error, the request goes through the full MockMvc stack as a
 * plain user. Otherwise the Thrower record, a controller with one endpoint, runs in a standalone
 * MockMvc with the injected advice, so exactly the given exception reaches it. The expectations
 * cover 400, 403, 404, 406, 409, 410, 412 and 500. Several cases replace internal detail with
 * fixed texts.
 */
package com.nokia.wsp.controller.common;

import static org.hamcrest.Matchers.startsWith;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.nokia.ngpt.app.exception.DesignNotLoadedException;
import com.nokia.ngpt.app.exception.GenericInternalException;
import com.nokia.ngpt.app.exception.LockedByException;
import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.ngpt.platform.util.message.WspSimpleMsgI18nFormatter;
import com.nokia.wsp.job.upload.UploadRuntimeException;

import java.io.IOException;
import java.net.ConnectException;
import java.sql.SQLException;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.catalina.connector.ClientAbortException;
import org.hamcrest.Matcher;
import org.hibernate.exception.JDBCConnectionException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.ResourceAccessException;

/** Real endpoints where one raises the exception; otherwise a one-call controller dispatched to the real advice. */
@SpringBootTest
@AutoConfigureMockMvc
class ExceptionHandlerControllerAdviceTest {

	/**
	 * Mock user with the single authority CATEGORY_USER. The 403 on deleting a role shows that
	 * this authority does not allow that endpoint.
	 */
	static final RequestPostProcessor PLAIN = user("plat_user").authorities(() -> "CATEGORY_USER");

	@Autowired
	MockMvc mvc;
	@Autowired
	ExceptionHandlerControllerAdvice advice;

	@RestController
	record Thrower(Exception e) {
		@GetMapping("/raise")
		void raise() throws Exception {
			throw e;
		}
	}

	void raise(Exception e, int status, Matcher<String> body) throws Exception {
		// A new standalone MockMvc is built for each call with the advice bean from the context.
		// The String overload below requires the body to match exactly.
		MockMvcBuilders.standaloneSetup(new Thrower(e)).setControllerAdvice(advice).build().perform(get("/raise"))
				.andExpect(status().is(status)).andExpect(content().string(body));
	}

	void raise(Exception e, int status, String body) throws Exception {
		raise(e, status, org.hamcrest.Matchers.equalTo(body));
	}

	@Test
	void notFound() throws Exception {
		mvc.perform(get("/api/roles/plat_none").with(PLAIN)).andExpect(status().isNotFound())
				.andExpect(content().string("Role 'plat_none' not found"));
		// An unsupported method is answered with 404 and the framework's message, and an unknown
		// static path gives 404 with an empty body.
		mvc.perform(put("/api/productName").with(PLAIN).with(csrf())).andExpect(status().isNotFound())
				.andExpect(content().string("Request method 'PUT' is not supported"));
		mvc.perform(get("/api/plat/no/such.css").with(PLAIN)).andExpect(status().isNotFound())
				.andExpect(content().string(""));
	}

	@Test
	void badRequest() throws Exception {
		// Malformed JSON gives 400 with a body starting with the parse error; an upload exception
		// gives 400 with its own message.
		mvc.perform(post("/api/globalPreference").with(PLAIN).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content("{oops")).andExpect(status().isBadRequest()).andExpect(content().string(startsWith("JSON parse error")));
		raise(new UploadRuntimeException("bad upload"), 400, "bad upload");
	}

	@Test
	void forbidden() throws Exception {
		// A denied role deletion and a file-system access denial both give 403 with an empty body.
		// A lock exception gives 403 with its own message.
		mvc.perform(delete("/api/roles/plat_any").with(PLAIN).with(csrf())).andExpect(status().isForbidden())
				.andExpect(content().string(""));
		raise(new java.nio.file.AccessDeniedException("/plat/secret"), 403, "");
		raise(new LockedByException("Design locked by plat_bob"), 403, "Design locked by plat_bob");
	}

	@Test
	void i18nAndTransactionFailures() throws Exception {
		// An i18n exception keeps the status from its key, here 409, with the formatted text as
		// body.
		raise(new WspMessageI18nException(WspSimpleMsgI18nFormatter.create("err.comFailure.conflict")), 409,
				"Commissioning is not possible in the current state of the design.");
		// Transaction-creation and JDBC connection failures give 500 with the database failure
		// prefix. A constraint violation wrapped in a transaction exception is unwrapped to 400
		// with the violation text.
		raise(new CannotCreateTransactionException("plat db down"), 500, "Database operation failed: plat db down");
		raise(new JDBCConnectionException("plat link lost", new SQLException("closed")), 500,
				startsWith("Database operation failed: plat link lost"));
		raise(new TransactionSystemException("tx", new jakarta.validation.ConstraintViolationException("name: null",
				Set.of())), 400, "name: null");
	}

	@Test
	void preconditionNotAcceptableGoneAndInternal() throws Exception {
		raise(new DesignNotLoadedException("plat design not loaded"), 412, "plat design not loaded");
		mvc.perform(get("/api/roles").with(PLAIN).accept(MediaType.IMAGE_PNG)).andExpect(status().isNotAcceptable())
				.andExpect(content().string("No acceptable representation"));
		// A client abort gives 410 only for a broken pipe, with the cause's toString as body;
		// another cause gets the generic 500 text.
		raise(new ClientAbortException(new IOException("Broken pipe")), 410, "java.io.IOException: Broken pipe");
		raise(new ClientAbortException(new IOException("Connection reset")), 500, startsWith("An unexpected error"));
		// The exception's own message is not returned; the client sees only the fixed generic
		// text.
		raise(new GenericInternalException("plat secret"), 500,
				"An unexpected error occurred. Please reload the previous version of the design to continue.");
	}

	@Test
	void gatewayFailuresGiveFixedTexts() throws Exception {
		// The cause decides the text: a failed handshake, an unverified peer or a refused
		// connection each give 400 with its own fixed message.
		raise(new ResourceAccessException("io", new SSLHandshakeException("PKIX path building failed")), 400,
				startsWith("Server certificate is not trusted."));
		raise(new ResourceAccessException("io", new SSLPeerUnverifiedException("peer not authenticated")), 400,
				"Server certificate does not match the host being used.");
		raise(new ResourceAccessException("io", new ConnectException("refused")), 400,
				"Unable to establish connection with server.");
	}
}
