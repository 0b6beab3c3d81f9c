package javax.security.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Stand-in for the elliptic-curve provider's curve parameter type (the provider itself cannot be
 * had): the common type of explicit curve parameters.
 */
public abstract class ECParameterSpec implements AlgorithmParameterSpec {
}
