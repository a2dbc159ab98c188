// Stand-in for New Relic's Android agent (not served by Maven Central): the marker it puts on classes whose calls it wraps.
package com.newrelic.agent.android.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Instrumented {
}
