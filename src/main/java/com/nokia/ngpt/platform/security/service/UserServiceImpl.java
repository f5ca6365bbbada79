/*
 * Manages local user accounts: registration, updates, password changes, activation, deletion, role
 * changes, failed-login lockout bookkeeping, spreadsheet export and CSV import. The constructor
 * builds one Passay validator from the password policy config. New passwords are checked against
 * it, hashed by the injected encoder, and pushed into a rolling comma-separated history that the
 * nested history rule compares later passwords against. A concurrent map of users, loaded at
 * construction, is updated by several writes and lookups and serves notification queries without a
 * query. The password encoder and session registry arrive through setters and must be set before
 * any password or session method runs.
 */
package com.nokia.ngpt.platform.security.service;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.lucent.ept.enums.Feature;
import com.nokia.ngpt.app.controller.requestdata.UserRequestData;
import com.nokia.ngpt.app.controller.responsedata.ImportUsersResponse;
import com.nokia.ngpt.app.exception.EntityNotFoundException;
import com.nokia.ngpt.app.exception.InvalidParameterException;
import com.nokia.ngpt.app.exception.UnsupportedRequestException;
import com.nokia.ngpt.app.model.UserPermissionProjection;
import com.nokia.ngpt.platform.config.PasswordPolicyConfig;
import com.nokia.ngpt.platform.security.PasswordEncoderProvider;
import com.nokia.ngpt.platform.security.authentication.AuthenticationType;
import com.nokia.ngpt.platform.security.authentication.AuthenticationUtil;
import com.nokia.ngpt.platform.security.authentication.WspAuthenticationUtil;
import com.nokia.ngpt.platform.security.model.Permission;
import com.nokia.ngpt.platform.security.model.Role;
import com.nokia.ngpt.platform.security.model.Securable;
import com.nokia.ngpt.platform.security.model.User;
import com.nokia.ngpt.platform.security.model.UserFailedLoginAttempts;
import com.nokia.ngpt.platform.security.model.UserPasswordRequestData;
import com.nokia.ngpt.platform.security.model.dto.UserCountByCategoryDto;
import com.nokia.ngpt.platform.security.model.enums.UserCategory;
import com.nokia.ngpt.platform.security.model.projections.UserCountByCategory;
import com.nokia.ngpt.platform.security.repository.PermissionRepository;
import com.nokia.ngpt.platform.security.repository.RoleRepository;
import com.nokia.ngpt.platform.security.repository.UserRepository;

import jakarta.annotation.Resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.owasp.encoder.Encode;
import org.passay.CharacterData;
import org.passay.CharacterRule;
import org.passay.DictionaryRule;
import org.passay.EnglishCharacterData;
import org.passay.LengthRule;
import org.passay.PasswordData;
import org.passay.PasswordValidator;
import org.passay.Rule;
import org.passay.RuleResult;
import org.passay.RuleResultDetail;
import org.passay.UsernameRule;
import org.passay.WhitespaceRule;
import org.passay.dictionary.WordListDictionary;
import org.passay.dictionary.WordLists;
import org.passay.dictionary.sort.ArraysSort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring creates this bean only when the integrated-apps property is exactly "false"; if the
 * property is absent or has another value, the bean does not exist.
 */
