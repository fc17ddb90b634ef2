/*
 * Serves the trigger pages of the web app through one servlet. Each GET or POST is routed by the
 * "method" request parameter to listing, name checks, deletion, saving or switching a trigger on
 * or off, and every read and write is limited to the logged-in session user. doGet puts a fresh
 * LogInfo in a thread-local before dispatch and removes it afterwards, so the handlers and the
 * services they call fill the same per-request log record. Any failure is logged and rethrown as a
 * ServletException. Saving first turns the posted condition rows into a JSON strategy document
 * through strategy(), then stores it with the schedule and notice settings via TriggerServices.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.BaseLineServices;
import com.belratix.realTime.services.db.TriggerServices;
import com.belratix.realTime.services.db.bean.BaseLineInfo;
import com.belratix.realTime.services.db.bean.TriggerInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.socket.NodeResponse;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Servlet instances are shared between request threads, so the per-request log record is kept in
 * requestLogInfo and passed on from there.
 */
public class TriggerServlet extends BaseServlet implements Container{
    static Logger logger = Logger.getLogger(TriggerServlet.class);
    LogInfo logInfo = new LogInfo();
    /**
     * Holds the LogInfo of the request running on this thread. It is set at the start of doGet and
     * removed in its finally block, so a pooled thread never carries a record into the next
     * request.
     */
    private final ThreadLocal<LogInfo> requestLogInfo = new ThreadLocal<LogInfo>();
    private static final long serialVersionUID = 1L;
    /**
     * Values of the method parameter that dispatch compares against; changeOnLine is also mapped
     * to the save privilege.
     */
    final static String index = "index";
    final static String changeOnLine = "changeOnLine";

