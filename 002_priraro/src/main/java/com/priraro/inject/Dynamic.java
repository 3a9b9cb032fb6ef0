package com.priraro.inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows to specify whether an CDI implementation can be dynamic. In other words, an implementation
 * that can vary over time is exposed as a contract implementation, instead of being used to resolve
 * a dependency only at deployment time.
 * <p/>
 * Let's consider the following scenario:
 * <p/>
 * A is implemented by A1 and A2. Only one can be present at the same time. B depends on A.
 * <p/>
 * <li> A1 is present at deployment time, so B can refer to A1 directly.
 * <li> B will be deployed through a sap interceptor which will save A1 as the dependency for B.
 * <li> When A2 is requested, then the interceptor will remove the old reference to A1 and B
 * will be redeployed, so the statement in B will now be bound to A2.
 *  Pairs to satisfy can differ based on the providers.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface Dynamic {
}
