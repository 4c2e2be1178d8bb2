// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.biometrics;

/**
 * Attributes of a captured finger. Modules only pass these through.
 */
public class NFAttributes {
}
