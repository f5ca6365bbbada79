/*
 * Turns exceptions thrown while serving web requests into HTTP responses. Each @ExceptionHandler
 * method logs the failure and returns a status with either no body or a plain-text message. Spring
 * picks the handler whose declared exception type is nearest to the thrown one, so the catch-all
 * Exception handler runs only when no narrower handler matches. Transaction and data-integrity
 * handlers either build their own reply or delegate to the general 400 handler. The class holds no
 * mutable state, only static logger, marker and message constants.
 */
package com.nokia.wsp.controller.common;

import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.nokia.ngpt.app.exception.CreateEntityException;
import com.nokia.ngpt.app.exception.DeleteEntityException;
import com.nokia.ngpt.app.exception.DesignNotLoadedException;
import com.nokia.ngpt.app.exception.EntityExistsException;
import com.nokia.ngpt.app.exception.EntityNotFoundException;
import com.nokia.ngpt.app.exception.EptEngineDesignServiceException;
import com.nokia.ngpt.app.exception.ExportExcelException;
import com.nokia.ngpt.app.exception.GenericInternalException;
import com.nokia.ngpt.app.exception.ImportDesignException;
import com.nokia.ngpt.app.exception.LockedByException;
import com.nokia.ngpt.app.exception.ModifyEntityException;
import com.nokia.ngpt.app.exception.SaveDesignException;
import com.nokia.ngpt.app.exception.UnsupportedRequestException;
import com.nokia.ngpt.app.exception.VerificationException;
import com.nokia.ngpt.platform.util.message.WspMessageI18n;
import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.ngpt.platform.util.message.WspSimpleMsgI18nFormatter;
import com.nokia.wsp.job.upload.UploadRuntimeException;
import com.nokia.wsp.rest.client.SslFailureKind;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.ConstraintViolationException;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.connector.ClientAbortException;
import org.hibernate.exception.JDBCConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.context.request.async.AsyncRequestNotUsableException;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

/**
 * Handle exceptions and provide response with various HttpStatus and messages
 */
@ControllerAdvice

public class ExceptionHandlerControllerAdvice {

  private static final Logger log = LoggerFactory.getLogger(ExceptionHandlerControllerAdvice.class);

  /**
   * Tags the log entries written by the not-found and data-integrity handlers, so log
   * configuration can filter or route them.
   */
  private static final Marker EXC_MARKER =  MarkerFactory.getMarker("Exception");
 
  /**
   * Sent as the body of every 500 from the catch-all handler in place of the exception's own text.
   */
  private static final String UNHANDLED_EXCEPTION = "An unexpected error occurred. Please reload the previous version of the design to continue.";
  
  /**
   * This message and the two below are the only bodies restTemplateExceptionHandler can send;
   * uiMessage maps one SslFailureKind to each.
   */
  private static final String CONNECTION_FAILED = "Unable to establish connection with server.";
  private static final String SSL_TRUST_FAILED = "Server certificate is not trusted. Import the issuing CA into the application truststore and restart.";
  private static final String SSL_HOSTNAME_FAILED = "Server certificate does not match the host being used.";

  /**
   * Covers both the servlet and the reactive NoResourceFoundException and answers 404 with an
   * empty body.
   */
  @ExceptionHandler({NoResourceFoundException.class, org.springframework.web.reactive.resource.NoResourceFoundException.class })
  public ResponseEntity<Void> pageResourceNotFound(Exception e) {
    // Logged at warn with no throwable argument, so no stack trace is written for missing
    // resources.
    log.warn("{}.pageResourceNotFound() {} ** {}", getClass().getSimpleName(), e.getClass().getName(), e.getMessage());
    return ResponseEntity.status(HttpStatus.NOT_FOUND).build(); // 404
  }

