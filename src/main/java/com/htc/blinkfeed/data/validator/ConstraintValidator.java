/*
 * Contract for a pluggable check: init receives the constraint annotation, and validate tests a
 * value against it.
 */
package com.htc.blinkfeed.data.validator;

import java.lang.annotation.Annotation;

public interface ConstraintValidator {

    public void init(Annotation constraint);

    public boolean validate(Object obj);
}
