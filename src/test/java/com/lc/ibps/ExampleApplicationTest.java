/*
 * Integration tests check that an incoming XID header is bound for exactly one request, and that
 * service calls made without one start their own global transaction.
 */
package com.lc.ibps;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.lc.ibps.example.service.ExampleService;

import io.seata.core.context.RootContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Needs the TC on 127.0.0.1:8091. The starters' own XID interceptors are left out, so only SeataConfigurer's binds it.
 */
@SpringBootTest(properties = "spring.autoconfigure.exclude=com.alibaba.cloud.seata.web.SeataHandlerInterceptorConfiguration,"
		+ "io.seata.spring.boot.autoconfigure.SeataHttpAutoConfiguration")
@AutoConfigureMockMvc
class ExampleApplicationTest {

	@Autowired
	private MockMvc mockMvc;

	@Autowired
	private ExampleService exampleService;

	@Test
	void requestRunsWithItsXid() throws Exception {
		// The body echoes the header only if SeataConfigurer's interceptor bound it before the
		// controller ran.
		mockMvc.perform(get("/xid").header(RootContext.KEY_XID, "127.0.0.1:8091:1")).andExpect(content().string("127.0.0.1:8091:1"));
		// MockMvc runs on the test thread, so a leftover XID here would mean the binding outlived
		// the request.
		assertThat(RootContext.getXID()).isNull();
	}

	@Test
	void serviceRunsInGlobalTransaction() {
		// Called with no XID bound, a non-blank result means the advisor opened a global
		// transaction around the method.
		assertThat(exampleService.xid()).isNotBlank();
		assertThat(RootContext.getXID()).isNull();
	}

}
