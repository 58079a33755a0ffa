/*
 * When seata.enabled is true, adds the Seata web interceptor to every request path and wraps
 * matching methods in a Seata transactional interceptor. Pointcut lists bound from "seata"
 * properties replace the built-in defaults. createPointcut ORs the include expressions and ANDs
 * the negated excludes. txAdviceAdvisor pairs that expression with the interceptor bean.
 */
package com.lc.ibps.base.seata.config;

import com.alibaba.cloud.seata.web.SeataHandlerInterceptor;

import io.seata.spring.annotation.AspectTransactionalInterceptor;

import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.WebProperties;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration(proxyBeanMethods = false)
@ConfigurationProperties(prefix = "seata")
@ConditionalOnProperty(prefix = "seata", name = "enabled", havingValue = "true", matchIfMissing = false)
@Import(WebMvcAutoConfiguration.EnableWebMvcConfiguration.class)
@EnableConfigurationProperties({WebMvcProperties.class, WebProperties.class})
@Order(value = 0)
public class SeataConfigurer implements WebMvcConfigurer {

	private static final Logger LOGGER = LoggerFactory.getLogger(SeataConfigurer.class);

	// Default include expressions, used only when the bound pointcut list is null or empty.
	private static final String[] DEF_EXPRESSION = {
		"execution(public * com.lc.ibps..domain..*(..))",
		"execution(public * com.lc.ibps..service..*(..))"
	};
	
	// Bound from seata.pointcut; a non-empty list replaces DEF_EXPRESSION entirely rather than
	// adding to it.
	private List<String> pointcut;
	
	private static final String[] DEF_EXCLUDES = {
		"execution(public * com.lc.ibps.**.domain.BpmTaskPendding.*(..))"
	};
	
	// Bound from seata.exclude-pointcut; a non-empty list replaces DEF_EXCLUDES entirely, so the
	// default exclusion must be repeated if it is still wanted.
	private List<String> excludePointcut;

	public SeataConfigurer() {
		if(LOGGER.isInfoEnabled()) {
			LOGGER.info("{} init...", this.getClass().getSimpleName());
		}
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("registry -> {}", registry);
		}

		registry.addInterceptor(new SeataHandlerInterceptor()).addPathPatterns("/**");
	}

	/**
	 * AspectTransactionalInterceptor
	 *
	 * @return AspectTransactionalInterceptor
	 */
	@Bean
	public AspectTransactionalInterceptor aspectTransactionalInterceptor() {
		return new AspectTransactionalInterceptor();
	}
	
    /**
     * 根据表达式添加事务。
     *
     * @param aspectTransactionalInterceptor the aspect transactional interceptor
     * @return the advisor
     */
    @Bean
    public Advisor txAdviceAdvisor(AspectTransactionalInterceptor aspectTransactionalInterceptor) {
    	AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
    	
    	String pointcuts = createPointcut();
    	
    	if(LOGGER.isInfoEnabled()) {
			LOGGER.info("Aspect JExpression Pointcut is '{}' .", pointcuts);
		}
    	
        // The expression is built once, when the advisor bean is created, so later changes to the
        // lists do not affect it.
        pointcut.setExpression(pointcuts);
        return new DefaultPointcutAdvisor(pointcut, aspectTransactionalInterceptor);
    }
    
	private String createPointcut() {
		// Includes are joined with OR, so a method matching any one include expression is
		// selected.
		StringJoiner includesJoiner = new StringJoiner(" || ");
		String[] pointcuts = DEF_EXPRESSION;
		if(Objects.nonNull(this.pointcut) && this.pointcut.size() > 0) {
			pointcuts = this.pointcut.toArray(new String[0]);
		}
		
		for (String pointcut : pointcuts) {
			includesJoiner.add(pointcut);
		}
		
		String includes = includesJoiner.toString();
		
		// every excluded expression must be negated on its own, so the negations are combined with AND
		StringJoiner excludesJoiner = new StringJoiner(" && ");
		// Either branch yields at least one exclude expression, so the negated group is never
		// empty.
		String[] excludePointcuts = DEF_EXCLUDES;
		if(Objects.nonNull(excludePointcut) && excludePointcut.size() > 0) {
			excludePointcuts = excludePointcut.toArray(new String[0]);
		}
		
		for (String pointcut : excludePointcuts) {
			excludesJoiner.add("!" + pointcut);
		}
		
		String excludes = excludesJoiner.toString();
		
		// With the defaults the result is "(domain-expr || service-expr) &&
		// (!BpmTaskPendding-expr)". The parentheses keep the OR group from binding to the AND.
		return new StringBuilder().append("(").append(includes).append(")").append(" && ").append("(").append(excludes).append(")").toString();
	}

	public void setPointcut(List<String> pointcut) {
		this.pointcut = pointcut;
	}

	public void setExcludePointcut(List<String> excludePointcut) {
		this.excludePointcut = excludePointcut;
	}

}
