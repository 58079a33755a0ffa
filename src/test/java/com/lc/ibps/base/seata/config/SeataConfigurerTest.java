/*
 * Unit tests for SeataConfigurer: a web context runner checks that the bean exists only with
 * seata.enabled=true and that bound pointcut properties are logged, while direct calls check how
 * include and exclude lists become one AspectJ expression.
 */
package com.lc.ibps.base.seata.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.aop.Advisor;
import org.springframework.aop.PointcutAdvisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class SeataConfigurerTest {

	private final WebApplicationContextRunner runner = new WebApplicationContextRunner().withUserConfiguration(SeataConfigurer.class);

	@Test
	void activeOnlyWhenEnabled() {
		// With no property at all the configurer is left out, so it is off by default.
		runner.run(context -> assertThat(context).doesNotHaveBean(SeataConfigurer.class));
		runner.withPropertyValues("seata.enabled=false").run(context -> assertThat(context).doesNotHaveBean(SeataConfigurer.class));
		runner.withPropertyValues("seata.enabled=true").run(context -> assertThat(context).hasSingleBean(Advisor.class));
	}

	@Test
	void pointcutSettingsAreBoundAndLogged(CapturedOutput output) {
		runner.withPropertyValues("seata.enabled=true", "seata.pointcut=execution(* a.*(..))", "seata.exclude-pointcut=execution(* b.*(..))")
				.run(context -> assertThat(output).contains("Pointcut is '(execution(* a.*(..))) && (!execution(* b.*(..)))'"));
	}

	@Test
	void createPointcutRules() {
		SeataConfigurer configurer = new SeataConfigurer();
		// Built-in expression used whenever no include or exclude patterns are set.
		String defaults = "(execution(public * com.lc.ibps..domain..*(..)) || execution(public * com.lc.ibps..service..*(..)))"
				+ " && (!execution(public * com.lc.ibps.**.domain.BpmTaskPendding.*(..)))";
		assertThat(expression(configurer)).isEqualTo(defaults);
		// Empty lists count as unset and fall back to the defaults.
		configurer.setPointcut(List.of());
		configurer.setExcludePointcut(List.of());
		assertThat(expression(configurer)).isEqualTo(defaults);
		configurer.setPointcut(List.of("a", "b"));
		configurer.setExcludePointcut(List.of("c", "d"));
		// Includes are joined with ||, each exclude is negated and joined with &&, and the two
		// groups are wrapped and combined with &&.
		assertThat(expression(configurer)).isEqualTo("(a || b) && (!c && !d)");
	}

	private static String expression(SeataConfigurer configurer) {
		// Null is passed because only the advisor's pointcut expression is read back.
		return ((AspectJExpressionPointcut) ((PointcutAdvisor) configurer.txAdviceAdvisor(null)).getPointcut()).getExpression();
	}

}
