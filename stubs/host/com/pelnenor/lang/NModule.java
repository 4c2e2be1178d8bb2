// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.lang;

import com.pelnenor.devices.impl.NDMModuleV1Impl;

/**
 * A loaded module, as the host sees it.
 */
public final class NModule {

	private final String name;
	private final NDMModuleV1Impl impl;

	public NModule(String name, NDMModuleV1Impl impl) {
		this.name = name;
		this.impl = impl;
	}

	/**
	 * Gets the module's name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the module implementation the host drives.
	 */
	public NDMModuleV1Impl getImpl() {
		return impl;
	}
}