  /**
   * return FORBIDDEN code 403 - handles AccessDeniedException( Spring ) and FS
   * reading AccessDeniedException
   */
  @ExceptionHandler({ AccessDeniedException.class, java.nio.file.AccessDeniedException.class })
  public ResponseEntity<Void> accessDeniedExceptionHandles(HttpServletRequest req, Exception e) {
    // The throwable follows all three placeholder arguments, so SLF4J prints its stack trace.
    log.error("{}.accessDeniedExceptionHandles() {} {}", getClass().getSimpleName(), e.getClass().getName(), "method:" + req.getMethod(), e);
    return ResponseEntity.status(HttpStatus.FORBIDDEN).build(); // 403
  }

  /**
   * return FORBIDDEN HTTP code 403 with message
   */
  @ExceptionHandler(LockedByException.class)
  public ResponseEntity<String> accessDeniedExceptionWithBodyHandler(HttpServletRequest req, Exception e) {
    // No throwable is passed, so only the lock message is logged; that same message becomes the
    // 403 body.
    log.error("{}.accessDeniedExceptionWithBodyHandler() req:{} method:{} - lockedByAspect ** {}",  getClass().getName(), req.getRequestURI(), req.getMethod(), e.getMessage() );
    return new ResponseEntity<>( e.getMessage(), HttpStatus.FORBIDDEN); // 403
  }
  
  
  /**
   * 
   *   return NOT_FOUND 404 HTTP STATUS CODE
   */
  @ExceptionHandler({ FileNotFoundException.class,
                      EntityNotFoundException.class,
                      jakarta.persistence.EntityNotFoundException.class ,
                      HttpRequestMethodNotSupportedException.class})
  public ResponseEntity<String> notFoundExceptionHandler(Exception e) {
    // The exception's class name serves as the log message, and the Throwable overload logs the
    // full stack trace.
    log.error(EXC_MARKER, e.getClass().getName(), e);
    return new ResponseEntity<>( e.getMessage(), HttpStatus.NOT_FOUND); // 404
  }

  /**
   * 
   * return BAD_REQUEST 400 HTTP STATUS CODE
   */
  @ExceptionHandler({
          // Every listed type gets the same reply: status 400 with the exception's message
          // returned unchanged as the body.
          CreateEntityException.class,
          ModifyEntityException.class,
          ImportDesignException.class,
          SaveDesignException.class,
          EptEngineDesignServiceException.class,
          UnsupportedRequestException.class,
          EntityExistsException.class,
          DeleteEntityException.class,
          VerificationException.class,
          MethodArgumentNotValidException.class,
          ConstraintViolationException.class,
          ExportExcelException.class,
          MethodArgumentTypeMismatchException.class,
          InvalidFormatException.class,
          HttpMessageNotReadableException.class,
          UploadRuntimeException.class
          })  
  public ResponseEntity<String> unsupportedRequestExceptionHandler(HttpServletRequest req, Exception e) {
    // HttpStatus is formatted through toString, for example "400 BAD_REQUEST". The trailing e is
    // logged as a stack trace.
    log.error("{}.unsupportedRequestExceptionHandler() url:{} status:{} \n{}", getClass().getSimpleName(), req.getRequestURI(), HttpStatus.BAD_REQUEST, e.getMessage(), e);
    return new ResponseEntity<>( e.getMessage(), HttpStatus.BAD_REQUEST); // 400
  }

