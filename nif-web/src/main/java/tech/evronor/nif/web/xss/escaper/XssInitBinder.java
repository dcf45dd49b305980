/*
 * Registers binder editors for controllers through the controller advice. Text bound to String
 * fields is checked with XssFilters.hasXss and then either stored unchanged or, when
 * blockOnDetection is set, rejected. Collection, Set, SortedSet and List fields get Spring's
 * collection editors, which turn a single value or an array into the named type.
 */
package tech.evronor.nif.web.xss.escaper;

import java.beans.PropertyEditorSupport;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.nutz.log.Logs;
import org.springframework.beans.propertyeditors.CustomCollectionEditor;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;

import tech.evronor.nif.web.xss.utils.XssFilters;
import tech.evronor.nif.web.xss.utils.XssHolder;

/**
 * Registers editors on each binder. The String editor only detects and never rewrites the bound
 * text.
 */
@ControllerAdvice
public class XssInitBinder {

    /**
     * Fixed at construction and passed to each new String editor; the no-argument constructor sets
     * false, so flagged text is only logged.
     */
    private final boolean blockOnDetection;

    public XssInitBinder() {
        this(false);
    }

    public XssInitBinder(boolean blockOnDetection) {
        this.blockOnDetection = blockOnDetection;
    }

    @InitBinder
    public void initBinder(WebDataBinder binder) {
        // A new editor is created for each binder, so no editor instance is shared between
        // binders.
        binder.registerCustomEditor(String.class, new StringPropertiesEditor(blockOnDetection));
        // These convert a single value or an array into the named collection type.
        binder.registerCustomEditor(Collection.class, new CustomCollectionEditor(Collection.class));
        binder.registerCustomEditor(Set.class, new CustomCollectionEditor(Set.class));
        binder.registerCustomEditor(SortedSet.class, new CustomCollectionEditor(SortedSet.class));
        binder.registerCustomEditor(List.class, new CustomCollectionEditor(List.class));
    }

    public static class StringPropertiesEditor extends PropertyEditorSupport {
        private final boolean blockOnDetection;

        public StringPropertiesEditor() {
            this(false);
        }

        public StringPropertiesEditor(boolean blockOnDetection) {
            this.blockOnDetection = blockOnDetection;
        }

        @Override
        public void setAsText(String text) throws IllegalArgumentException {
            // A null text binds as null without any check.
            if (text == null) {
                setValue(null);
            } else if (XssHolder.inputIgnore()) {
                // When XssHolder.inputIgnore() returns true, the text is bound without calling
                // hasXss.
                setValue(text);
            } else if (XssFilters.hasXss(text)) {
                if (blockOnDetection) {
                    // Blocking throws IllegalArgumentException out of setAsText, so the value is
                    // never set on this editor.
                    throw new IllegalArgumentException(
                            "\u68c0\u6d4b\u5230\u7591\u4f3c XSS \u5165\u7ad9\u5185\u5bb9\uff0c\u5df2\u6309 nif.xss.block-on-detection \u914d\u7f6e\u62e6\u622a");
                }
                // %.50s logs at most the first 50 characters of the value.
                Logs.get().warnf("\u68c0\u6d4b\u5230\u7591\u4f3c XSS \u5165\u7ad9\u5185\u5bb9, \u503c: %.50s (\u5df2\u653e\u884c, \u5b58\u50a8\u539f\u6587)", text);
                // Without blocking, flagged text is stored exactly as received, the same as clean
                // text in the branch below.
                setValue(text);
            } else {
                setValue(text);
            }
        }
    }
}
