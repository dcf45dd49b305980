/*
 * Writes string-like values for Nutz JSON output, escaping them through XssFilters unless
 * XssHolder reports that output escaping is off for the current context.
 */
package tech.evronor.nif.web.xss.escaper;

import java.io.IOException;

import org.nutz.json.JsonFormat;
import org.nutz.json.JsonRender;
import org.nutz.json.handler.JsonStringLikeHandler;
import org.nutz.lang.Mirror;
import org.nutz.lang.Strings;

import tech.evronor.nif.web.xss.utils.XssFilters;
import tech.evronor.nif.web.xss.utils.XssHolder;

public class JsonStringLikeXssHandler extends JsonStringLikeHandler {

    @Override
    public void toJson(Mirror<?> mirror, Object currentObj, JsonRender r, JsonFormat jf) throws IOException {

        // Unlike the Jackson serializer, this check ignores the field name; String.valueOf turns a
        // null value into the text null.
        if (XssHolder.outputIgnore()) {
            r.string2Json(String.valueOf(currentObj));
        } else {
            r.string2Json(XssFilters.escape(Strings.safeToString(currentObj, "")));
        }
    }
}
