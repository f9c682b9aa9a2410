/*
 * Qualifier that marks the application-wide Context binding; runtime retention keeps it visible to
 * reflection at run time.
 */
package com.dornevan.app.modules;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface ForApplication {
}
