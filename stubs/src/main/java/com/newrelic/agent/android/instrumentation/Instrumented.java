// Stand-in for New Relic's android-agent marker annotation (no instrumentation here).
package com.newrelic.agent.android.instrumentation;

public @interface Instrumented {
}
