// Stand-in for the HTC BlinkFeed SDK's Inject annotation: a field the BlinkFeed host fills (e.g. "context").
package com.htc.blinkfeed.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {
	String name();
}
