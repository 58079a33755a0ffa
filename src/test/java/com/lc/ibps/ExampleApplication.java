/*
 * Boots a Spring web application whose single GET /xid endpoint returns the Seata XID that
 * ExampleService sees while handling the request, so tests can check which transaction ID a call
 * was bound to.
 */
package com.lc.ibps;

import com.lc.ibps.example.service.ExampleService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example host: a Spring Boot web service that loads SeataConfigurer through its component scan.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

	private final ExampleService exampleService;

	public ExampleApplication(ExampleService exampleService) {
		this.exampleService = exampleService;
	}

	@GetMapping("/xid")
	public String xid() {
		return exampleService.xid();
	}

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

}
