/*
 * Reports the Seata XID bound to the calling thread, if any.
 */
package com.lc.ibps.example.service;

import io.seata.core.context.RootContext;

import org.springframework.stereotype.Service;

@Service
public class ExampleService {

	public String xid() {
		return RootContext.getXID();
	}

}
