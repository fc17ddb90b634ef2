/*
 * Checks a signed request and runs a restricted search on an Elasticsearch cluster, limited to the
 * indices and types that the caller's resource key permits. The constructor parses the raw request
 * strings into fields and reports bad input through the shared ResultBean with code 101. proxy()
 * then verifies the sign, reads the caller's permitted "index/type" list from the static
 * properties filled by load(), and intersects it with the requested names as resolved against the
 * live cluster. It then runs either a plain search or a grouped aggregation search through EsApi
 * and flattens the response into row maps on the same ResultBean. load() must run first, because
 * checkSign rejects every key while resourcekeyMap is empty.
 */
package com.belratix.realTime.services.elasticsearch.proxy;

import org.apache.commons.io.FileUtils;
import com.alibaba.fastjson.JSON;
import com.belratix.realTime.services.elasticsearch.EsApi;
import com.belratix.realTime.services.elasticsearch.bean.ResultBean;
import com.belratix.realTime.services.servlet.InstallServlet;
import com.belratix.realTime.services.test.EsSqlDataParserHelper;
import com.belratix.realTime.utils.DesUtil;

import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.avg.Avg;
import org.elasticsearch.search.aggregations.metrics.max.Max;
import org.elasticsearch.search.aggregations.metrics.min.Min;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;
import org.elasticsearch.search.aggregations.metrics.valuecount.InternalValueCount;

/**
 * es跳板代理服务
 */
public class EsSearchProxyService {
	
	/**
	 * Maps each resource key to a comma-separated list of "index/type" entries. The map is shared
	 * by all instances and refilled only by load(). Either side of an entry may use '*' wildcards
	 * or an @{dateFormat} suffix.
	 */
	private static Properties resourcekeyMap = new Properties();
	static Logger logger = Logger.getLogger(EsSearchProxyService.class);
	
	/**
	 * checkSign expects the decrypted value to split on ';' into exactly three non-blank parts, in
	 * the order timestamp, resource key, apikey.
	 */
	private String sign = null; //加密字段 :System.currentTimeMillis()\resourcekey\apikey 的加密字段
	/**
	 * Stays null until checkSign accepts a sign; getIndexTypeByResourceKey reads it afterwards.
	 */
	private String resourcekey = null; //用户资源申请的唯一id
	/**
	 * Starts as the requested names; proxy() later replaces it with only the permitted concrete
	 * index names.
	 */
	private List<String> indexs = null;  //用户的索引
	private List<String> types = null; //用户索引的表名
	/**
	 * from and size are parsed in the constructor and rejected when negative; a size of 0 is
	 * accepted.
	 */
	private int from; //查询起始
	private int size; //查询条数
	private String where = null; //where条件
	private String[] fields = null; //返回字段
	/**
	 * When aggregation functions are given without a group by, this defaults to {"_index"}, so
	 * parseAgg always has at least one terms level to walk.
	 */
	private String[] groupbys = null; //分组集合
	/**
	 * Parallel to aggFunFields: aggFuns[i] is applied to aggFunFields[i], for example "avg" on
	 * "size".
	 */
	private String[] aggFuns = null; //聚合函数
	private String[] aggFunFields = null; //聚合函数的字段
	/**
	 * The constructor overwrites this default with the caller's value, including null, and passes
	 * it unchanged to EsApi.
	 */
	private String sortType = "desc"; //排序方式 :  (desc or asc)
	/**
	 * Epoch milliseconds parsed with periodFormatString; 0 when the request gives no time.
	 */
	private long startTime = 0L; //开始时间
	private long endTime = 0L; //结束时间
	/**
	 * Four-digit year, month and day, an underscore, then hours, minutes and seconds, read in the
	 * default time zone.
	 */
	private final static String periodFormatString = "yyyyMMdd_HHmmss"; //时间的格式
	/**
	 * Owned by the caller and written by every failure path. proxy() reads its return code to
	 * learn whether construction already failed.
	 */
	ResultBean resultBean = null;
	/**
	 * For "avg(size)", group 1 is "avg" and group 2 is "size". Matching is case-sensitive, which
	 * is why main lowercases the functions before building the service.
	 */
	private Pattern aggRegex = Pattern.compile("(count|sum|avg|max|min)\\((.+)\\)");
	/**
	 * Requested index mapped to its requested types. Every index gets the same full type list, and
	 * the map stays empty unless both index and type strings are given.
	 */
	private Map<String, List<String>> inputMap = new HashMap<String, List<String>>();
	
	/**
	 * Raw aggregation strings as received. Only the deprecated responseToJsonAgg1 reads them.
	 */
	LinkedList<String> aggList = new LinkedList<String>();
	
	/**
	 * Used both as the DES key for decrypting the sign and as the value the sign's third part must
	 * equal.
	 */
	public static final String apikey = "APIKEY_PLACEHOLDER"; //加密字段

	public EsSearchProxyService() {
	}

