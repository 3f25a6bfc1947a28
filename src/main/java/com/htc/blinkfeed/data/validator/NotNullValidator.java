/*
 * Validator that ignores its annotation, keeps no state in init, and accepts any value that is not
 * null.
 */
package com.htc.blinkfeed.data.validator;

import java.lang.annotation.Annotation;

public class NotNullValidator implements ConstraintValidator {

    @Override
    public void init(Annotation constraint) {
    }

    @Override
    public boolean validate(Object obj) {
        return obj != null;
    }
}