  /**
   * 
   * return BAD_REQUEST 400 for constraint violations, otherwise the status of the i18n message
   */
  @ExceptionHandler({ TransactionSystemException.class, JDBCConnectionException.class, CannotCreateTransactionException.class})
  public ResponseEntity<String> handleTransactionException(HttpServletRequest req, Exception e) {
    // getRootCause follows the cause chain to its deepest element and gives null when there is no
    // cause, so instanceof is then false. A validation ConstraintViolationException found there is
    // answered as a 400 with its own message rather than the wrapper's.
    if (org.springframework.core.NestedExceptionUtils.getRootCause(e) instanceof ConstraintViolationException constraintViolationException) {
      return unsupportedRequestExceptionHandler(req, constraintViolationException);
    }
    // The wrapper's message is passed to the i18n message as the "error" parameter. Both the
    // reply's text and its status come from the resulting WspMessageI18n.
    Map<String, Serializable> params = new HashMap<>();
    params.put("error", e.getMessage());
    String key = "err.sqlFailure_1.internalError";
    WspMessageI18n i18n = WspSimpleMsgI18nFormatter.create(key, params);
    log.error("{}.handleTransactionException() url:{} method:{} status:{} \n{}", getClass().getSimpleName(), req.getRequestURI(), req.getMethod(), i18n.getHttpStatus().value(), i18n.getMessage(), e);
    return new ResponseEntity<>( i18n.getMessage(), i18n.getHttpStatus());
  }
  
  
  /**
   * 
   * return BAD_REQUEST 400 
   */
  @ExceptionHandler({ DataIntegrityViolationException.class})
  public ResponseEntity<String> handleIntegrityViolationException(HttpServletRequest req, DataIntegrityViolationException e) {
    // Only the direct cause is checked here, not the whole chain as in handleTransactionException.
    // A Hibernate ConstraintViolationException nested deeper falls through to the generic 400.
    Throwable t = e.getCause();
    if (t instanceof org.hibernate.exception.ConstraintViolationException constraintViolationException) {

      String constraintName = constraintViolationException.getConstraintName();

      // Only a violation of the constraint named "ne_sid_key" gets the trimmed detail message. Any
      // other constraint, or a null name, goes on to the generic 400 with the full exception
      // message.
      if (constraintName != null && constraintName.equals("ne_sid_key")) { 

        final var sqlException = constraintViolationException.getSQLException();

        // keep only the "Key (...)=(...) already exists." detail part of the SQL message
        final var message = sqlException.getMessage();
        // The cut starts at the first case-sensitive "Key". For example, "ERROR: duplicate key
        // value violates unique constraint ... Detail: Key (sid)=(5) already exists." becomes "Key
        // (sid)=(5) already exists." A message without "Key" is kept whole.
        var errorMessage = message.substring(Math.max(0, message.indexOf("Key")));

        // Logged at warn with the cause's class name as the message and its stack trace attached.
        log.warn(EXC_MARKER, t.getClass().getName(), t);
        return new ResponseEntity<>(errorMessage, HttpStatus.BAD_REQUEST); // 400 Error
      }
    }
    // Reached for every integrity violation not matched above. The reply is 400 carrying the outer
    // exception's message.
    return unsupportedRequestExceptionHandler(req, e);
  }
  

  
  /**
   * Answers 406 with the exception message as body. The log has no throwable argument, so no stack
   * trace is written.
   */
  @ExceptionHandler(HttpMediaTypeNotAcceptableException.class) //406
  public ResponseEntity<String> httpMediaTypeNotAcceptableExceptionHandler(HttpServletRequest req, Exception e) {
    log.error("{}.httpMediaTypeNotAcceptableExceptionHandler() url:{} status:{} \n{}", getClass().getSimpleName(), req.getRequestURI(), HttpStatus.NOT_ACCEPTABLE, e.getMessage());
    return new ResponseEntity<>( e.getMessage(), HttpStatus.NOT_ACCEPTABLE); // 406
  }
  