	/**
	 * 初始化检验资源融的各参数
	 * @param sign 加密字符串
	 * @param indexStr 用户申请的索引
	 * @param typeStr 用户申请的表名
	 * @param from 查询的起始
	 * @param size 查询的条数
	 * @param where 查询的where
	 * @param fields 查询的字段
	 * @param groupbys 聚合函数的group by
	 * @param startTime 开始时间
	 * @param endTime 结束时间
	 * @param aggfuns 聚合函数
	 * @param resultBean 直接放置在elastic search中返回的参数
	 * @param sortType 排序
	 * @throws ParseException
	 */
	public EsSearchProxyService(String sign,String indexStr,String typeStr,String from,String size,String where,String[] fields,String[] groupbys,String startTime,String endTime,String[] aggfuns,ResultBean resultBean,String sortType) throws ParseException {
		// Assigned first so that the early-return error paths below have somewhere to write.
		this.resultBean = resultBean;
		this.sign = sign;
		this.sortType = sortType;
		// Date suffixes are expanded before splitting on commas. An invalid date pattern throws
		// here, before the try block, so the exception reaches the caller.
		String index = parseIndexTypeName(indexStr);
		String type = parseIndexTypeName(typeStr);
		
		if(index != null ) {
			// A cross product: index "a,b" with type "x,y" gives {a:[x,y], b:[x,y]}.
			String[] indexArr = index.split(",");
			this.indexs = Arrays.asList(indexArr);
			for(int i = 0; i < this.indexs.size(); i++) {
				if(type != null ) {
					String[] typeArr = type.split(",");
					inputMap.put(this.indexs.get(i), Arrays.asList(typeArr));
				}
			}
		}
		if(type != null) {
			String[] typeArr = type.split(",");
			this.types = Arrays.asList(typeArr);
		}
		// A non-numeric or negative from/size, or a time not in periodFormatString, leads to code
		// 101 and an early return. where, fields and the aggregations stay unset, and proxy()
		// returns at once when it sees 101.
		try{
			this.from = Integer.parseInt(from);
			if(this.from < 0) {
				throw new Exception("From is "+this.from);
			}
			this.size = Integer.parseInt(size);
			if(this.size < 0 ) {
				throw new Exception("Size is "+this.size);
			}
			this.startTime = parseTime(startTime);
			this.endTime = parseTime(endTime);
		}catch (Exception e) {
			e.printStackTrace();
			resultBean.setTotal(0);
			resultBean.setHits(null);
			resultBean.setStatus("false");
			resultBean.setReturnCode(101);
			return;
		}
		this.where = where;
		
		this.fields = fields;
		// Fields are required. A first entry of "*" later means whole source documents are
		// returned.
		if(this.fields == null || "".equals(this.fields[0])) {
			resultBean.setMsg("rfield is Null");
			resultBean.setTotal(0);
			resultBean.setHits(null);
			resultBean.setStatus("false");
			resultBean.setReturnCode(101);
			return;
		}
		
		this.groupbys = groupbys;
		parseAggFuns(aggfuns);
		if(aggFuns != null && aggFuns.length == 1 && "count".equals(aggFuns[0]) && groupbys == null) {
			this.groupbys = new String[] {"_index"};
		}
		// Any aggregation without a group by falls back to grouping on "_index", so a bare count
		// is reported once per index.
		if(this.groupbys == null && (aggFuns != null)) {
			this.groupbys = new String[] {"_index"};
		}
	}

	/**
	 * 格式化聚合函数
	 * @param aggfuns
	 */
	private void parseAggFuns(String[] aggfuns) {
		// Leaving aggFuns null keeps the plain search path in proxy() available.
		if(aggfuns == null || aggfuns.length == 0) {
			return;
		}
		List<String> aggFunFieldsList = new ArrayList<String>();
		List<String> aggFunsList = new ArrayList<String>();
		for(int i = 0 ; i < aggfuns.length; i++) {
			String aggFun = aggfuns[i];
			this.aggList.add(aggFun);
			// A bare "count" is turned into a count of the @lineId field.
			if("count".equals(aggFun)) {
				aggFunFieldsList.add("@lineId");
				aggFunsList.add("count");
				continue;
			}
			// "sum(bytes)" adds "sum" and "bytes". Strings that match neither form are dropped
			// from both arrays but stay in aggList. If none match, aggFuns becomes an empty array
			// rather than null, which still selects the grouped search and the _index default.
			Matcher matcher = aggRegex .matcher(aggFun);
			if(matcher.find()) {
				aggFunsList.add(matcher.group(1));
				aggFunFieldsList.add(matcher.group(2));
			}
		}
		aggFunFields = new String[aggFunFieldsList.size()];
		aggFuns = new String[aggFunsList.size()];
		aggFunFieldsList.toArray(aggFunFields);
		aggFunsList.toArray(aggFuns);
	}
	