    /**
     * POST is served exactly like GET, so form submissions and links reach the same dispatch.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    /**
     * Wraps dispatch so that any exception marks the request's log record as failed, writes it,
     * and comes back out as a ServletException; the finally block clears the thread-local even on
     * failure.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A new record for each call; it shadows the logInfo field, and doget0 reads this same
        // object back through requestLogInfo.
        LogInfo logInfo = new LogInfo();
        requestLogInfo.set(logInfo);
        try{
        	doget0(request,response);
        }catch(Exception e){
        	logInfo.setStatus(false);
            logInfo.setError(e);
            LogUtils.write(logInfo);
            e.printStackTrace();
    		logger.error("Exception", e);
    		 // A ServletException thrown by doget0 itself is wrapped a second time here.
    		 throw new ServletException(e);
        }finally{
            requestLogInfo.remove();
        }
    }

    /**
     * Dispatches on the method parameter after a login check and a privilege check. If method is
     * blank, nothing after the privilege check runs, so no body is written.
     */
    private void doget0(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LogInfo logInfo = requestLogInfo.get();
        // Lets the base servlet record request details in the shared log record before any handler
        // adds to it.
        super.logMark(request,logInfo);
        String method = request.getParameter("method");
        UserInfo user = (UserInfo)request.getSession().getAttribute("session_userInfo");
        // Without a session user every action redirects to login; user.getId() then scopes all
        // lookups, updates and deletes to that user's triggers.
        if (user==null){
            response.sendRedirect("/login.jsp");
            return;
        }
        String parMethod = method;
        // Switching online state needs the same privilege as saving, so it is checked under the
        // name save; dispatch below still uses the original method.
        if (changeOnLine.equals(method)){
            parMethod = "save";
        }
        // A true result means privilegeCheck has already answered the request, so processing
        // stops.
        if (super.privilegeCheck(request,response,parMethod)){return;}
        if (!StringUtils.isBlank(method)){
            //显示预警列表
            if(method.equals(index)){
            	String name = request.getParameter("name");
            	String offset = request.getParameter("pager.offset");
            	String priority = request.getParameter("priority");
            	// Offset defaults to 0 and a negative value is clamped to 0. A non-numeric offset
            	// throws NumberFormatException, which doGet turns into a ServletException.
            	int offsetValue = 0;
            	if (StringUtils.isNotBlank(offset)){
            		offsetValue = Integer.valueOf(offset);
            		if (offsetValue<=0){offsetValue=0;}
            	}
          	    PagerModel pm = new PagerModel();
              	pm.setOffset(offsetValue);
              	TriggerInfo param = new TriggerInfo();
              	param.setName(name);
              	param.setPriority(priority);
                // Listing is limited to triggers created by the current user.
                param.setCreateUid(String.valueOf(user.getId()));
                pm = TriggerServices.selectPagerList(param,pm);
                // Params are set after the query so the current filters travel with the pager to
                // the JSP; name is added only when it is non-blank.
                pm.setParams(new HashMap<String, Object>());
                pm.getParams().put("method",method);
              	pm.getParams().put("priority",priority);
              	if(StringUtils.isNotBlank(name)){
              		pm.getParams().put("name",name);
              	}
                request.setAttribute("name",name);
                request.setAttribute("pager", pm);
                request.getRequestDispatcher("/user/trigger/index.jsp").forward(request, response);
            }  
            //添加预警
            else if(method.equals("edit")){
                request.getRequestDispatcher("trigger/edit.jsp").forward(request,response);
            }//验证预警名称是否存在
            else if(method.equals("exist")){
                String id = request.getParameter("id");
                String name=request.getParameter("name");
                String createUid = String.valueOf(user.getId());
                // When an id is given (editing), a match counts as taken only if it belongs to
                // another trigger. For example, id=5 with a found trigger of id 5 answers ok, and
                // a found id of 7 answers error. Without an id any match is a conflict. A
                // non-numeric id throws.
                if(id !=null && id.length()>0 && name !=null){
                    TriggerInfo triggerInfo = TriggerServices.decideExist(name,createUid);
                    response.getWriter().write(triggerInfo != null && triggerInfo.getId() != Integer.parseInt(id) ?"{\"error\":\"名称已存在!\"}":"{\"ok\":\"名称可用!\"}");
                }else{
                    TriggerInfo triggerInfo = TriggerServices.decideExist(name,createUid);
                    response.getWriter().write(triggerInfo == null ?"{\"ok\":\"名称可用!\"}":"{\"error\":\"名称已存在!\"}");
                }
            }//删除预警
            else  if (method.equals("deleteById")) {
            	// A missing or non-numeric id throws here. Both the lookup and the delete take the
            	// user id, so only the owner's trigger is found or removed.
            	int id = Integer.parseInt(request.getParameter("id"));
                TriggerInfo byId = TriggerServices.selectById(id, user.getId());
                // An active trigger (status on) is not deleted; the browser instead gets an alert
                // script that sends it back to the list.
                if(byId != null && byId.getStatus()!=null&& byId.getStatus().equals("on")){
                    response.setContentType("text/html;charset=utf-8");
                    response.getWriter().write("<script>alert('该警告已经生效禁止删除,请先失效后再删除');location.href='trigger?method=index';</script>");
                }else {
                    // The delete result becomes the log status; false sends the user to the 403
                    // page.
                    boolean b = TriggerServices.deleteById(id, user.getId(),logInfo);
                    logInfo.setStatus(b);
                    LogUtils.write(logInfo);
                    if (b) {
                        response.sendRedirect("trigger?method=index");
                    } else {
                        response.sendRedirect("/resources/403.jsp");
                    }
                }
            }           //修改预警
            else if(method.equals("update")){
                // 不做处理
            }//保存警告
            else if(method.equals("save")){
                // The strategy JSON is built from the posted condition rows before the status
                // check, so it is computed even when the save is then skipped.
                String strategy = strategy(request);
                String status=request.getParameter("status");
                // A trigger posted with status on is not saved; the user goes straight back to the
                // list.
                if(status.equals("on")){
                    response.sendRedirect("trigger?method=index");
                }else{
            	    String id = request.getParameter("id");
            	    String name = request.getParameter("name");
                    String noticeType      = request.getParameter("noticeType");
                    String emailList       = request.getParameter("emailList");
                    String periodType      = request.getParameter("periodType");
                    String crontabType     = request.getParameter("crontabType");
                    String cron      = request.getParameter("cron");
                    String digital      = request.getParameter("digital");
                    logger.info("periodType  == "+periodType+", cron == "+cron+",digital="+digital);
                    if("second".equals(periodType)){//每几秒执行
                        cron="";
                    }else{
                        periodType=crontabType;
                        if("minute".equals(crontabType)){//每几分钟
                            if(StringUtils.isNotBlank(digital)){
                                cron="*/"+digital+" * * * *";
                            }
                        }else if("hour".equals(crontabType)){//每几小时
                            if(StringUtils.isNotBlank(digital)){
                                String crons[]=cron.split(" ");
                                cron=crons[0]+" */"+digital+" * * *";
                            }
                        }else if("day".equals(crontabType)){//每几天
                            if(StringUtils.isNotBlank(digital)){
                                // The posted cron needs at least two space-separated fields here;
                                // with fewer, the array access throws.
                                String crons[]=cron.split(" ");
                                cron=crons[0]+" "+crons[1]+" */"+digital+" * *";
                            }
                        }
                    }
                    String priority        = request.getParameter("priority");//优先级
                    String shellFile = request.getParameter("shellFile");//脚本名
                    String noticeTemplate = request.getParameter("noticeTemplate");//通知模板
                    // maxTimes is required: a missing or non-numeric value throws
                    // NumberFormatException.
                    int maxTimes = Integer.parseInt(request.getParameter("maxTimes"));
                    String categoryId = request.getParameter("categoryId");
                    // A blank category is stored as 0.
                    if(StringUtils.isBlank(categoryId)){
                    	categoryId="0";
                    }
                    TriggerInfo info = new TriggerInfo();
                    info.setName(name);
                    info.setMaxTimes(maxTimes);
                    info.setPriority(priority);
                    info.setShellFile(shellFile);
                    info.setNoticeTemplate(noticeTemplate);
                    
                    // Notice settings are stored as JSON text: an array holding one object with
                    // the notice type and the email list as posted.
                    JSONArray noticeJson = new JSONArray();
                    JSONObject emailObj = new JSONObject();
                    emailObj.put("type", noticeType);
                    emailObj.put("email", emailList);
                    noticeJson.add(emailObj);
                    info.setNotice(noticeJson.toJSONString());
                    
                    info.setPriority(priority);
                    info.setPeriodType(periodType);
                    info.setCron(cron);
                    info.setStrategy(strategy);
                    info.setCreateUid(String.valueOf(user.getId()));
                    info.setCreateUsername(user.getUsername());
                    info.setCategoryId(Integer.valueOf(categoryId));
                    // A positive id means edit. The update runs only if the user owns the trigger
                    // and it is not on; an unknown or foreign id goes to 403. A blank, zero or
                    // negative id inserts a new trigger instead.
                    if(StringUtils.isNotBlank(id) && Integer.valueOf(id) > 0){//修改时
                    	info.setId(Integer.valueOf(id));
                        TriggerInfo triggerInfo = TriggerServices.selectById(Integer.valueOf(id),user.getId());
                        if (triggerInfo==null) {
                            response.sendRedirect("/resources/403.jsp");
                            return;
                        }else if ("on".equals(triggerInfo.getStatus())) {
                            response.sendRedirect("trigger?method=index");
                            return;
                        }else {
                        	TriggerServices.update(info, logInfo);
                        }
                    }else{//添加时
                        TriggerServices.insert(info, logInfo);
                    }
                    response.sendRedirect("trigger?method=index");
                }
            }//改变警告在线状态
            else if(changeOnLine.equals(method)){
                TriggerInfo info = new TriggerInfo();
                // A missing or non-numeric id throws; onLine carries the requested new status.
                info.setId(Integer.valueOf(request.getParameter("id")));
                info.setStatus(request.getParameter("onLine"));
                info.setCreateUid(String.valueOf(user.getId()));
				StringBuffer url = request.getRequestURL();
				String tempContextUrl = url.delete(url.length()- request.getRequestURI().length(), url.length()).toString(); 
                // The ownership lookup runs before updateStatus, so another user's id only gets a
                // 403 redirect.
                TriggerInfo triggerInfo = TriggerServices.selectById(info.getId(),user.getId());
                if (triggerInfo==null) {
                    response.sendRedirect("/resources/403.jsp");
                }else {
                    NodeResponse nodeResponse = TriggerServices.updateStatus(info,logInfo,tempContextUrl);
                    // The NodeResponse from updateStatus is returned to the caller as JSON.
                    NodeServlet.write(response,JSON.toJSONString(nodeResponse));
                }
            }else{
                // Unknown methods fail the request; doGet logs this exception and wraps it.
                throw new ServletException("servlet_method_not_found");
            }
        }
    }