  /**
   * 
   * return appropriate HTTP code 
   */
  @ExceptionHandler(WspMessageI18nException.class)
  public ResponseEntity<String> handleI18nMessage(HttpServletRequest req, WspMessageI18nException i18nException) {
    // Status and text both come from the exception's i18n data, so this handler can return any
    // status that message carries.
    log.error("{}.handleI18nMessage() url:{} status:{} \n{}", getClass().getSimpleName(), req.getRequestURI(), i18nException.getI18n().getHttpStatus().value(), i18nException.getMessage());
    return new ResponseEntity<>( i18nException.getMessage(), i18nException.getI18n().getHttpStatus());
  }
  
  
  /**
   * 
   * return PRECONDITION_FAILED 412 
   */
  @ExceptionHandler(DesignNotLoadedException.class)
  public ResponseEntity<String> designNotLoadedExceptionHandler(HttpServletRequest req, Exception e) {
	  // Answers 412 with the exception message as body, logged without a stack trace.
	  log.error("{}.designNotLoadedExceptionHandler() url:{} status:{} \n{}", getClass().getSimpleName(), req.getRequestURI(), HttpStatus.PRECONDITION_FAILED, e.getMessage());
	    return new ResponseEntity<>( e.getMessage(),  HttpStatus.PRECONDITION_FAILED); // 412
  }
  

  
  /**
   * 
   * return BAD_REQUEST 400 with a connection failure message 
   */
  @ExceptionHandler({ResourceAccessException.class, HttpClientErrorException.class, HttpServerErrorException.class})
  public ResponseEntity<String> restTemplateExceptionHandler(HttpServletRequest req, Exception e) {
    // getClass() prints as "class " plus the full name. The exception's simple name and message
    // are joined into one argument, and e goes last for the stack trace.
    log.error("{}.restTemplateExceptionHandler:  url:{} method:{} ** {}", getClass(), req.getRequestURI(), req.getMethod(), e.getClass().getSimpleName() + ":" + e.getMessage(), e );
    // The exception's own text is never sent to the client. Only the fixed message chosen from the
    // kind reported by SslFailureKind.classify is returned, always with status 400.
    return new ResponseEntity<>(uiMessage(SslFailureKind.classify(e)), HttpStatus.BAD_REQUEST); // 400 Error
  }

  /**
   * As a switch expression with no default, this compiles only while its cases cover every
   * SslFailureKind constant, so a new kind needs a case here.
   */
  private static String uiMessage(SslFailureKind kind) {
	return switch (kind) {
	  case TRUST -> SSL_TRUST_FAILED;
	  case HOSTNAME -> SSL_HOSTNAME_FAILED;
	  case NONE -> CONNECTION_FAILED;
	};
  }
  
  
  
  /**
   * 
   * return appropriate HTTP code 
   */
  @ExceptionHandler({ Exception.class, GenericInternalException.class })
  public ResponseEntity<String> exceptionHandler(HttpServletRequest req, Exception e) {

    // A client that has already disconnected gets 410 and an info-level log without a stack trace.
    // The first placeholder shows the exception's simple name, not this class's.
    if (isBrokenPipeException(e)) {
      log.info("{}.exceptionHandler(): url:{} method:{} ** broken pipe {}", e.getClass().getSimpleName(), req.getRequestURI(), req.getMethod(), e.getMessage());
      return new ResponseEntity<>( e.getMessage(), HttpStatus.GONE); // 410
    }

    // Every other unmatched exception is logged with its stack trace, and the client gets only the
    // fixed UNHANDLED_EXCEPTION text.
    log.error("{}.exceptionHandler(unhandled):  url:{} method:{} ** {}", getClass(), req.getRequestURI(), req.getMethod(), e.getClass().getSimpleName() + ":" + e.getMessage(), e );
    return new ResponseEntity<>( UNHANDLED_EXCEPTION, HttpStatus.INTERNAL_SERVER_ERROR); // 500 Error
  }

  /**
   * True only for a ClientAbortException or AsyncRequestNotUsableException whose message contains
   * "Broken pipe", matched case-sensitively; any other type or message gives false.
   */
  private boolean isBrokenPipeException( Exception ee ) {
    return ((  ee instanceof ClientAbortException ) && ee.getMessage().contains("Broken pipe")) ||
           ((  ee instanceof AsyncRequestNotUsableException ) && ee.getMessage().contains("Broken pipe"));
  }
}
