/*
 * Servlet filter that runs the licence-expiry gate and then the login gate for each request. While
 * StartListener.expiry is set, only a few static asset types and expiry.jsp get through;
 * everything else is redirected. Without a session user, paths containing a dot that are .jsp or
 * .do and not on an exempt list go to toLogin, which saves the Referer and a user id in the
 * session. With a user and a saved pre-login URL, the filter clears the URL and redirects once,
 * rewriting history2 links to the flow init page.
 */
package com.belratix.realTime.services.listener;

import com.belratix.realTime.services.db.bean.UserInfo;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LoginFilter implements Filter {
	
	static AtomicLong count = new AtomicLong();
	static AtomicLong count2 = new AtomicLong();
	static Logger logger = Logger.getLogger(LoginFilter.class);

	public void destroy() {

	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
			throws IOException, ServletException {
		check(req, resp, chain);
	}

	private void check(ServletRequest req, ServletResponse resp, FilterChain chain)
	throws IOException, ServletException {
		HttpServletResponse response = (HttpServletResponse) resp;
		HttpServletRequest request = (HttpServletRequest) req;

		request.getParameter("sss1234");
		UserInfo user = (UserInfo)request.getSession().getAttribute("session_userInfo");
		String url = request.getServletPath();
		// The expiry check comes before the login check, so logged-in users are also redirected
		// while expired.
		if(StartListener.expiry){
			if(url.endsWith(".js")||url.endsWith(".css")||url.endsWith(".png")||url.endsWith(".jpg")||url.endsWith("expiry.jsp")){
				chain.doFilter(req, resp);
				return;
			}else{
				logger.error(StartListener.expiryMessage);
				// Absolute path; the context path is not prepended.
				response.sendRedirect("/expiry.jsp");
				return;
			}
		}
		if (user == null) {
			// A path with a dot that is not .jsp/.do, such as "/css/a.css", passes. A path with no
			// dot at all matches neither branch and also reaches the chain.
			if (url.contains(".") && !(url.endsWith(".jsp")||url.endsWith(".do")) ) {
				// static resources pass through
			}else if (url.contains(".") && !(url.contains("/login.jsp")||url.contains("install")||url.contains("/manage/user")||url.contains("/properties")||url.contains("/api/flow")) ) {
				toLogin(response, request);
				return;
			}
		}else{
			if (request.getSession().getAttribute("session_loginBeforeUrl") != null) {
				String session_loginBeforeUrl = request.getSession().getAttribute("session_loginBeforeUrl").toString();
				String openUrl = "";
				if(StringUtils.isNotBlank(session_loginBeforeUrl)){
					String checkUrl = session_loginBeforeUrl;
					// Needs a '?' before the first '&'. For
					// "h/app/flowStatus.do?method=history2&flowId=12&period=5", the text between
					// them is "method=history2".
					int urlLength = checkUrl.indexOf("?");
					int methodLength = checkUrl.indexOf("&");
					if(urlLength>0&&methodLength>urlLength){
						String method = checkUrl.substring(urlLength+1, methodLength);
						if("method=history2".equals(method)){
							int flowStatusIndex =  checkUrl.indexOf("flowStatus");
							int flowIdIndex =  checkUrl.indexOf("flowId=");
							int periodIndex =  checkUrl.indexOf("period=");
							String url01 = "flow/init.jsp?id=";
							if(flowStatusIndex>0&&flowIdIndex>0){
								// "flowId=" is 7 characters, so the id starts at flowIdIndex+7. In
								// the example it ends before the '&' at periodIndex-1, giving
								// openUrl "h/app/flow/init.jsp?id=12".
								if(periodIndex>0&&periodIndex>(flowIdIndex+8)){
									openUrl = checkUrl.substring(0,flowStatusIndex)+url01+checkUrl.substring(flowIdIndex+7,periodIndex-1);
								}else{
									// Without a period parameter, everything after "flowId=" is
									// kept as the id part.
									openUrl = checkUrl.substring(0,flowStatusIndex)+url01+checkUrl.substring(flowIdIndex+7);
								}
							}
							// If flowStatus or flowId is missing, openUrl is still "", so the
							// redirect block below is skipped and the request continues down the
							// chain.
							session_loginBeforeUrl = openUrl;
						}
					}
				}
				if(StringUtils.isNotBlank(session_loginBeforeUrl)){
					// Cleared before redirecting so the saved URL is used only once.
					request.getSession().setAttribute("session_loginBeforeUrl", null);
					String afterUserId = (String) request.getSession().getAttribute("session_loginBeforeUid");
					// toLogin stores "-1" when no session_afterUserInfo is set, so in that case
					// the ids differ and the user lands on /index.jsp.
					if(!String.valueOf(user.getId()).equals(afterUserId)){
						response.sendRedirect("/index.jsp");
					}else if(session_loginBeforeUrl.contains("datasources")){
						response.sendRedirect("/index.jsp");
					}else{
						response.sendRedirect(session_loginBeforeUrl);
					}
					return;
				}
			}
		}
		chain.doFilter(req, resp);
	}

	private void toLogin(HttpServletResponse response, HttpServletRequest request)
			throws IOException {
		StringBuilder pathBuff = new StringBuilder();

		pathBuff.append(request.getContextPath());
		// getRequestURL includes scheme and host, so the second branch is the usual one; a context
		// of "/app" gives "/app/login.jsp".
		if (request.getRequestURL().toString().startsWith("/")) {
			pathBuff.append("login.jsp");
		} else {
			pathBuff.append("/login.jsp");
		}
		// A missing Referer stores null, which the servlet API treats as removing the attribute.
		request.getSession().setAttribute("session_loginBeforeUrl", request.getHeader("Referer"));
		String afterUser = (String) request.getSession().getAttribute("session_afterUserInfo");
		if(StringUtils.isBlank(afterUser)){
			afterUser = "-1";
		}
		request.getSession().setAttribute("session_loginBeforeUid", afterUser);
		response.sendRedirect(pathBuff.toString());
		return;
	}

	public void init(FilterConfig filterConfig) throws ServletException {

	}

}