    /**
     * Builds the strategy JSON from two sets of parallel form arrays: full rows (type eval, with
     * m1, evalOp and m2) and simple rows (type compare, with m1 only). Index i of every array in a
     * set belongs to the same row. Each array in a set must be at least as long as its m1 array or
     * an exception is thrown; only the jixian arrays may be absent. The rows are merged and sorted
     * by num, and the and/or operators between rows are joined into one op string.
     */
    private String strategy(HttpServletRequest request) {
        String[] full_num = request.getParameterValues("full_num");
        String[] full_m1 = request.getParameterValues("full_m1");
        String[] full_m1_id = request.getParameterValues("id_full_m1");
        String[] full_evalOp= request.getParameterValues("full_evalOp");
        String[] full_m2	= request.getParameterValues("full_m2");
        String[] full_m2_id = request.getParameterValues("id_full_m2");
        String[] full_compareOp	= request.getParameterValues("full_compareOp");
        String[] full_result = request.getParameterValues("full_result");
        String[] full_andOr	= request.getParameterValues("full_andOr");
        String[] full_category = request.getParameterValues("full_category");
        String[] full_jixian = request.getParameterValues("full_jixian");

        String[] simple_num = request.getParameterValues("simple_num");
        String[] simple_m1 = request.getParameterValues("simple_m1");
        String[] simple_m1_id = request.getParameterValues("id_simple_m1");
        String[] simple_compareOp = request.getParameterValues("simple_compareOp");
        String[] simple_result = request.getParameterValues("simple_result");
        String[] simple_andOr = request.getParameterValues("simple_andOr");
        String[] simple_category = request.getParameterValues("simple_category");
        String[] simple_jixian = request.getParameterValues("simple_jixian");

        logger.error("full_num=="+ArrayUtils.toString(full_num)+",simple_num="+ArrayUtils.toString(simple_num));

        // Output shape, with key order kept by LinkedHashMap: {clusterName, op:"",
        // params:[{params:[rows...], op:"and,or"}]}. The outer op stays empty and the single inner
        // group carries the row operators.
        LinkedHashMap<String,Object> strategyObj = new LinkedHashMap<String,Object>();
        List<Object> paramsArray = new LinkedList<Object>();
        List<LinkedHashMap<String,Object>> params2Array = new LinkedList<LinkedHashMap<String,Object>>();
        
        // clusterName comes from the es_clusterName system property.
        strategyObj.put("clusterName", SystemProperties.getInstance().get("es_clusterName"));
        strategyObj.put("op", "");
        strategyObj.put("params", paramsArray);
        
        LinkedHashMap<String,Object> paramsObj = new LinkedHashMap<String,Object>();
        paramsObj.put("params", params2Array);
        paramsArray.add(paramsObj);

        //编写和/或的顺序
        StringBuffer opBuff= new StringBuffer();
        List<JSONObject> opMap = new LinkedList<JSONObject>();


        logger.info("输入监控组策略列表：");
        //只有一个组才没有组之间的运算
        if(full_m1!=null && full_m1.length>0){
            for(int i=0;i<full_m1.length;i++) {
                // buff only feeds the info log line for this row.
                StringBuffer buff = new StringBuffer();
                String fullJixian = "";
                // The jixian array is optional; without it each row uses an empty string, which
                // the dynamicBaseline branch then stores and looks up.
                if(full_jixian != null){
                    fullJixian = full_jixian[i];
                }
                String fullResult = full_result[i];
                // A blank result is stored as "0".
                if(StringUtils.isBlank(fullResult)){
                	fullResult="0";
                }
                buff.append("full_num:" + full_num[i]).append(",");
                buff.append("full_m1:" + full_m1[i]).append(",");
                buff.append("full_m1_id:" + full_m1_id[i]).append(",");
                buff.append("full_evalOp:" + full_evalOp[i]).append(",");
                buff.append("full_m2:" + full_m2[i]).append(",");
                buff.append("full_m2_id:" + full_m2_id[i]).append(",");
                buff.append("full_compareOp:" + full_compareOp[i]).append(",");
                buff.append("full_category:" + full_category[i]).append(",");
                buff.append("full_jixian:" + fullJixian).append(",");
                buff.append("full_result:" + fullResult).append(",");
                buff.append("full_andOr:" + full_andOr[i]).append(",");
                logger.info("full.buff:" + buff);
	            
                String category=full_category[i];
                LinkedHashMap<String,Object> fullObj = new LinkedHashMap<String,Object>();
                fullObj.put("type", "eval");
                fullObj.put("num", full_num[i]);
                fullObj.put("m1", full_m1[i]);
                fullObj.put("m1Id", full_m1_id[i]);
                fullObj.put("evalOp", full_evalOp[i]);
                fullObj.put("m2", full_m2[i]);
                fullObj.put("m2Id", full_m2_id[i]);
                fullObj.put("category",category);
                
                // For dynamicBaseline rows the posted compareOp is ignored. compareOp becomes the
                // HTML-escaped text &lt;&gt;, and the row's jixian value is stored as baseline and
                // used to look up index, type and granularity. A baseline that is not found gives
                // an empty BaseLineInfo, so the keys are still written with its defaults. If the
                // lookup throws, the error is only printed and those three keys are left out.
                if ("dynamicBaseline".equals(category)) {
                	String baseline = fullJixian;
                	fullObj.put("baseline", baseline);
                	fullObj.put("compareOp", "&lt;&gt;");
                	try {
                		BaseLineInfo info = BaseLineServices.selectById(fullJixian);
                		if (info == null) {
                			info =new BaseLineInfo();
                		}
                		fullObj.put("indexName", info.getIndex());
                		fullObj.put("typeName", info.getType());
                		fullObj.put("granularity", info.getGranular());
                	}catch (Exception e) {
                    	e.printStackTrace();
                    }
        		}else{
        			fullObj.put("compareOp", full_compareOp[i]);
        		}
                fullObj.put("result", fullResult);
                params2Array.add(fullObj);
                // Each row's and/or operator is kept with its num so the operators can be put in
                // the same order as the rows.
                JSONObject op = new JSONObject();
                op.put("num",full_num[i]);
                op.put("op",full_andOr[i]);
                opMap.add(op);
            }
        }

        if(simple_m1!=null && simple_m1.length>0){
            for(int i=0;i<simple_m1.length;i++) {
                StringBuffer buff = new StringBuffer();
                String simpleJixian = "";
                if(simple_jixian != null){
                    simpleJixian = simple_jixian[i];
                }

                String simpleResult = simple_result[i];
                if(StringUtils.isBlank(simpleResult)){
                	simpleResult="0";
                }
                
                buff.append("simple_num:" + simple_num[i]).append(",");
                buff.append("simple_m1:" + simple_m1[i]).append(",");
                buff.append("simple_m1_id:" + simple_m1_id[i]).append(",");
                buff.append("simple_category:" + simple_category[i]).append(",");
                buff.append("simple_jixian:" + simpleJixian).append(",");
                buff.append("simple_result:" + simpleResult).append(",");
                buff.append("simple_andOr:" + simple_andOr[i]).append(",");
                logger.info("simple.buff:" + buff);

                LinkedHashMap<String,Object> simpleObj = new LinkedHashMap<String,Object>();
                // Simple rows follow the same rules as full rows but have type compare and no m2
                // or evalOp.
                simpleObj.put("type", "compare");
                simpleObj.put("num", simple_num[i]);
                simpleObj.put("m1", simple_m1[i]);
                simpleObj.put("m1Id", simple_m1_id[i]);
                simpleObj.put("category", simple_category[i]);
                if ("dynamicBaseline".equals(simple_category[i])) {
                    simpleObj.put("compareOp","&lt;&gt;");
                    simpleObj.put("baseline", simpleJixian);
                    try{
                        BaseLineInfo info = BaseLineServices.selectById(simpleJixian);
                        if (info==null){
                            info = new BaseLineInfo();
                        }
                        simpleObj.put("indexName", info.getIndex());
                        simpleObj.put("typeName", info.getType());
                        simpleObj.put("granularity", info.getGranular());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    simpleObj.put("compareOp", simple_compareOp[i]);
                }
                simpleObj.put("result", simpleResult);
                params2Array.add(simpleObj);
                JSONObject op = new JSONObject();
                op.put("num",simple_num[i]);
                op.put("op",simple_andOr[i]);
                opMap.add(op);
            }
        }

        //对组排序
        Collections.sort(params2Array,new Comparator<LinkedHashMap<String,Object>>() {
            // Rows compare by num as integers, so "10" sorts after "9"; a non-numeric num throws
            // NumberFormatException. Collections.sort is stable, so rows with an equal num keep
            // full rows before simple rows.
            @Override
            public int compare(LinkedHashMap<String,Object> o1, LinkedHashMap<String,Object> o2) {
                int num1 = Integer.valueOf(o1.get("num").toString());
                int num2 = Integer.valueOf(o2.get("num").toString());
                if(num1 > num2){
                    return 1;
                }else if(num1 <num2){
                    return -1;
                }else {
                    return 0;
                }
            }
        });
        //对运算符与组的顺序进行排序
        Collections.sort(opMap,new Comparator<JSONObject>() {
            // Uses the same ordering for the operators, so the i-th operator lines up with the
            // i-th sorted row.
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                int num1 = Integer.valueOf(o1.get("num").toString());
                int num2 = Integer.valueOf(o2.get("num").toString());
                if(num1 > num2){
                    return 1;
                }else if(num1 <num2){
                    return -1;
                }else {
                    return 0;
                }
            }
        });
        // i never equals opMap.size() inside the loop, so every operator, the last one included,
        // is followed by a comma; three rows give "and,or,and,".
        for(int i=0;i< opMap.size();i++){
            JSONObject item = opMap.get(i);
            opBuff.append(item.getString("op"));
            if(opMap.size()!=i){
                opBuff.append(",");
            }
        }
        //去掉最后以为的op
        String[] arr =   opBuff.toString().split(",");
        if(arr != null && arr.length > 0){
            arr[arr.length-1]=null;
            opBuff.setLength(0);
            for(int i=0;i<arr.length;i++){
                // Blank operators are skipped rather than joined as empty entries.
                if(!StringUtils.isBlank(arr[i])){
                    opBuff.append(arr[i]);
                    if(arr.length-2!=i){
                        opBuff.append(",");
                    }
                }
            }
        }
        // The joined operators go into the inner group, not the top-level op.
        paramsObj.put("op",opBuff.toString());
        logger.info("strategyObj.toJSONString()="+JSON.toJSONString(strategyObj));
        return JSON.toJSONString(strategyObj);
    }

    /**
     * A standalone check of the ArrayUtils.toString format that strategy uses in its input log
     * line; it prints {5,6,4}.
     */
    public static void main(String[] args) {
        String[] arr = {"5","6","4"};
        System.out.println(ArrayUtils.toString(arr));
    }
}