	/**
	 * 解析indexs或types中正则表达式
	 * @param indexStr
	 * @return
	 */
	private String parseIndexTypeName(String indexStr) {

		if(indexStr == null || "".equals(indexStr)) {
			return indexStr;
		}
		// Accepts "prefix@{pattern}", where the braces hold a SimpleDateFormat pattern applied to
		// the current time. "app_@{yyyyMM}" becomes "app_" followed by six digits for the current
		// year and month. Any text after the closing brace is not kept.
		Pattern pattern = Pattern.compile("(.+)@\\{(.+)\\}");
		
		Matcher matcher = pattern.matcher(indexStr);
		String str = null;
		long timetmsp = System.currentTimeMillis();
		if(matcher.find()) {
			
			String tablePrefix = matcher.group(1);
			String dateStr = matcher.group(2);
			DateFormat formatter = new SimpleDateFormat(dateStr);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timetmsp);
			dateStr=formatter.format(calendar.getTime());
			str = tablePrefix + dateStr;
		}else {
			str = indexStr;
		}
		return str;
	}
	
	/**
	 * 根据资源包key查询配置
	 * @return
	 * @throws Exception 
	 */
	private String getIndexTypeByResourceKey() throws Exception {
		// resourcekey must already have been set by checkSign. An empty value counts as missing.
		String indexTypeStr = resourcekeyMap.getProperty(resourcekey);
		if (indexTypeStr == null || indexTypeStr.equals(""))
			throw new Exception("resourcekey ： " + resourcekey + " is Not Avaliable");
		return indexTypeStr;
	}
	
	/**
	 * 时间格式化
	 * @param dateStr
	 * @return
	 * @throws ParseException
	 */
	private long parseTime(String dateStr) throws ParseException {

		// A missing time becomes 0, and that 0 is what EsApi receives as the bound.
		if(dateStr == null || dateStr.equals(""))
			return 0;
		
		SimpleDateFormat periodSdf = new SimpleDateFormat(periodFormatString);
		long time = periodSdf.parse(dateStr).getTime();
		return time;
	}
	
	/**
	 * 判断申请的资源融中的indexs 和 types
	 * @param indexList 资源融中申请的indexs
	 * @param typeList 资源融中申请的types
	 * @return
	 */
	private boolean isContain(List<String> indexList,List<String> typeList) {

		// Checks requested names against the given lists and, on success, narrows this.indexs and
		// this.types to the names that matched.
		List<String> tmpIndexs = new ArrayList<String>();
		List<String> tmpTypes = new ArrayList<String>();
		if (this.indexs != null) {

			boolean flag = false;
			for (int i = 0; i < this.indexs.size(); i++) {

				String index = this.indexs.get(i);
				// A name with '.' or '*' becomes a regex: "web.*" turns into "web\..*", which
				// fully matches "web.access".
				if ((index.indexOf(".") != -1)
						|| (index.indexOf("*") != -1)) {

					if (index.indexOf(".") != -1) {
						index = index.replaceAll("\\.", "\\\\.");
					}
					if (index.indexOf("*") != -1) {
						index = index.replaceAll("\\*", ".*");
					}
					Pattern r = Pattern.compile(index);
					for (int j = 0; j < indexList.size(); j++) {

						String oneIndex = indexList.get(j);
						Matcher m = r.matcher(oneIndex);
						if (m.matches()) {
							tmpIndexs.add(oneIndex);
							flag = true;
						}
						if (j == indexList.size() - 1) {
							if (flag) {
								break;
							} else {
								return false;
							}
						}
					}
				} else {
					// A literal name must appear exactly in indexList; a single missing index
					// rejects the whole request.
					if (indexList.contains(index))
						tmpIndexs.add(index);
					else
						return false;
				}
			}
		}

		if (this.types != null) {

			boolean flag = false;
			for (int i = 0; i < this.types.size(); i++) {

				String type = this.types.get(i);

				if ((type.indexOf(".") != -1) || (type.indexOf("*") != -1)) {
					if (type.indexOf(".") != -1) {
						type = type.replaceAll("\\.", "\\\\.");
					}
					if (type.indexOf("*") != -1) {
						type = type.replaceAll("\\*", ".*");
					}
					Pattern r = Pattern.compile(type);
					for (int j = 0; j < typeList.size(); j++) {

						String oneType = typeList.get(j);
						Matcher m = r.matcher(oneType);
						if (m.matches()) {
							tmpTypes.add(oneType);
							flag = true;
						}
						if (j == typeList.size() - 1) {
							if (flag) {
								this.indexs = new ArrayList<String>(tmpIndexs);
								this.types = new ArrayList<String>(tmpTypes);
								return true;
							} else {
								return false;
							}
						}
					}
				} else {
					if (typeList.contains(type))
						tmpTypes.add(type);
					else {
						return false;
					}
				}
			}
		}

		// The fields are replaced with copies of the matched names only.
		this.indexs = new ArrayList<String>(tmpIndexs);
		this.types = new ArrayList<String>(tmpTypes);
		return true;
	}
	
	/**
	 * 判断申请的资源融中的indexs 和 types
	 * @param input 用户请求的索引及其表名
	 * @param resourceIndexType 资源配置的索引/表名字符串
	 * @return
	 * @throws Exception 
	 */
	private Map<String, List<String>> isContain(Map<String, List<String>> input,String resourceIndexType) throws Exception{
		
		// Configured permissions expanded against the live cluster: concrete index mapped to
		// concrete permitted types.
		Map<String, List<String>> resourceMap = parseIndexType(resourceIndexType);

		// The next two loops only log both maps for diagnosis.
		Iterator<String> inputIter = input.keySet().iterator();
		while(inputIter.hasNext()) {
			
			String tmp = inputIter.next();
			logger.info("isContain input:"+tmp+"===>"+input.get(tmp));
		}
		
		Iterator<String> resourceIter = resourceMap.keySet().iterator();
		while(resourceIter.hasNext()) {
			
			String tmp = resourceIter.next();
			logger.info("isContain resource:"+tmp+"===>"+resourceMap.get(tmp));
		}
		
		Iterator<String> resourceIndexIter = resourceMap.keySet().iterator();
		
		Map<String, List<String>> resultMap = new HashMap<String, List<String>>();
		Iterator<String> inputKeyIter = input.keySet().iterator();
		while(inputKeyIter.hasNext()) {
			
			String oneIndex = inputKeyIter.next();
			String beforeReplace = oneIndex;
			
			Pattern patternIndex = null;
			// Wildcard request names are matched with find(), so they are not anchored: "web*"
			// becomes "web.*", which also matches "oldweb1". Literal names need exact equality.
			if (oneIndex.contains(".") || oneIndex.contains("*")) {
				
				oneIndex = replaceRegxExp(oneIndex);
				patternIndex = Pattern.compile(oneIndex);
			}
			
			// A fresh iterator is needed for each requested index, because an iterator cannot be
			// rewound.
			resourceIndexIter = resourceMap.keySet().iterator();
			while(resourceIndexIter.hasNext()) {
				
				String resourceIndex = resourceIndexIter.next();
				
				if ((patternIndex != null
						&& patternIndex.matcher(resourceIndex).find())
						|| (resourceIndex.equals(oneIndex))) {
					
					// The existing list is reused so that two requested patterns hitting the same
					// resource index merge their types, with the contains checks preventing
					// duplicates.
					List<String> resultTypeList = resultMap.get(resourceIndex);
					if(resultTypeList==null) {
						resultTypeList = new ArrayList<String>();
					}
					// The types are looked up under the original key, because oneIndex may have
					// been rewritten into a regex.
					List<String> inputTypeList = input.get(beforeReplace);
					for(int i=0;i<inputTypeList.size();i++) {
						
						String oneType = inputTypeList.get(i);
						Pattern patternType = null;
						if ((oneType.contains("."))
								|| (oneType.contains("*"))) {
							
							oneType = replaceRegxExp(oneType);
							patternType = Pattern.compile(oneType);
						}
						
						List<String> resourceTypeList = resourceMap.get(resourceIndex);
						for(int j=0;j<resourceTypeList.size();j++) {
							
							String sourceType = resourceTypeList.get(j);
							if (patternType != null) {
								Matcher m1 = patternType.matcher(sourceType);
								if (m1.find() && !resultTypeList.contains(sourceType)) 
									resultTypeList.add(sourceType);
							}else {
								if ((sourceType.equals(oneType))
										&& (!resultTypeList.contains(sourceType)))
									resultTypeList.add(sourceType);
							}
						}
					}
					// The entry is stored even when its list is empty; proxy() skips empty lists,
					// so such an index is not searched.
					resultMap.put(resourceIndex, resultTypeList);
				}
			}
		}		
		// Holds only pairs that are both configured for the resource key and requested by the
		// caller.
		return resultMap;
	}
	
	/**
	 * 解析配置的指向资源索引 
	 * @param resourceStr
	 * @return
	 */
	private Map<String, List<String>> parseIndexType(String resourceStr) throws Exception{
		
		Map<String, List<String>> resourceMap = new HashMap<String, List<String>>();
		
		// If EsApi cannot be obtained, this records code 103 and returns an empty map; proxy()
		// checks for 103 after building its lists.
		EsApi esApi = null;
		try {
			
			esApi = EsApi.getInstance();
		} catch (Exception e) {
			
			logger.error("Error When Login ElasticSearch", e);
			e.printStackTrace();
			resultBean.setMsg("Error When Login ElasticSearch");
			resultBean.setTotal(0L);
			resultBean.setHits(null);
			resultBean.setReturnCode(103);
			return resourceMap;
		}
		// Live index-to-types listing of the cluster. Configured indices that do not exist there
		// contribute nothing.
		Map<String, List<String>> indexTypeMap = esApi.getAllIndexOfCluster();
		Iterator<String> tmpIter = indexTypeMap.keySet().iterator();
		while(tmpIter.hasNext()) {
			String tmp = tmpIter.next();
			logger.info("parseIndexType:"+tmp+"==>"+indexTypeMap.get(tmp).toString());
		}
		
		Set<String> indexSet = indexTypeMap.keySet();

		String[] indexTypes = resourceStr.split(",");

		for (int i = 0; i < indexTypes.length; i++) {

			String indexType = indexTypes[i];
			String[] arr = indexType.split("/");
			if (arr.length != 2) {
				
				resultBean.setMsg("配置资源错误!");
				resultBean.setTotal(0L);
				resultBean.setHits(null);
				resultBean.setReturnCode(101);
				throw new Exception("资源配置错误");
			}

			String index = arr[0];
			String type = arr[1];

			// The date suffix expansion is applied to each side separately.
			index = parseIndexTypeName(index);
			type = parseIndexTypeName(type);

			Pattern patternType = null;
			if (type.contains(".") || type.contains("*")) {
				
				type = replaceRegxExp(type);
				// The anchors make find() act as a full match: "acc*" becomes "^(?:acc.*)$", which
				// matches "access" but not "xaccess".
				patternType = Pattern.compile("^(?:" + type + ")$");
			}
			
			if(index.contains(".") || index.contains("*")) {
				
				index = replaceRegxExp(index);
				
				// Left unanchored, but matches() below still requires the whole index name to
				// match.
				Pattern patternIndex = Pattern.compile(index);
				Iterator<String> indexIter = indexSet.iterator();
				while(indexIter.hasNext()) {
					
					String oneIndex = indexIter.next();
					Matcher m = patternIndex.matcher(oneIndex);
					if (m.matches()) {
						
						List<String> listType = resourceMap.get(oneIndex);
						if(listType == null) {
							listType = new ArrayList<String>();
						}
						List<String> typeList = indexTypeMap.get(oneIndex);
						
						for(int j=0;j<typeList.size();j++) {
							String typeStr = typeList.get(j);
							
							// After replaceRegxExp the string still contains '.', so this test is
							// true exactly when patternType was built.
							if (type.contains(".") || type.contains("*")) {
								Matcher m1 = patternType.matcher(typeStr);
								if (m1.find() && !listType.contains(typeStr)) 
									listType.add(typeStr);
							}else {
								if ((type.equals(typeStr)) && (!listType.contains(typeStr)))
									listType.add(typeStr);
							}
						}
						resourceMap.put(oneIndex, listType);
					}
				}
			}else {
				// A literal configured index must equal a cluster index name exactly.
				Iterator<String> indexIter = indexSet.iterator();
				while(indexIter.hasNext()) {
					
					String oneIndex = indexIter.next();
					
					if (oneIndex.equals(index)) {
						
						List<String> listType = resourceMap.get(oneIndex);
						if(listType == null) {
							listType = new ArrayList<String>();
						}
						List<String> typeList = indexTypeMap.get(oneIndex);
						
						for(int j=0;j<typeList.size();j++) {
							String typeStr = typeList.get(j);
							
							if (type.contains(".") || type.contains("*")) {
								Matcher m1 = patternType.matcher(typeStr);
								if (m1.find() && !listType.contains(typeStr)) 
									listType.add(typeStr);
							}else {
								if ((type.equals(typeStr)) && (!listType.contains(typeStr)))
									listType.add(typeStr);
							}
						}
						resourceMap.put(oneIndex, listType);
					}					
				}
			}
		}
		return resourceMap;
	}
	
	/**
	 * 转换正则表达式
	 * @param regx
	 * @return
	 */
	private String replaceRegxExp(String regx) {
		
		// Dots are escaped before stars are expanded. The reverse order would also escape the dot
		// that ".*" introduces. For example, "a.b*" becomes "a\.b.*".
		if (regx.contains(".")) {
			regx = regx.replaceAll("\\.", "\\\\.");
		}
		if (regx.contains("*")) {
			regx = regx.replaceAll("\\*", ".*");
		}
		return regx;
	}
	
	/**
	 * index或者type 路由查询
	 */
	public ResultBean proxy() throws Exception {

		// Constructor failures end here, keeping the 101 set earlier.
		if (101 == this.resultBean.getReturnCode()) {
			return this.resultBean;
		}
		
		//检查验签
		boolean flag = false;
		// On success checkSign stores the resource key. An undecryptable sign or a non-numeric
		// timestamp throws out of proxy().
		flag = checkSign(this.sign);
		logger.info("proxy.flag = "+flag);
		
		if (flag) {

			//获取资源融的索引和表名
			String indexTypeStr = getIndexTypeByResourceKey();
			logger.info("indexTypeStr=" + indexTypeStr);

			//判断是否允许
			boolean isAllow = false;
			
			//初始化查询的表和索引
			indexs = new ArrayList<String>();
			types = new ArrayList<String>();
			
			// The request lists, cleared just above, are rebuilt from the permitted intersection,
			// so the search only touches names that are both requested and configured.
			Map<String, List<String>> resultMap = isContain(inputMap,indexTypeStr);
			Iterator<String> resultKeyIter = resultMap.keySet().iterator();
			while(resultKeyIter.hasNext()) {
				
				String index = resultKeyIter.next();
				List<String> typesList = resultMap.get(index);
				// Types from all permitted indices are flattened into one list, so every permitted
				// type is searched on every permitted index.
				if(typesList != null && typesList.size() != 0) {
					
					indexs.add(index);
					types.addAll(typesList);
					isAllow = true;
				}
			}
			// Checked after the loop because parseIndexType reports a connection failure only
			// through code 103 and an empty map.
			if(resultBean.getReturnCode()==103) {
				return resultBean;
			}
			if (!isAllow) {
				resultBean.setMsg("Permission Deny,Please Check Your Index Or Type");
				resultBean.setTotal(0L);
				resultBean.setHits(null);
				resultBean.setReturnCode(102);

				return resultBean;
			}
			
			EsApi esApi = null;
			QueryStringQueryBuilder qsqb = null;
			try {
				esApi = EsApi.getInstance();
				// getQueryStringQueryBuilder signals its own failure with code 101 instead of
				// throwing, hence the check below.
				qsqb = getQueryStringQueryBuilder();
				
			}catch (Exception e) {
				logger.error("Error When Login ElasticSearch",e);
				e.printStackTrace();
				resultBean.setMsg("Error When Login ElasticSearch");
				resultBean.setTotal(0L);
				resultBean.setHits(null);
				resultBean.setReturnCode(103);
				return resultBean;
			}
			if(101 == this.resultBean.getReturnCode()) {
				return this.resultBean;
			}
			SearchResponse response = null;
			logger.info("Search Indexs is "+indexs.toString());
			logger.info("Search Types is "+types.toString());
			try {
				// With neither aggregations nor group by, a paged hit search runs. A group by
				// alone still takes the grouped path.
				if(aggFuns==null && groupbys==null) {
					
					response = esApi.searchWithoutGroupBy(this.indexs, this.types, qsqb, this.from, this.size, this.startTime, this.endTime, this.sortType);
				}else {
					
					response = esApi.searchWithGroupBy(this.indexs, this.types, qsqb, this.from, this.size, this.startTime, this.endTime, this.groupbys, this.aggFuns, this.aggFunFields, this.sortType);
				}
			}catch (Exception e) {
				e.printStackTrace();
				logger.error("Error When Search ElasticSearch",e);
				resultBean.setMsg("Error When Search ElasticSearch");
				resultBean.setTotal(0L);
				resultBean.setHits(null);
				resultBean.setReturnCode(104);
				return resultBean;
			}
			
			try {
				// The parser is chosen by aggFuns, not groupbys: a group by without functions is
				// read back as plain hits.
				if(aggFuns == null || aggFuns.length==0) {
					
					this.resultBean = responseToJson(response);
				}else {
					this.resultBean = responseToJsonAgg(response);
				}
			}catch(Exception e) {
				e.printStackTrace();
				resultBean.setMsg("Error Parse ElasticSearch Response");
				resultBean.setTotal(0L);
				resultBean.setHits(null);
				resultBean.setReturnCode(105);
				return resultBean;
			}
		} else {
			
			// Only the message, total and hits change here; status and return code keep whatever
			// the caller's ResultBean held.
			resultBean.setMsg("sign无效!");
			resultBean.setTotal(0L);
			resultBean.setHits(null);
			return resultBean;
		}
		
		
		return resultBean;
	}
	
	/**
	 * 检查query 参数
	 * @return
	 */
	private QueryStringQueryBuilder getQueryStringQueryBuilder() {
		
		// An empty query becomes "*", which matches all documents.
		if(this.where == null || "".equals(this.where)) {
			
			this.where = "*";
		}
		String field = null;
		try {
			
			// A query containing '+' or '-' and a ':' is split at the first colon into a default
			// field and the query text: "status:+200 -404" searches field "status" for "+200
			// -404".
			if ((this.where.contains("+") || this.where.contains("-")) && this.where.contains(":")) {
				String begin = this.where.substring(0,
						this.where.indexOf(":"));
				String end = this.where.substring(this.where.indexOf(":") + 1);

				field = begin;
				this.where = end;
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultBean.setTotal(0L);
			resultBean.setHits(null);
			resultBean.setStatus("false");
			resultBean.setReturnCode(101);
			return null;
		}
		QueryStringQueryBuilder qsqb = null;
		// lowercaseExpandedTerms(false) keeps wildcard and prefix terms in the case the caller
		// wrote them.
		qsqb = QueryBuilders.queryString(this.where).lowercaseExpandedTerms(
				false);
		if (field != null) {
			qsqb.field(field);
		}
		return qsqb;
	}
	
	/**
	 * 将es返回的Response转换为JSON
	 * @param response es返回的response
	 * @return
	 */
	private ResultBean responseToJsonAgg(SearchResponse response) {
		
		// The response is expected to hold one top-level terms aggregation named after the first
		// group field, with each further group level nested inside.
		Map<String, Aggregation> map = response.getAggregations().asMap();
		List<String> bucketRecord = new ArrayList<String>();
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		
		// The recursion starts at group level 0 with an empty key path.
		parseAgg(map, this.groupbys, 0, bucketRecord,resultList);
		
		resultBean.setHits(resultList);
		resultBean.setStatus("true");
		// The total is the number of matching documents, not the number of rows produced.
		resultBean.setTotal(response.getHits().getTotalHits());
		resultBean.setReturnCode(100);
		return resultBean;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked", "unused" })
	private static void parseAgg(Map<String, Aggregation> map, String[] groupby,int k,List<String> bucketRecord,List<Map<String, Object>> resultList) {
		
		// At depth k the terms aggregation named groupby[k] is read. bucketRecord holds the keys
		// chosen at the outer levels plus this level's current key.
		String field = groupby[k];
		List<Terms.Bucket> bucketList = ((Terms) map.get(field)).getBuckets();
		for (int i = 0; i < bucketList.size(); i++) {

			Terms.Bucket bucket = bucketList.get(i);
			String key = bucket.getKey();
			bucketRecord.add(key);
			Map<String, Aggregation> tmpMap = bucket.getAggregations().asMap();
			// At the innermost level every sibling bucket is emitted during the first pass, and
			// then the method returns. For groupby [rcode, host] with path ["200", h1], each host
			// bucket gives a row {rcode:"200", host:<key>, plus one entry per aggregation}.
			if(k==groupby.length-1) {
				for(int j=0;j<bucketList.size();j++) {
					
					Terms.Bucket lastBucket = bucketList.get(j);
					Map<String, Object> tmpResultMap = new HashMap<String, Object>();
					for(int x=0;x<bucketRecord.size()-1;x++) {
						tmpResultMap.put(groupby[x], bucketRecord.get(x));
					}
					tmpResultMap.put(groupby[groupby.length-1], lastBucket.getKey());
					List<Aggregation> aggList = lastBucket.getAggregations().asList();
					for(int y=0;y<aggList.size();y++) {
						
						// Dispatches on the aggregation name's prefix (AVG, SUM, COUNT, MIN, MAX)
						// and stores each value as a string under that name.
						String fun = aggList.get(y).getName();
						Object objRes = null;
						if(fun.startsWith("AVG")) {
							
							Avg avg = (Avg) aggList.get(y);
							objRes = avg.getValue();
						}else if(fun.startsWith("SUM")) {
							
							Sum sum = (Sum) aggList.get(y);
							objRes = sum.getValue();
						}else if(fun.startsWith("COUNT")) {
							
							InternalValueCount count = (InternalValueCount) aggList.get(y);
							objRes = count.getValue();
						}else if(fun.startsWith("MIN")) {
							
							Min min = (Min) aggList.get(y);
							objRes = min.getValue();
						}else if(fun.startsWith("MAX")) {
							
							Max max = (Max) aggList.get(y);
							objRes = max.getValue();
						}
						tmpResultMap.put(fun, objRes.toString());
					}
					resultList.add(tmpResultMap);
				}
				bucketRecord.remove(bucketRecord.size() - 1);
				return;
			}else {
				
				// After the child level returns, this level's key is popped so the next sibling
				// starts from the same outer path.
				parseAgg(tmpMap, groupby, k+1, bucketRecord, resultList);
				bucketRecord.remove(bucketRecord.size() - 1);
			}
		}
		
	}
	
	/**
	 * 废弃的聚合函数
	 * @param response
	 * @return
	 */
	@Deprecated
	private ResultBean responseToJsonAgg1(SearchResponse response) {
		
		String responseStr = response.toString();
		System.out.println("response is "+responseStr);
		Map<String, Object> resultMap = EsSqlDataParserHelper.parserWhenGroupBy(aggList, JSON.parseObject(responseStr));
		List list = null;
		if (resultMap.containsKey("data"))
			list = (List) resultMap.get("data");
        
        List<Map<String, Object>> list1 = new ArrayList();
		// Rows are built from the raw hits, not from the parsed groups.
		SearchHits searchHits = response.getHits();
		Iterator<SearchHit> iterator = searchHits.iterator();
		
		int recordId = 0;
		while (iterator.hasNext()) {
			
			SearchHit sh = iterator.next();
			Map<String,Object> map = new HashMap<>();
			Map<String, Object> source = sh.getSource();
			if (fields[0] != null && "*".equals(fields[0])) {
				list1.add(source);
				continue;
			}
			for (int i = 0; i < fields.length; i++) {
				String key = fields[i];
				Object value = source.get(key);
				map.put(key, value);
			}
			list1.add(map);
			recordId++;
		}
		resultBean.setHits(list1);
		resultBean.setStatus("true");
		resultBean.setTotal(recordId);
		resultBean.setReturnCode(100);
		return resultBean;
	}
	
	/**
	 * 将es返回的Response转换为JSON
	 * @param response es返回的response
	 * @return
	 */
	private ResultBean responseToJson(SearchResponse response) {
		
		// A null response only marks the status as false; all other fields are left unchanged.
		if (response == null) {
			
			this.resultBean.setStatus("false");
			return this.resultBean;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SearchHits searchHits = response.getHits();
		Iterator<SearchHit> iterator = searchHits.iterator();

		int recordId = 0;
		while (iterator.hasNext()) {

			SearchHit sh = iterator.next();
			Map<String, Object> map = new HashMap<String, Object>();
			Map<String, Object> source = sh.getSource();
			// Only the first field is tested for "*", and it returns the whole source map.
			// Otherwise each listed field is copied, and fields missing from the document map to
			// null.
			if (this.fields[0] != null && "*" .equals(this.fields[0])) {
				
				list.add(source);
				recordId++;
				continue;
			}
			for (int i = 0; i < this.fields.length; i++) {

				String key = this.fields[i];
				Object value = source.get(key);
				map.put(key, value);
			}
			
			list.add(map);
			recordId++;
		}
		resultBean.setHits(list);
		resultBean.setStatus("true");
		// The total comes from the engine and can exceed the rows returned, because from/size
		// limit the page.
		resultBean.setTotal(searchHits.getTotalHits());
		resultBean.setReturnCode(100);
		return resultBean;
	}
	
	/************以下为校验sign的方法************/
	
	public static void load() throws IOException {
		// Reads resourcekey.properties from the classpath root, resolved as a directory through
		// InstallServlet's class loader.
		String file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath()
				+ "/resourcekey.properties";

		FileReader reader = null;

		// The map is cleared before loading so that keys removed from the file disappear. Until
		// the load finishes, checkSign finds no keys.
		resourcekeyMap.clear();
		try {
			reader = new FileReader(file);
			resourcekeyMap.load(reader);
		} catch (IOException e) {
			e.printStackTrace();
			// The reader is closed in the finally block before the replacement IOException leaves
			// the method.
			throw new IOException("token.properties配置初始化失败!");
		} finally {
			if (reader != null)
				reader.close();
		}
	}
	
	/**
	 * Builds a sample request the way a caller would: comma-split lists, lowercased aggregation
	 * strings, then proxy(), with the result printed.
	 */
	public static void main(String[] args) throws Exception {

		String index = "es_index_autotest220151104";
		String type = "shopping";
		String from = "0";
        String to = "10";
        String where = "*";
        String returnField = "ip";
        String[] returnFields = returnField.split(",");
        String groupby = "rcode";
        String startTime = "20150110_000000";
        String endTime = "20151111_000000";
        String aggfun = "avg(size)";
        String[] groupbys = null;
        if (groupby != null && !groupby.equals("")) {
            groupbys = groupby.split(",");
        }
        String[] aggfuns=null;
        if(aggfun!=null&&!aggfun.equals("")){
        	// The strings are lowercased because aggRegex only recognises lowercase function
        	// names.
        	aggfun=aggfun.toLowerCase();
        	aggfuns=aggfun.split(",");
        }   
        ResultBean result = new ResultBean();
        EsSearchProxyService service = new EsSearchProxyService("sign",index,type,from,to,where,returnFields,groupbys,startTime,endTime,aggfuns,result,"desc");
        service.proxy();
		Map<String, List<String>> input = new HashMap<String, List<String>>();
		service.isContain(input, "");
		System.out.println(result.getMsg());
		System.out.println(result.getReturnCode());
		System.out.println(result.getStatus());
		System.out.println(result.getTotal());
		System.out.println(result.getHits());
	}
	
	public boolean checkSign(String sign) throws IOException, Exception {
		logger.info("checkSign.sign="+sign);
		boolean boo = false;
		// The decrypted text must have the form "timestamp;resourcekey;apikey".
		String signStr = DesUtil.decrypt(sign, apikey);
		String[] signArr = signStr.split(";");
		if ((signArr.length != 3)
				|| (StringUtils.isBlank(signArr[0]))
				|| (StringUtils.isBlank(signArr[1]))
				|| (StringUtils.isBlank(signArr[2]))) {
			logger.error("param is null");
			return boo;
		}
		// The embedded key must equal apikey exactly.
		if (!signArr[2].equals(apikey)) {

			logger.error("apikey valid");
			return boo;
		}
		// The age is truncated to whole seconds: 60 999 ms gives 60 and passes, while 61 000 ms
		// gives 61 and fails.
		long diff = (System.currentTimeMillis() - Long.valueOf(signArr[0]).longValue()) / 1000L;
		if (diff > 60) {

			logger.error("sign.timeout!diff = " + diff);
			return boo;
		}
		// The resource key must exist in the properties loaded by load().
		if (!resourcekeyMap.containsKey(signArr[1])) {

			logger.error("resourcekeyMap not found key:" + signArr[1]);
			return boo;
		}

		// Set only after every check has passed; getIndexTypeByResourceKey depends on it.
		this.resourcekey = signArr[1];
		return true;
	}
}
