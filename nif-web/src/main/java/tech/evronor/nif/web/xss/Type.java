/*
 * Declares two constants, FORM and BODY, with no fields or behaviour.
 */
package tech.evronor.nif.web.xss;

public enum Type {
    FORM,
    BODY,
}
