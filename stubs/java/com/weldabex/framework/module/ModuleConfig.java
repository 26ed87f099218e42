// Stand-in for the weldabex framework's module annotation: holds its values, nothing reads them here.
package com.weldabex.framework.module;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModuleConfig {
    String name();

    String[] domainPackages() default {};
}
