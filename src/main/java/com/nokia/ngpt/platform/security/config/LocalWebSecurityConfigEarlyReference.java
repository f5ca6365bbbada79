package com.nokia.ngpt.platform.security.config;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.beans.factory.support.AbstractAutowireCapableBeanFactory;
import org.springframework.beans.factory.support.MergedBeanDefinitionPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.stereotype.Component;

/**
 * LocalWebSecurityConfig calls its own bean methods (passwordEncoder, sessionRegistry) from its
 * autowired configureGlobal, i.e. while it is itself being created, and those bean methods need
 * the configuration instance. This exposes that one instance early, as Spring does for circular
 * references; circular references stay refused for every other bean.
 */
@Component
class LocalWebSecurityConfigEarlyReference
		implements MergedBeanDefinitionPostProcessor, InstantiationAwareBeanPostProcessor, BeanFactoryAware {

	private static final String NAME = "localWebSecurityConfig";
	private AbstractAutowireCapableBeanFactory factory;
	private boolean allowed;

	@Override
	public void setBeanFactory(BeanFactory beanFactory) {
		factory = (AbstractAutowireCapableBeanFactory) beanFactory;
	}

	/** Called after instantiation, before Spring decides on the early reference. */
	@Override
	public void postProcessMergedBeanDefinition(RootBeanDefinition definition, Class<?> type, String name) {
		if (NAME.equals(name)) {
			allowed = factory.isAllowCircularReferences();
			factory.setAllowCircularReferences(true);
		}
	}

	/** Called after that decision, before the configuration's dependencies are injected. */
	@Override
	public boolean postProcessAfterInstantiation(Object bean, String name) {
		if (NAME.equals(name)) {
			factory.setAllowCircularReferences(allowed);
		}
		return true;
	}
}