@Service("userService")
@ConditionalOnProperty(name = "WAVESUITE_INTEGRATED_APPS", havingValue = "false")
public class UserServiceImpl 
	extends SecurityRepositoryServiceImpl<User, String> 
	implements UserService, PasswordEncoderProvider{

	@Resource @Lazy
	private UserServiceImpl userService;
	
	/**
	 * Message for the EntityNotFoundException thrown when a loaded user comes back null.
	 */
	public static final String INVALID_USER = "Invalid user";
	
	private final UserRepository userRepository;
	private RoleRepository roleRepository;
	private final PermissionRepository permissionRepository;

	private PasswordEncoder passwordEncoder;
	private SessionRegistry sessionRegistry;
	private final PasswordValidator passwordValidator;
	private final PasswordPolicyConfig passwordPolicyConfig;
	/**
	 * Holds users keyed by username. It is built with toConcurrentMap so concurrent request
	 * threads can put entries; that collector throws IllegalStateException if two loaded users
	 * share a username. It is updated in place by registration, updates, role changes, lookups and
	 * login bookkeeping, and is rebuilt from the repository only when found empty.
	 */
	private Map<String, User> cachedUsers;
	private final AuthenticationUtil authenticationUtil;
	/**
	 * True when the configured authentication type is anything other than "local", ignoring case.
	 * In that mode password validation always passes and registration stores a fixed placeholder
	 * password.
	 */
	private final boolean externalAuthentication;
	private static final Logger logger = LoggerFactory.getLogger(UserServiceImpl.class);
	
	/**
	 * Threshold used by unlockUser when trimming the failed-attempt set.
	 */
	@Value("${ngpt.user.failed-login-policy.max-attempts}")
	private int maxLoginFailedAttempts;
	/**
	 * Window in minutes; removeOldFailedLoginAttempts drops attempts older than this.
	 */
	@Value("${ngpt.user.failed-login-policy.failed-attempts-check-period}")
	private int failedAttemptsCheckPeriod;
	/**
	 * The SpEL expression clamps the configured delay to at least 5. For example, 3 becomes 5 and
	 * 10 stays 10. Each failed login adds this amount to the user's delay period.
	 */
	@Value("#{${ngpt.user.failed-login-policy.delay-period} >= 5 ? ${ngpt.user.failed-login-policy.delay-period} : 5}")
	private	int defaultDelayPeriod;
	@Value("${ngpt.output.tmp}")
	private String tmpDir;
	/**
	 * When true, classicUiAllowed(String) returns true for every user and ignores the per-user
	 * flag.
	 */
	@Value("${ept.classicUiAllowed:false}")
	private boolean classicUiAllowed;
	
	/**
	 * Usernames listed in this comma-separated property count as admin-plus in isAdminPlus. The
	 * list is matched exactly, including case.
	 */
	@Value("${wsp.authentication.admin_plus:}")
	private String [] externalAuthenticationAdminPlus;
	
	@Autowired
	private AuthorizationService authorizationService;
	
	private final ModifiedAuthorizationsService modifiedAuthorizationsService; 
	
	/**
	 * Upper bound of the LengthRule. The rule is added only when a positive minimum length is
	 * configured.
	 */
	private static final int PASSWORD_MAX_LENGTH = 72;
	private static final String RUNDIRECTORY = "org.jetbrains.run.directory";

	/**
	 * The validator is built with this instance as its encoder provider. The history rule
	 * therefore asks getPasswordEncoder for the encoder at validation time, after
	 * setPasswordEncoder has run, and not at construction. The user cache is filled once here from
	 * findAll.
	 */
	public UserServiceImpl(UserRepository userRepository, RoleRepository roleRepository,
						   PermissionRepository permissionRepository, PasswordPolicyConfig passwordPolicyConfig,
						   AuthenticationUtil authenticationUtil,
						   @Value("${wsp.authentication.type:local}") String authenticationType,
						   ModifiedAuthorizationsService modifiedAuthorizationsService) {
		super(userRepository);
		this.userRepository = userRepository;
		this.roleRepository = roleRepository;
		this.permissionRepository = permissionRepository;
		this.passwordPolicyConfig = passwordPolicyConfig;
        this.passwordValidator = buildPasswordValidator(passwordPolicyConfig,this);
		cachedUsers = userRepository.findAll().stream()
				.collect(Collectors.toConcurrentMap(User::getUsername, u -> u));
		this.authenticationUtil = authenticationUtil;
		this.externalAuthentication = !AuthenticationType.LOCAL.name().equalsIgnoreCase(authenticationType);
		this.modifiedAuthorizationsService = modifiedAuthorizationsService;
	}

	/**
	 * Turns the policy config into Passay rules. A null config gives a validator with no rules,
	 * which accepts every password. Each enabled option adds one rule, and the dictionary and
	 * history rules are added only when configured.
	 */
	static PasswordValidator buildPasswordValidator(PasswordPolicyConfig passwordPolicyConfig, PasswordEncoderProvider passwordEncoderProvider) {
        List<Rule> rules = new ArrayList<>();

		if (passwordPolicyConfig == null) {
			return new PasswordValidator(rules);
		}

        int minLength = passwordPolicyConfig.getMinLength();
        // A zero or negative minimum adds no LengthRule, so the 72-character maximum is not
        // enforced either.
        if (minLength>0) {
            rules.add(new LengthRule(minLength,PASSWORD_MAX_LENGTH));
        }

        addCharacterRule(rules, EnglishCharacterData.Digit, passwordPolicyConfig.isRequireDigits());
        addCharacterRule(rules, EnglishCharacterData.Special, passwordPolicyConfig.isRequireSpecialChars());
        addCharacterRule(rules, EnglishCharacterData.UpperCase, passwordPolicyConfig.isRequireUppercase());
        addCharacterRule(rules, EnglishCharacterData.LowerCase, passwordPolicyConfig.isRequireLowercase());

        if (!passwordPolicyConfig.isAcceptUsername()) {
            // Rejects passwords that contain the username in any letter case. The first flag turns
            // off the reversed-username check and the second turns on case-insensitive matching.
            rules.add(new UsernameRule(false,true));
        }

        if (!passwordPolicyConfig.isAcceptWhitespace()) {
            rules.add(new WhitespaceRule());
        }

		if (passwordPolicyConfig.getDictionaryFilepath() != null && !"".equals(passwordPolicyConfig.getDictionaryFilepath())) {
			// The reader goes into an array because the Passay word-list factory takes an array of
			// readers.
			Reader[] reader = new Reader[1];
			try {
				// ResourceUtils resolves both plain paths and "classpath:" locations to a File.
				// This fails for resources that cannot be reached as a file, which leads to the
				// class-loader fallback below.
				reader[0] = new FileReader(ResourceUtils.getFile(passwordPolicyConfig.getDictionaryFilepath()));
			} catch (Exception ex) {
				try {
					// Strips everything up to and including the first colon so the class loader
					// gets a bare resource name. For example, "classpath:dict/words.txt" becomes
					// "dict/words.txt".
					String protocolLess = passwordPolicyConfig.getDictionaryFilepath().substring(passwordPolicyConfig.getDictionaryFilepath().indexOf(':')+1);
					ClassLoader classLoader = (new ClassPathResource(passwordPolicyConfig.getDictionaryFilepath())).getClassLoader();
					if (classLoader != null) {
						reader[0] = new InputStreamReader(classLoader.getResource(protocolLess).openStream());
					}
				} catch (Exception ex1) {
					// Both lookups failed. The first exception's message is logged together with
					// the configured path.
					logger.error("{} {}", ex.getMessage(), passwordPolicyConfig.getDictionaryFilepath());
				}
			}
			try {
				// Builds a case-insensitive sorted word list from the reader. Any exception here,
				// including one caused by an unopened reader, is logged, and the policy continues
				// without a dictionary rule.
				rules.add(new DictionaryRule(new WordListDictionary(WordLists.createFromReader(reader, false, new ArraysSort()))));
			} catch (Exception ex) {
				logger.error("{} {}", ex.getMessage(), passwordPolicyConfig.getDictionaryFilepath());
			}
		}

        if (passwordPolicyConfig.getHistory() > 0){
			// The static factory can be called without a provider. In that case history entries
			// are compared as plain text by this identity encoder; a null stored entry matches
			// only a null password.
			if (passwordEncoderProvider == null){
				passwordEncoderProvider = ()-> new PasswordEncoder(){
					public String encode(CharSequence charSequence) {return charSequence.toString();}
					public boolean matches(CharSequence charSequence, String s) {
						if (s == null) {
							return charSequence == null;
						}
						return s.equals(charSequence.toString());
					}
				};
			}
            // The history depth comes from the policy, so only that many of the newest history
            // entries are checked.
            rules.add(new PasswordEncoderHistoryRule(passwordEncoderProvider, passwordPolicyConfig.getHistory()));
        }

        return new PasswordValidator(rules);
    }

    private static void addCharacterRule(List<Rule> rules, CharacterData type, boolean required) {
        if (required) {
            // Requires at least one character from the given class, such as a digit or an
            // uppercase letter.
            rules.add(new CharacterRule(type, 1));
        }
    }

    private static boolean nullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

    /**
     * All instance-level password checks pass through here, so external authentication turns off
     * every policy rule, including the history rule.
     */
    private RuleResult validatePassword(String username, String password, String [] passwordHistory) {
		if (externalAuthentication) {
			// in external authentication, passwords are not stored locally and not managed by NGPT.
			return new RuleResult(true);
		}
		return validatePassword(username, password, passwordHistory, passwordValidator);
    }

	/**
	 * Returns a failing result with no details when there is no validator, so validateMessage
	 * produces an empty message list for it. Each history string becomes a HistoricalReference. In
	 * this class those strings are encoded hashes, and the history rule compares them through the
	 * encoder's matches.
	 */
	public static RuleResult validatePassword(String username, String password, String [] history, PasswordValidator passwordValidator) {
		if (passwordValidator == null) {
			return new RuleResult(false);
		}
		PasswordData passwordData = new PasswordData(username, password);
		if (history != null && history.length > 0) {
			List<PasswordData.Reference> references = Arrays.stream(history)
					.map(PasswordData.HistoricalReference::new)
					.collect(Collectors.toList());
			passwordData.setPasswordReferences(references);
		}
		return passwordValidator.validate(passwordData);
	}

	private List<String> validateMessage(RuleResult ruleResult) {
        return validateMessage(ruleResult, passwordValidator);
    }

	/**
	 * Turns each failed rule detail into text through the validator's own message resolver. A null
	 * result or a null validator gives a single fixed message instead.
	 */
	public static List<String> validateMessage(RuleResult ruleResult, PasswordValidator passwordValidator) {
        List<String> messages = new ArrayList<>();
        if (ruleResult == null) {
			messages.add("Invalid Result");
        } else if (passwordValidator == null) {
			messages.add("Invalid Validator");
		} else {
			for (RuleResultDetail ruleResultDetail : ruleResult.getDetails()) {
				messages.add(passwordValidator.getMessageResolver().resolve(ruleResultDetail));
			}
		}
        return messages;
    }

	/**
	 * A null category is invalid, so registration rejects a request without one; updateUser calls
	 * this only when a category is given. The advanced and expert planner categories are valid
	 * only while their feature flags are active. Every other category is accepted.
	 */
	public boolean validateUserCategory(UserRequestData user) {
		UserCategory category = user.getCategory();
		if (category != null) {
			switch (category) {
				case CATEGORY_ADVANCED_PLANNER -> {
					return Feature.ENABLE_ADVANCED_PLANNER_PROFILES.isActive();
				}
				case CATEGORY_EXPERT_PLANNER -> {
					return Feature.ENABLE_EXPERT_PLANNER_PROFILES.isActive();
				}
				default -> {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Resolves whether the current service caller may set the
	 * {@code category} field of an update request. Callers without an
	 * authentication context are treated as privileged; otherwise the caller
	 * must hold the {@link UserCategory#CATEGORY_ADMIN} authority.
	 */
	private boolean isPrivilegedCallerForUserUpdate() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication == null) {
			return true;
		}

		return authentication.getAuthorities().stream()
				.anyMatch(a -> UserCategory.CATEGORY_ADMIN.getAuthority().equals(a.getAuthority()));
	}

	/**
	 * This is the PasswordEncoderProvider hook used by the history rule. It returns null until
	 * setPasswordEncoder has been called.
	 */
	@Override
	public PasswordEncoder getPasswordEncoder() {
		return passwordEncoder;
	}

	private UserRepository getUserRepository() {
		return userRepository;
	}

	public RoleRepository getRoleRepository() {
		return roleRepository;
	}

	public void setRoleRepository(RoleRepository repository) {
		this.roleRepository = repository;
	}
	
	/**
	 * Does not validate the password; createUser runs validateUserRegistration first. The request
	 * is copied onto a new entity, including the plain password. That password is then hashed by
	 * updateUserPasswordAndHistory, which also starts the history.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public User registerUser(UserRequestData userData) {
		User user = new User();
		BeanUtils.copyProperties(userData,user);
		if (getUserRepository().existsById(userData.getUsername())) {
			throw new IllegalArgumentException("User "+userData.getUsername()+" already exists!");
		}

		user.setUsername(userData.getUsername());
		user.setCreationTime(new Date());
		user.setActive(true);

		// When there is no authentication, getMe returns a synthetic "system" or scheduler user,
		// so the creator is still recorded.
		if (getMe() != null) {
			user.setCreatedByUser(getMe().getUsername());
		}
		if (externalAuthentication) {
			// External authentication keeps no real password, so a fixed placeholder is hashed and
			// stored instead.
			user.setPassword("DUMMY_PASSWORD");
		}
		updateUserPasswordAndHistory(user, user.getPassword());
		// Replaces the change time stamped by updateUserPasswordAndHistory with the creation time,
		// so password aging counts from account creation.
		user.setPasswordChangeTime(user.getCreationTime());
		user.setResetPassword(userData.getResetPassword());

		cachedUsers.put(user.getUsername(),user);
		return getUserRepository().save(user);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public User addRoleToUser(String username, String roleName) {
		User user = this.get(username);
		if (user != null) {
			Role role = getRoleRepository().findById(roleName).orElseThrow(()->new EntityNotFoundException(Role.class.getSimpleName(),roleName));	
			user.getRoles().add(role);
			role.addUsers(user);
			this.getUserRepository().save(user);
			cachedUsers.put(user.getUsername(),user);
		}
		return user;
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public User addRoleToLocalUser(String username, String roleName) {
		return this.addRoleToUser(username,roleName);
	}

	/**
	 * Never returns null when there is no authentication: it builds an unsaved admin user named
	 * after the scheduler (in scheduler context under WspAuthenticationUtil) or "system". For a
	 * User principal, it changes the principal object itself: the category is reduced to one whose
	 * feature is active, and the admin-plus and classic-UI flags are recomputed. A plain
	 * UserDetails principal is copied into a new User without a category. Any other principal type
	 * gives null.
	 */
	public User getMe() {
		if (SecurityContextHolder.getContext().getAuthentication() == null) {
			if (authenticationUtil.isContextScheduler() && authenticationUtil instanceof WspAuthenticationUtil) {
				final User schedulerUser = new User();
				schedulerUser.setUsername(((WspAuthenticationUtil)authenticationUtil).getSchedulerUserName());
				schedulerUser.setCategory(UserCategory.CATEGORY_ADMIN);
				return schedulerUser;
			} else {
				final User systemUser = new User();
				systemUser.setUsername("system");
				systemUser.setCategory(UserCategory.CATEGORY_ADMIN);
				return systemUser;
			}
		}
		Object obj = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		if (obj != null) {
			if (obj instanceof User authUser) {
				authUser.setCategory(computeEnabledUsercategory(authUser.getCategory()));
				authUser.setAdminPlus(isAdminPlus(authUser.getUsername()));
				authUser.setClassicUiAllowed(classicUiAllowed(authUser.getUsername()));
				return authUser;
			} else if (obj instanceof UserDetails details) {
				User newUser = new User(details.getUsername(),details.getPassword());
				newUser.setAdminPlus(isAdminPlus(newUser.getUsername()));
				newUser.setClassicUiAllowed(classicUiAllowed(newUser.getUsername()));
				return newUser;
			}	
		}
		return null;		
	}	

	private boolean isAdminPlus(String username) {
		boolean isAdminPlus = false;
		if (externalAuthenticationAdminPlus != null) {
			isAdminPlus = Arrays.asList(externalAuthenticationAdminPlus).contains(username);
		}
		return isAdminPlus;
	}
	
	/**
	 * Counts only non-expired sessions, because false excludes expired ones. It also calls
	 * getAuthenticatedUsers, which needs the session registry to be set.
	 */
	public void logActiveSessions() {
		int sessNum = 0;
		List<Object> principals = sessionRegistry.getAllPrincipals();
		for (Object p : principals) {
			sessNum += sessionRegistry.getAllSessions(p, false).size();
		}
		logger.info("activeSession: {} - authenticatedUsers: {}", sessNum, getAuthenticatedUsers().size());
	}

	/**
	 * A principal counts as online only if it has at least one non-expired session and is a User.
	 * The session's principal object is written into the cache, replacing any repository-loaded
	 * entry for that username.
	 */
	public List<String> getAuthenticatedUsers() {
		List<Object> principals = sessionRegistry.getAllPrincipals()
		.stream().filter(u -> !sessionRegistry.getAllSessions(u, false).isEmpty())
		.toList();
		List<String> authenticatedUsers = new ArrayList<>();
		for (Object principal : principals) {
			if (principal instanceof User user) {
				authenticatedUsers.add(user.getUsername());
				cachedUsers.put(user.getUsername(), user);
			}
		}
		return authenticatedUsers;
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public User createUser(UserRequestData requestData) {
		// validateUserRegistration returns "SUCCESS" or the newline-joined problems; the problems
		// become the exception message.
		String userRegistrationResult = validateUserRegistration(requestData);
		if (!"SUCCESS".equals(userRegistrationResult)) {
			throw new UnsupportedRequestException(userRegistrationResult);
		}
		return this.registerUser(requestData);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public User updateUser(final String username, UserRequestData requestData) {
		if (nullOrEmpty(requestData.getFullName())) {
			throw new UnsupportedRequestException("User full name cannot be null or empty");
		}

		try {
			User user = (User) this.loadUserByUsername(username);

            if (requestData.getCategory() != null && !validateUserCategory(requestData)) {
				throw new UnsupportedRequestException("Not valid license entitlement exists for the specified user category");
            }

			// A null or unprivileged category is replaced with the stored one before copying.
			// Without this step, a missing category would overwrite the user's category with null,
			// and a non-admin caller could change it.
			if (requestData.getCategory() == null || !isPrivilegedCallerForUserUpdate()) {
				requestData.setCategory(user.getCategory());
			}
			if (requestData.getUsername() != null) {
				throw new UnsupportedRequestException("Please do not specify new username here. Username can not be changed. Create a new user instead.");
			}
			BeanUtils.copyProperties(requestData, user, new String[]{"username","password"});
			if (requestData.getPassword() != null && !externalAuthentication) {
				RuleResult result = validatePassword(username,requestData.getPassword(),StringUtils.commaDelimitedListToStringArray(user.getPasswordHistory()));
				if (!result.isValid()) {
					String errorMessage = String.join("\n",this.validateMessage(result));
					throw new UnsupportedRequestException(errorMessage);
				}
				updateUserPasswordAndHistory(user,requestData.getPassword());
			}
			// Always taken from the request, so leaving the field out of the request sets the
			// entity's value to whatever the request holds.
			user.setResetPassword(requestData.getResetPassword());
			cachedUsers.put(user.getUsername(),user);
			// Only users with a live session are reported to the modified-authorizations service.
			if (this.getAuthenticatedUsers().contains(user.getUsername()))
				modifiedAuthorizationsService.add(user.getUsername());
			return getUserRepository().save(user);
		} catch(UsernameNotFoundException notFound) {
			throw new EntityNotFoundException(User.class.getSimpleName(),username);
		}	
		
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public User updateUserPassword(final String username, UserPasswordRequestData requestData) {

		try {
			User user = (User) this.loadUserByUsername(username);
			if (user==null) {throw new EntityNotFoundException(INVALID_USER);}
			if (!this.getPasswordEncoder().matches(requestData.getOldPassword(),user.getPassword())) {
				throw new UnsupportedRequestException("Invalid old password");
			}
			RuleResult result = validatePassword(username,requestData.getNewPassword(),StringUtils.commaDelimitedListToStringArray(user.getPasswordHistory()));
			if (!result.isValid()) {
				String errorMessage = String.join("\n",this.validateMessage(result));
				throw new UnsupportedRequestException(errorMessage);
			}
			updateUserPasswordAndHistory(user, requestData.getNewPassword());
			user.setResetPassword(false);
			return getUserRepository().save(user);
		} catch(UsernameNotFoundException notFound) {
			throw new EntityNotFoundException(User.class.getSimpleName(),username);
		}	
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public User activateUser(final String username, boolean status) {
		try {
			User user = (User) this.loadUserByUsername(username);
			if (user==null) {throw new EntityNotFoundException(INVALID_USER);}
			if (status) // in the case of status active==true, reset the lock time also
				unlockUser(user);
			else
				user.setActive(false);
			if (this.getAuthenticatedUsers().contains(user.getUsername()))
				modifiedAuthorizationsService.add(user.getUsername());
			return getUserRepository().save(user);
		} catch(UsernameNotFoundException notFound) {
			throw new EntityNotFoundException(User.class.getSimpleName(),username);
		}	
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void deleteUser(String username) throws IllegalAccessException {
		if (username==null || username.trim().isEmpty()) {
			throw new UnsupportedRequestException(INVALID_USER);
		}
		if (username.equals(authenticationUtil.getUserName())) {
			throw new IllegalAccessException("Authenticated user cannot remove himself: Check for security inconsistency!");
		}

		try {
			cachedUsers.remove(username);
			getUserRepository().deleteById(username);
			if (this.getAuthenticatedUsers().contains(username))
				modifiedAuthorizationsService.add(username);
		}catch(EmptyResultDataAccessException ex) {
			throw new EntityNotFoundException(User.class.getSimpleName(),username);
		}
	}

	/**
	 * Returns "SUCCESS" or the problems joined by newlines. A failed category check returns at
	 * once. A blank username skips the remaining checks, so only one message is produced. For
	 * example, an existing username with a too-short password gives both the duplicate message and
	 * the policy messages.
	 */
	public String validateUserRegistration(UserRequestData user) {
		String toReturn = "";
		if (user != null) {
			if (!this.validateUserCategory(user)) {
				return "Not valid license entitlement exists for the specified user category";
			}
			if (nullOrEmpty(user.getUsername())) {
				toReturn = toReturn.concat("Username cannot be null or empty").concat("\n");
			} else {
				if (getUserRepository().existsById(user.getUsername()))  {
					toReturn = toReturn.concat(user.getUsername()).concat(" - Username already exists\n");
				}

				if (nullOrEmpty(user.getFullName())) {
					toReturn = toReturn.concat("User full name cannot be null or empty").concat("\n");
				}

				// A new user has no history, so only the static policy rules apply.
				RuleResult result  = validatePassword(user.getUsername(),user.getPassword(),null);
				if (!result.isValid()) {
					String errorMessage = String.join("\n",this.validateMessage(result));
					toReturn = toReturn.concat(errorMessage).concat("\n");
				}
			}
			if (toReturn.isEmpty()) {
				return "SUCCESS";
			} else {
				return toReturn;
			}
		}
		return "Null user received! Cannot be registered!";
	}

	@Override
	public UserDetails loadUserByUsername(String s) {
		Optional<User> optionalUser = userRepository.findById(s);
		if (optionalUser.isPresent()) {
			cachedUsers.put(optionalUser.get().getUsername(), optionalUser.get());
			return optionalUser.get();
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("{}.loadUserByUsername({}): test({}) - user not found!!", this.getClass().getSimpleName(), Encode.forJava(s), isCucumberTestConfiguration());
			}	
			throw new UsernameNotFoundException("User " + s + " does not exist");
		}
	}

	@Transactional
	public User removeRoleFromUser(String username, String roleName) {
		User toEdit = this.get(username);
		Role toRemove = new Role();
		toRemove.setRoleName(roleName);
		toEdit.getRoles().remove(toRemove);
		this.update(toEdit);
		cachedUsers.put(toEdit.getUsername(), toEdit);
		return toEdit;
	}

	@Transactional(readOnly = true)
	@Override
	public Collection<User> getUsersByPermission(Permission permission) {
		if (permission == null) {
			logger.warn("{}.getUsersByPermission - no permission provided, returning all users", this.getClass().getSimpleName());
			return userRepository.findAll();
		}
		return userRepository.findAllByPermission(permission.getPermissionName());
	}

	/**
	 * Builds a map from design ID to the comma-joined usernames holding any of the given
	 * permissions, skipping each design's creator. For example, design 7 created by ann with rows
	 * ann, bob and cy gives {7: "bob, cy"}. An empty name list, or any exception such as a design
	 * ID that does not parse as a Long, gives an empty map for the whole call.
	 */
	public Map<Long, String> getUsersMapforPermissions(List<String> permissionNames, Map<Long, String> designIdCreatedByMap) {
		Map<Long, String> sharedWithMap = new HashMap<>();
		if (permissionNames.isEmpty()) {
			return sharedWithMap;
		}
		try {
			List<UserPermissionProjection> permissionsData = userRepository.findAllByPermissions(permissionNames);
			return permissionsData.stream()
					.filter(Objects::nonNull)
					.collect(HashMap::new, (map, permission) -> {
						String userName = String.valueOf(permission.getUsername());
						Long designId = Long.valueOf(String.valueOf(permission.getDesignId()));
						if (!userName.equals(designIdCreatedByMap.getOrDefault(designId, ""))) {
							map.merge(designId, userName, (existingValue, newValue) -> existingValue + ", " + newValue);
						}
					}, HashMap::putAll);
		} catch (Exception ex) {
			logger.error("ERROR while fetching design permission {}", ex.getMessage());
			return sharedWithMap;
		}
	}

	@Transactional(readOnly = true)
	@Override
	public Collection<User> getUsersByPermission(String permission) {
		if (permission == null || permission.isEmpty()) {
			throw new IllegalArgumentException("You must provide a non null permission command.");
		}
		return getUsersByPermission(permissionRepository.findById(permission).orElse(null));
	}

	/**
	 * Returns a list with a single DTO. Each row's count goes into its category field and is added
	 * to the total. For example, 2 admins and 5 planners give all = 7. A category without a row
	 * keeps the DTO's default value.
	 */
	public List<UserCountByCategoryDto> getUsersCountByGroup() {
			List<UserCountByCategoryDto> list = new ArrayList<>();

			UserCountByCategoryDto dto = new UserCountByCategoryDto();
			Collection<UserCountByCategory> countByCategories = userRepository.findUserWhichHavePlan();
			long allUserCount = 0;
			for (UserCountByCategory row : countByCategories) {
				switch (row.getCategory()) {
					case CATEGORY_ADVANCED_PLANNER:
						dto.setAdvancedPlanner(row.getCount());
						break;
					case CATEGORY_EXPERT_PLANNER:
						dto.setExpertPlanner(row.getCount());
						break;
					case CATEGORY_ADMIN:
						dto.setAdmin(row.getCount());
						break;
					case CATEGORY_READER:
						dto.setReader(row.getCount());
						break;
					case CATEGORY_PLANNER:
						dto.setPlanner(row.getCount());
						break;
				}
				allUserCount = allUserCount + row.getCount();
			}
			dto.setAll(allUserCount);
			list.add(dto);
		return list;
	}
	
	@Override
	public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
		this.passwordEncoder = passwordEncoder;
	}

	/**
	 * Replaces the stored value with its hash in place, so calling this twice hashes an already
	 * hashed value.
	 */
	public void encodePassword(User user) {
		user.setPassword(this.passwordEncoder.encode(user.getPassword()));
	}	

	public SessionRegistry getSessionRegistry() {
		return sessionRegistry;
	}

	public void setSessionRegistry(SessionRegistry sessionRegistry) {
		this.sessionRegistry = sessionRegistry;
	}

	/**
	 * Hashes the new password and puts it at position zero of a history array whose length is the
	 * configured depth; older entries shift right and the oldest drops off. With depth 3 and
	 * current history "h1,h2", the result is "h0,h1,h2". With current history "h1" it is "h0,h1,",
	 * where the last slot is empty. A depth of zero stores an empty history. The change time is
	 * always set to now.
	 */
	private void updateUserPasswordAndHistory(User user, String password) {
		if (user != null) {
			String crypto = passwordEncoder.encode(password);
			user.setPassword(crypto);
			String [] currentHistory; 
			String [] passwordHistory = new String[0]; 
            if (passwordPolicyConfig.getHistory()>0) {
				currentHistory = StringUtils.commaDelimitedListToStringArray(user.getPasswordHistory());
				passwordHistory = new String[passwordPolicyConfig.getHistory()];
				passwordHistory[0] = crypto;
				for (int i=1; i<passwordHistory.length; i++) {
					if (currentHistory.length < i) {
						passwordHistory[i] = "";
					} else {
						passwordHistory[i] = currentHistory[i-1];
					}
				}
			}
			user.setPasswordHistory(StringUtils.arrayToCommaDelimitedString(passwordHistory));
			user.setPasswordChangeTime(new Date());
		}
	}

	public Collection<User> getAllUsersForNotification() {
		// The repository is queried only when the cache is null or empty. The returned collection
		// is a live view of the map's values.
		if (cachedUsers == null || cachedUsers.isEmpty()) {
			logger.info("not able to find user in cachedUsers");
			cachedUsers = userRepository.findAll().stream()
					.collect(Collectors.toConcurrentMap(User::getUsername, u -> u));
		}
		return cachedUsers.values();
	}

	/**
	 * Lists users that are inactive and have a lock time. Users deactivated through
	 * activateUser(false) have no lock time and are therefore left out.
	 */
	public Collection<User> getAllLockedUsersAtLogin() {
		return userRepository.findAll().stream()
				.filter(u-> !u.isActive() && u.getLockTime() != null)
				.toList();
	}

	@Override
	public Collection<User> getUsersWithAccessForNotification(Securable securable) {
        return authorizationService.getAuthorizedUsersForSecurable(securable);
    }

	@Override
	public Collection<User> getUsersWithPermissionForNotification(Permission permission) {
		if (permission == null)
			throw new IllegalArgumentException("You must provide a non null permission.");
		if (cachedUsers == null || cachedUsers.isEmpty()) {
			cachedUsers = userRepository.findAll().stream()
					.collect(Collectors.toConcurrentMap(User::getUsername, u -> u));
		}
		return cachedUsers.values().stream()
				.filter(user->user.getAuthorities().contains(permission)).toList();
	}

	/**
	 * Passay rule that checks a candidate password against encoded history entries by calling the
	 * encoder's matches, because salted hashes cannot be compared as strings. Only the first
	 * length references are checked. Since position zero holds the current hash, a depth of N
	 * covers the current password and N-1 earlier ones. The first match returns a
	 * HISTORY_VIOLATION detail.
	 */
	static class PasswordEncoderHistoryRule implements Rule {
		private final PasswordEncoderProvider passwordEncoderProvider;
		private final int length;
		public PasswordEncoderHistoryRule(PasswordEncoderProvider passwordEncoderProvider){this(passwordEncoderProvider, -1);}
		public PasswordEncoderHistoryRule(PasswordEncoderProvider passwordEncoderProvider, int length){this.passwordEncoderProvider = passwordEncoderProvider; this.length = length;}
		public RuleResult validate(PasswordData passwordData) {
			List<PasswordData.Reference> passwordReferences = passwordData.getPasswordReferences();
			if (passwordReferences.size() > length) {
				passwordReferences = passwordReferences.subList(0, length);
			}
			for (PasswordData.Reference reference: passwordReferences) {
				if (passwordEncoderProvider.getPasswordEncoder().matches(passwordData.getPassword(),reference.getPassword())) {
					Map <String, Object>  params = new HashMap<>();
					params.put("%1$s","");
					return new RuleResult(false, new RuleResultDetail("HISTORY_VIOLATION",params));
				}
			}
			return new RuleResult(true);
		};
	}

	/**
	 * True only when the run-directory system property is set and contains the given marker. In
	 * this class the value appears only in the debug log of loadUserByUsername.
	 */
	public boolean isCucumberTestConfiguration() {
		String runDirectory = System.getProperty(RUNDIRECTORY);
		return  runDirectory != null && runDirectory.contains("ngpt.test.cucumber");
    }

	/**
	 * Expires every non-expired session of every principal. The second log line counts non-expired
	 * sessions again, after expireNow has run.
	 */
	public void invalidateAllUserSessions() {
		for (Object principal : sessionRegistry.getAllPrincipals()) {
			logger.info("invalidateAllUserSessions(): total user sessions - {}",
					sessionRegistry.getAllSessions(principal, false).size());
			for (SessionInformation session : sessionRegistry.getAllSessions(principal, false)) {
				session.expireNow();
			}		
			logger.info("invalidateAllUserSessions(): total user sessions - {}",
				sessionRegistry.getAllSessions(principal, false).size());
		}
	}
	/**
	 * Returns whole elapsed days using integer division, so 36 hours gives 1. The user must have a
	 * non-null password change time.
	 */
	private long calculateDiff(User user) {
		Date passwordChangeTime = user.getPasswordChangeTime();
		Date now = new Date();
		long diff = now.getTime() - passwordChangeTime.getTime();
		long days = (diff / 1000) / 60 / 60 / 24;
		logger.info("calculateDiff now: {}", now);
		logger.info("calculateDiff passwordChangeTime: {}", passwordChangeTime);
		logger.info("calculateDiff days: {}", days);
		return days;
	}

	/**
	 * Only planner-category users can have expired passwords, and only while aging is enabled. For
	 * example, with an age of 90, a password changed 90 whole days ago is expired; 89 days is not.
	 */
	public boolean isPasswordExpired(User user) {
		logger.info("isPasswordExpired passwordPolicyConfig.getPasswdAging {}", passwordPolicyConfig.getPasswdAging());
		if (user == null) {
			return false;
		} else {
			if (passwordPolicyConfig.getPasswdAging() && user.getCategory() == UserCategory.CATEGORY_PLANNER) {
				return calculateDiff(user) >= passwordPolicyConfig.getPasswordAge();
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns the days left when they fall within the warning window, otherwise -1. For example,
	 * with age 90, warning 7 and 85 days elapsed, it returns 5. With 95 days elapsed it returns
	 * -5, because any negative value is also within the window.
	 */
	public long passwdWillExpireSoon(User user) {
		logger.info("passwdWillExpireSoon  passwordPolicyConfig.getPasswdAging {}", passwordPolicyConfig.getPasswdAging());
		if (passwordPolicyConfig.getPasswdAging()) {
			if (user != null) {
				long days = calculateDiff(user);
				long missingDaysForPasswdExpire = passwordPolicyConfig.getPasswordAge() - days;
				logger.info("days {}", days);
				logger.info("missingDaysForPasswdExpire {}", missingDaysForPasswdExpire);
				if (missingDaysForPasswdExpire <= passwordPolicyConfig.getExpirationWarningDays()) {
					return missingDaysForPasswdExpire;
				} else {
					return -1;
				}
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Returns a detached copy that carries only the username, password hash and category, or null
	 * if there is no such user.
	 */
	public User getWithoutPermissions(String userName){
		User user = userRepository.findUserByUsername(userName);
		if (user != null) {
			User result = new User(userName,user.getPassword());
			result.setCategory(user.getCategory());
			return result;
		}
		return null;
	}

	/**
	 * Row 0 holds the headers and each user fills one row below it, in the same column order.
	 * Dates use a 12-hour format with AM/PM, and a missing optional date gives an empty cell. "Is
	 * Online" comes from the session registry. The caller owns the returned workbook and must
	 * write and close it.
	 */
	public Workbook generateExcel() {
		List<User> users = userRepository.findAll();
		Workbook workbook = new XSSFWorkbook();
        List<String> authenticatedUsers = getAuthenticatedUsers();
		Sheet sheet = workbook.createSheet("Users");

		Row headerRow = sheet.createRow(0);
		String [] header = {"Username", "Full Name","Type", "Organization", "Created By", "Creation Time", "Last Login Time", "Last Login Address", "Failed Login Attempts", "Lock Time", "Is Active", "Is Online", "Password Change Time", "Classic Ui Allowed"};
		for (int col = 0; col < header.length; col++) {
			Cell cell = headerRow.createCell(col);
			cell.setCellValue(header[col]);
		}
		int rowIdx = 1;
		for (User user : users) {
			Row row = sheet.createRow(rowIdx++);
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a");
			String formattedCreationTime = dateFormat.format(user.getCreationTime());
			String formattedLastLoginTime = user.getLastLoginTime() != null ? dateFormat.format(user.getLastLoginTime()) : "";
			String formattedLockTime = user.getLockTime() != null ? dateFormat.format(user.getLockTime()) : "";
            String formattedPasswordChangeTime = user.getPasswordChangeTime() != null ? dateFormat.format(user.getPasswordChangeTime())  : "";

			row.createCell(0).setCellValue(user.getUsername());
			row.createCell(1).setCellValue(user.getFullName());
			// Categories without a case of their own are shown as "Planner".
			row.createCell(2).setCellValue(switch (user.getCategory()) {
				case CATEGORY_ADMIN -> "Administrator";
				case CATEGORY_READER -> "Reader";
				case CATEGORY_ADVANCED_PLANNER -> "Advanced Planner";
				case CATEGORY_EXPERT_PLANNER -> "Expert Planner";
				default -> "Planner";
			});
            row.createCell(3).setCellValue(user.getCompany());
            row.createCell(4).setCellValue(user.getCreatedByUser());
            row.createCell(5).setCellValue(formattedCreationTime);
			row.createCell(6).setCellValue(formattedLastLoginTime);
			row.createCell(7).setCellValue(user.getLastLoginAddress() != null ? user.getLastLoginAddress() : "");
			row.createCell(8).setCellValue(user.getFailedLoginAttempts());
			row.createCell(9).setCellValue(formattedLockTime);
			row.createCell(10).setCellValue(user.isActive() ? "Yes" : "No");
			row.createCell(11).setCellValue(authenticatedUsers.contains(user.getUsername()) ? "Yes" : "No");
			row.createCell(12).setCellValue(formattedPasswordChangeTime);
            row.createCell(13).setCellValue(user.getClassicUiAllowed() ? "Yes" : "No");
		}
		return workbook;
	}

	@Transactional
	public User unlockUser(User user) {
		user.setActive(true);
		user.setLockTime(null);
		user.setDelayPeriod(0);
		Set<UserFailedLoginAttempts> userFailedLoginAttemptsSet = user.getFailedAttempts();
		Iterator<UserFailedLoginAttempts> it = userFailedLoginAttemptsSet.iterator();
		while (it.hasNext() && (userFailedLoginAttemptsSet.size() >= maxLoginFailedAttempts)) {
			it.next();
			it.remove();
		}
		user.setFailedAttempts(userFailedLoginAttemptsSet);
		user.setFailedLoginAttempts(userFailedLoginAttemptsSet.size());
		cachedUsers.put(user.getUsername(),user);
		return getUserRepository().save(user);
	}

    @Transactional
	public User removeOldFailedLoginAttempts(String username) {
		// Converts the check period from minutes to milliseconds; for example, 15 becomes 900000.
		// Attempts older than that window are removed, and an unknown user gives null.
		final long deltaMillis = failedAttemptsCheckPeriod * 60_000L;
		final long nowMillis = new Date().getTime();
		User user = userRepository.findById(username).orElse(null);
        if (user == null) {return null;}
		user.getFailedAttempts().removeIf(e -> (nowMillis - e.getFailedLoginTime().getTime()) > deltaMillis);
		user.setFailedLoginAttempts(user.getFailedAttempts().size());
		return getUserRepository().save(user);
	}
	
	@Transactional
	public User lockUser(User user) {
		user.setActive(false);
		user.setLockTime(new Date());
		return getUserRepository().save(user);
	}

	@Transactional
	public User increaseFailedLoginAttempts(User user) {
		Set<UserFailedLoginAttempts> userFailedLoginAttemptsSet = user.getFailedAttempts();
		userFailedLoginAttemptsSet.add(new UserFailedLoginAttempts(user, new Date()));
		user.setFailedAttempts(userFailedLoginAttemptsSet);
		user.setFailedLoginAttempts(userFailedLoginAttemptsSet.size());

		calculateLoginDelayPeriod(user);

		cachedUsers.put(user.getUsername(),user);
		return getUserRepository().save(user);
	}

	/**
	 * A zero attempt count starts the delay at the default; otherwise the default is added to the
	 * current delay. unlockUser resets the delay to zero.
	 */
	private void calculateLoginDelayPeriod(User user) {
		int delay = 0;
		if (user.getFailedLoginAttempts() == 0) {
			delay = defaultDelayPeriod;
		}else {
			delay = user.getDelayPeriod() + defaultDelayPeriod;
		}
		user.setDelayPeriod(delay);
	}

	public List<User> getUsersByCategory(UserCategory category){
		return userRepository.findAllByCategory(category);
	}

	/**
	 * Appends the current user when that user is not an administrator, which requires the
	 * repository list to be mutable. Any exception is logged and gives an empty list.
	 */
	public List<User> getCurrentOrAllAdminUsers(boolean includeCurrentUsers){
		try {
			List<User> users = userRepository.findAllByCategory(UserCategory.CATEGORY_ADMIN);
			if (includeCurrentUsers) {
				User currentUser = getMe();
				if (!isAdministrator(currentUser)) {
					users.add(currentUser);
				}
			}
			return users;
		} catch (Exception ex) {
			logger.error("ERROR while getting currentOrAllAdminUsers {}", ex.getMessage());
			return new ArrayList<>();
		}
	}

	/**
	 * Any category whose name ends in "_ADMIN" counts as administrator. A null user, category or
	 * name counts as not administrator.
	 */
	public boolean isAdministrator(User currentUser) {
		if (currentUser != null) {
            UserCategory category = currentUser.getCategory();
			if (category != null) {
                String name = category.getCategoryName();
                if (name != null) {
                    return name.endsWith("_ADMIN");
                }
            }
        }
		return false;
	}

    public boolean isReader(User currentUser) {
        if (currentUser != null) {
            UserCategory category = currentUser.getCategory();
            if (category != null) {
                return category == UserCategory.CATEGORY_READER;
            }
        }
        return false;
    }

	/**
	 * The admin, planner and reader categories are always listed. The advanced and expert planner
	 * categories are added only while their feature flags are active.
	 */
	public List<UserCategory> getUserCategoryEnabled(){
		List<UserCategory> userCategorySet = Stream.of(
						UserCategory.CATEGORY_ADMIN,
						UserCategory.CATEGORY_PLANNER,
						UserCategory.CATEGORY_READER
				)
				.collect(Collectors.toCollection(ArrayList::new));
		if(Feature.ENABLE_ADVANCED_PLANNER_PROFILES.isActive()){
			userCategorySet.add(UserCategory.CATEGORY_ADVANCED_PLANNER);
		}
		if(Feature.ENABLE_EXPERT_PLANNER_PROFILES.isActive()){
			userCategorySet.add(UserCategory.CATEGORY_EXPERT_PLANNER);
		}
		return userCategorySet;
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public User getLocalUser(String userName) {
		return this.userRepository.findUserByUsername(userName);
	}

	/**
	 * Reduces a category whose feature is off to the nearest enabled one. For example, an expert
	 * planner with only the advanced flag active becomes an advanced planner; with neither flag
	 * active it becomes a planner. All other categories are returned unchanged.
	 */
	public static UserCategory computeEnabledUsercategory(UserCategory userCategory){
		return switch (userCategory){
			case CATEGORY_ADVANCED_PLANNER -> Feature.ENABLE_ADVANCED_PLANNER_PROFILES.isActive() ? userCategory : UserCategory.CATEGORY_PLANNER;
			case CATEGORY_EXPERT_PLANNER -> {
				if(Feature.ENABLE_EXPERT_PLANNER_PROFILES.isActive()){
					yield userCategory;
				}else{
					if(Feature.ENABLE_ADVANCED_PLANNER_PROFILES.isActive()) yield UserCategory.CATEGORY_ADVANCED_PLANNER;
					else yield UserCategory.CATEGORY_PLANNER;
				}
			}
			default -> userCategory;
		};
	}

	/**
	 * Takes the bare file name, which must end in lowercase "csv", and copies the upload into the
	 * temporary directory. Empty files and files with unknown headers are deleted and rejected,
	 * and so are files that fail parsing. Each row is then created separately through the proxy. A
	 * failing row is recorded under its username with the error message, and the remaining rows
	 * continue. The temporary file is deleted after processing.
	 */
	public ImportUsersResponse importUserFromFile(MultipartFile file) throws IOException {
		List<User> users = new ArrayList<>();
		Map<String,String> usersInError = new HashMap<>();
		String inFileName = FilenameUtils.getName(file.getOriginalFilename());
		if (inFileName == null || inFileName.isEmpty()) {
			throw new IOException("Input file is invalid: " + inFileName);
		}
		String extension = FilenameUtils.getExtension(inFileName);
		if (!extension.equals("csv")) {
			logger.error("Invalid file extension: {}, supported only *.csv file", extension);
			throw new IllegalArgumentException("Invalid file extension");
		}
		File transferredFile = new File(tmpDir + File.separator + inFileName);
		file.transferTo(transferredFile);
		if (!transferredFile.exists()) {
			logger.error("File {} Not Found !", transferredFile.getAbsolutePath());
			throw new FileNotFoundException();
		}
		if (transferredFile.length() == 0) {
			logger.error("File {} is empty !", transferredFile.getAbsolutePath());
			Files.delete(transferredFile.toPath());
			throw new IllegalArgumentException("File is empty!");
		}
		// Valid column names are exactly the declared field names of the request class, read by
		// reflection.
		List<String> headers = new ArrayList<>(Arrays.stream(UserRequestData.class.getDeclaredFields()).map(Field::getName).toList());
		if (!validateCsvHeader(transferredFile, headers)) {
			String msg = String.format("Invalid Headers! Valid column names are: %s",headers);
			logger.error(msg);
			Files.delete(transferredFile.toPath());
			throw new IllegalArgumentException(msg);
		}
		List<UserRequestData> userRequestDataList;
		try {
			userRequestDataList = convertCsvToUser(transferredFile);
		} catch (IOException | RuntimeException e) {
			Files.delete(transferredFile.toPath());
			throw e;
		}
		for (UserRequestData user : userRequestDataList) {
			try {
				// A missing company becomes an empty string before validation and saving.
				if(user.getCompany() == null){
					user.setCompany("");
				}
				User usr = userService.createUser(user);
				users.add(usr);
			} catch (Exception e) {
				logger.error("Add user {} failed: {}", user.getUsername(), e.getMessage());
				usersInError.put(user.getUsername(), e.getMessage());
			}
		}
		Files.delete(transferredFile.toPath());
		ImportUsersResponse response = new ImportUsersResponse();
		response.setUsersAdded(users);
		response.setUsersRejected(usersInError);
		return response;
	}

	/**
	 * Returns true only when the file has at least one data row and every header is one of the
	 * allowed names. A file with a header but no data rows is rejected. Sorting does not affect
	 * the subset test, but it sorts the caller's list in place, so the error message lists the
	 * names alphabetically.
	 */
	private boolean validateCsvHeader(final File csvFilePath, final List<String> headerNames) {
		CsvMapper csvMapper = new CsvMapper();
		CsvSchema schema = CsvSchema.emptySchema().withHeader();
		try (MappingIterator<Object> iterator = csvMapper.readerFor(Object.class).with(schema).readValues(csvFilePath)) {
			if (iterator.hasNext()) {
				List<String> headers = ((CsvSchema) iterator.getParser().getSchema()).getColumnNames();
				Collections.sort(headerNames);
				Collections.sort(headers);
				return new HashSet<>(headerNames).containsAll(headers);
			}
		} catch (IOException e) {
			return false;
		}
		return false;
	}

	/**
	 * Any username that appears more than once rejects the whole file, and a null username counts
	 * like any other value. The exception has no cause, so convertCsvToUser rethrows it unchanged.
	 */
	private void checkDuplicateUsername(final List<UserRequestData> users) {
		Set<String> duplicates = new HashSet<>();
		Set<String> seen = new HashSet<>();
		for (final UserRequestData item : users) {
			if (seen.contains(item.getUsername())) {
				duplicates.add(item.getUsername());
			} else {
				seen.add(item.getUsername());
			}
		}
		if (!duplicates.isEmpty()) {
			throw new IllegalArgumentException("Duplicate usernames found in file!");
		}
	}

	/**
	 * Reads each row as a map of strings and converts it into a request object through Jackson.
	 * rowPos starts at 1 for the header and is increased before each row is read, so the first
	 * data row is reported as row 2, matching spreadsheet numbering.
	 */
	private List<UserRequestData> convertCsvToUser(final File csvFilePath) throws IOException {
		int rowPos = 1;
		List<UserRequestData> users = new ArrayList<>();
		ObjectMapper objectMapper = new ObjectMapper();
		CsvMapper csvMapper = new CsvMapper();
		CsvSchema.Builder builder = CsvSchema.builder();
		builder.setUseHeader(true);
		CsvSchema csvSchema = builder.build();
		try (MappingIterator<Map<String, String>> mappingIterator = csvMapper.reader().forType(Map.class).with(csvSchema).readValues(csvFilePath)) {
			while (mappingIterator.hasNext()) {
				rowPos++;
				Map<String, String> row = mappingIterator.next();
				ObjectNode jsonObject = objectMapper.createObjectNode();
				for (Map.Entry<String, String> entry : row.entrySet()) {
					jsonObject.put(entry.getKey(), entry.getValue());
				}
				UserRequestData u = objectMapper.convertValue(jsonObject, UserRequestData.class);
				users.add(u);
			}
			checkDuplicateUsername(users);
		} catch (IllegalArgumentException e){
			if (e.getCause() instanceof UnrecognizedPropertyException c){
				String msg = String.format("Invalid column name: %s, Supported column names are: %s",  c.getPropertyName(), c.getKnownPropertyIds());
				logger.error(msg);
				throw new InvalidParameterException(msg);
			}else if (e.getCause() instanceof InvalidFormatException i){
				String msg = String.format(" Row %s Invalid value: %s for column %s, Supported values are: %s", rowPos , i.getValue(), i.getTargetType().getName(), Arrays.toString(i.getTargetType().getEnumConstants()));
				logger.error(msg);
				throw new InvalidParameterException(msg);
			}else {
				throw e;
			}
		}
		return users;
	}

	public Collection<User> findUserByUsernameIn(Collection<String> usernames) {
		return userRepository.findUserByUsernameIn(usernames);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public User grantAccessToClassicUI(String username){
		try {
			User user = (User) this.loadUserByUsername(username);
			user.setClassicUiAllowed(true);
			logger.info("Granted access to classic UI to user: {}", username);
			return getUserRepository().save(user);
		} catch(UsernameNotFoundException e) {
			throw new EntityNotFoundException(User.class.getSimpleName(),username);
		}
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public User revokeAccessToClassicUI(String username){
		try {
			User user = (User) this.loadUserByUsername(username);
			user.setClassicUiAllowed(false);
			logger.info("Revoked access to classic UI to user: {}", username);
			return getUserRepository().save(user);
		} catch(UsernameNotFoundException e) {
			throw new EntityNotFoundException(User.class.getSimpleName(),username);
		}
    }

	/**
	 * The global setting wins. Otherwise the stored per-user flag decides, and an unknown user is
	 * not allowed.
	 */
	public boolean classicUiAllowed(String username) {
		if (this.classicUiAllowed) return true;
		User user = this.userRepository.findUserByUsername(username);
        return user != null && user.getClassicUiAllowed();
    }

	/**
	 * An empty authenticated username returns false without checking the admin-plus list.
	 */
	public boolean checkAdminPlus() {
		String username = this.authenticationUtil.getUserName();
		if (username.isEmpty()) {
			return false;
		}else{
			return this.isAdminPlus(username);
		}
	}
}
