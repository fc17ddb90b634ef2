/*
 * Request wrapper that HTML-escapes parameter values read through getParameter and
 * getParameterValues. Parameter names listed in a fixed map are exempt and come back unchanged.
 * Only these two methods are overridden, so other ways of reading parameters see the container's
 * values.
 */
package com.belratix.realTime.services.listener;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

class HTMLCharacterRequest extends HttpServletRequestWrapper {

    /**
     * Keys are the exempt parameter names; "ruleConf" is put twice, which leaves a single entry.
     */
    static Map<String,String> map = new HashMap<String, String>();
    static{
        map.put("fields","fields");
        map.put("conf","conf");
        map.put("ruleConf","ruleConf");
        map.put("sourceDetail","sourceDetail");
        map.put("ruleConf","ruleConf");
        map.put("cond","cond");
        map.put("style","style");
        map.put("strategy","strategy");
        map.put("proxy","proxy");
        map.put("search","search");
        map.put("linkConf","linkConf");
        map.put("sourceType","sourceType");
        map.put("arrays","arrays");
        map.put("conValue","conValue");
        map.put("conValueOld","conValueOld");
        map.put("rootPwd","rootPwd");
    }

    public HTMLCharacterRequest(final HttpServletRequest request) {
        super(request);
    }

    @Override
    public String getParameter(String name) {
        if (map.containsKey(name)) {
            return super.getParameter(name);
        }else{
            // A missing parameter gives null, and filter maps null to null.
            return filter(super.getParameter(name));
        }
    }

    @Override
    public String[] getParameterValues(final String name) {
        if (map.containsKey(name)) {
            return super.getParameterValues(name);
        }else{
            // A null or empty array is returned unchanged; otherwise each element is escaped, with
            // blank elements becoming null.
            String[] values = super.getParameterValues(name);
            if (values == null || values.length == 0) {
                return values;
            }
            for (int i = 0; i < values.length; i++) {
                String str = values[i];
                values[i] = filter(str);
            }
            return values;
        }
    }

    /**
     * Blank input (null, "" or whitespace) becomes null; otherwise escapeHtml turns, for example,
     * "<b>" into "&lt;b&gt;".
     */
    private String filter(String message) {
        if(StringUtils.isBlank(message)){
            return null;
        }
        return StringEscapeUtils.escapeHtml(message);
    }

}
