/*
 * Has one abstract method, so a lambda or method reference can serve as a Validator.
 */
package norvivex.validation;

/**
 * Decides whether a value may be stored for a setting.
 */
@FunctionalInterface
public interface Validator {

    boolean isValid(String value);
}
