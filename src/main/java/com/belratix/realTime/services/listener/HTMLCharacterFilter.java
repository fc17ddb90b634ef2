/*
 * Servlet filter that sets UTF-8 on every request and response. For servlet paths outside a short
 * list of prefixes, it passes down the chain an HTMLCharacterRequest, which returns parameter
 * values HTML-escaped. check decides this by prefix match against the keys of canPassMap; matching
 * paths get the raw request.
 */
package com.belratix.realTime.services.listener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;


public class HTMLCharacterFilter implements Filter {
    static Logger logger = Logger.getLogger(HTMLCharacterFilter.class);

    /**
     * Returns true when url starts with any key. For example, "/flow/flowComp/save" passes
     * unwrapped, while a blank or null path returns false and is wrapped.
     */
    boolean check(String url){
        if(StringUtils.isBlank(url))return false;
        for(Map.Entry<String,String> entry:canPassMap.entrySet()){
            if(url.startsWith(entry.getKey())){
                return true;
            }
        }
        return false;
    }

    /**
     * Only the keys are consulted; the numeric values play no part in check.
     */
    static Map<String,String> canPassMap = new HashMap<String, String>();
    static {
        canPassMap.put("/config/hdfs","1");
        canPassMap.put("/flow/flowComp","2");
        canPassMap.put("/flowStatus","3");
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    /**
     * Stand-alone run of the two escaping calls on sample input; doFilter does not go through it.
     */
    public static void main(String[] args) {
        String str = "<script>alert(\"Test\")</script>";
        String strStr = "\u54c8\u54c8";
        System.out.println(StringEscapeUtils.escapeHtml(str).length());
        System.out.println(StringEscapeUtils.escapeJava(strStr));
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        // The encoding must be set before any parameter is read, or the container decodes with its
        // default charset.
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        // getServletPath excludes the context path, so prefixes are matched relative to the
        // application root.
        String url = request.getServletPath();
        if(check(url)){
            chain.doFilter(req, resp);
        }else{
            chain.doFilter(new HTMLCharacterRequest(request), response);
        }
    }

    @Override
    public void destroy() {

    }
}
