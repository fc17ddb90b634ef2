/*
 * Runs one shared Elasticsearch client node for the application and offers indexing, update,
 * delete and search calls on top of it. getInstance connects the first time it is called, reading
 * the cluster name, the default index and type, and the discovery settings from SystemProperties
 * into static fields. The write methods, deleteById, deleteByQuery and searchWithAgg use that
 * default index and type. The two time-bounded searches and getAllFields take their indices and
 * types as arguments. The query, filter and facet helpers only build objects for callers to pass
 * into searches, and println turns a SearchResponse into a SearchResult. Every instance method
 * goes through the static client, so getInstance or init must run first, or they fail with a
 * NullPointerException.
 */
package com.belratix.realTime.services.elasticsearch;

import com.belratix.realTime.services.db.EsIndexServices;
import com.belratix.realTime.services.elasticsearch.bean.SearchResult;
import com.belratix.realTime.services.util.SystemProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.deletebyquery.DeleteByQueryResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.elasticsearch.search.facet.FacetBuilder;
import org.elasticsearch.search.facet.FacetBuilders;
import org.elasticsearch.search.facet.terms.TermsFacet;
import org.elasticsearch.search.sort.SortOrder;

public class EsApi {
	private static Log logger = LogFactory.getLog(EsApi.class);
	private static String index;
	private static String type;
	/**
	 * Shared by every caller; it stays null until init0 runs, and getInstance uses that null to
	 * decide whether to connect.
	 */
	private static Client client;
	/**
	 * Created when the class loads, before any connection exists, so holding the instance does not
	 * mean the client is ready.
	 */
	static EsApi instance = new EsApi();
	/**
	 * init0 declares a local variable with this name, so the cluster name it uses comes from
	 * SystemProperties and not from this field.
	 */
	private static String es_clusterName = null;
	private volatile boolean servicesStatus = false;
	
	public static synchronized EsApi getInstance() {
		// Synchronization here makes concurrent first callers build only one client node.
		if (client == null){
			init();
		}
		return instance;
	}

	/**
	 * 如果没有，会导致client为空，其他Services也会空指针
	 */
	public static void init(){
		// Unlike getInstance, a direct call always builds a new client node and replaces the
		// shared client, even when one already exists.
		init0();
	}
	
	public boolean isServicesStatus() {
		return true;
	}
	
	public String getIndex() {
		return index;
	}

	public String getType() {
		return type;
	}

	/**
	 * 根据useGroupDiscovery配置（格式：是否组播/ip列表）以客户端节点方式加入es集群
	 */
	private static void init0(){
		logger.info("start es services.....");
		Map<String, String> settingMap = new HashMap<String, String>();
		String es_clusterName = SystemProperties.getInstance().get("es_clusterName");
		// the single-document methods write to the app's index and type, as ChartServlet names them
		index = SystemProperties.getInstance().get("es_index");
		type = SystemProperties.getInstance().get("es_type");
		String useGroupDiscovery = SystemProperties.getInstance().get("useGroupDiscovery");

		logger.info("es_clusterName="+es_clusterName);
		
		logger.info("useGroupDiscovery="+useGroupDiscovery);

		// Example: "true" splits to ["true"] and joins by cluster name; "false/hostA,hostB" splits
		// to ["false","hostA,hostB"] and joins through those hosts. A value of "false" with no
		// slash throws ArrayIndexOutOfBoundsException at the ipList step.
		String[] useGroupDiscoveryArr = useGroupDiscovery.split("/");
		
		// parseBoolean treats anything other than "true" (in any letter case) as false, so a
		// misspelled flag falls through to the host-list branch.
		if(Boolean.parseBoolean(useGroupDiscoveryArr[0])){
			logger.info("join to es cluster by name");
			// settingMap is empty, so this node gets only the cluster name and client mode from
			// NodeBuilder and leaves discovery at the library defaults.
			Settings settings = ImmutableSettings.settingsBuilder().put(settingMap).build();
			Node node = NodeBuilder.nodeBuilder().clusterName(es_clusterName)
					.settings(settings)
					.client(true)
					.node();
			client = node.client();
			logger.error("client="+client);
			if(client==null){
				throw new NullPointerException("client is null");
				
			}
		}else{
			logger.info("join to es cluster by ipList");
			// Example: "hostA,hostB" gives two entries. The same segment is also passed whole as
			// the unicast host setting below.
			String[] ipList = useGroupDiscoveryArr[1].split(",");
			if(ipList.length==0){
				throw new NullPointerException("ipList is null ");
				
			}
			// Multicast is set from the first segment, which is always false-like in this branch.
			// The node is marked client-only so it joins the cluster without holding data.
			Settings settings = ImmutableSettings.settingsBuilder()
					.put("discovery.zen.ping.multicast.enabled", useGroupDiscoveryArr[0])
					.put("discovery.zen.ping.unicast.hosts", useGroupDiscoveryArr[1])
					.put("cluster.name", es_clusterName) 
					.put("node.client", true)
					.put("client.transport.sniff", true)
					.build();    
			Node node = NodeBuilder.nodeBuilder().clusterName(es_clusterName)
					.settings(settings)
					.client(true)
					.node();
			client = node.client();
			logger.error("client="+client);
			if(client==null){
				throw new NullPointerException("client is null");
				
			}
		}
		
	}
	
	public Map<String,List<String>> getAllIndexOfCluster(){
		
		Map<String,List<String>> indexTypeMap= new HashMap<String, List<String>>();
		// Reads the whole cluster state in one blocking call. Its metadata lists concrete index
		// names, excluding aliases.
		ClusterStateResponse response = client.admin().cluster().prepareState().execute().actionGet();
		String[] indexs = response.getState().getMetaData().getConcreteAllIndices();
		if(indexs!=null && indexs.length!=0){
			for(int i=0;i<indexs.length;i++){
				String index = indexs[i];
				// Each index is paired with the list EsIndexServices returns for it. The map holds
				// whatever list object that call returns.
				List<String> typeList = EsIndexServices.getTableByIndex(index);
				
				// When a name comes up again, its lists are appended rather than replaced. A
				// cluster with no indices yields an empty map, never null.
				if(indexTypeMap.containsKey(index)){
					List<String> tmpList = indexTypeMap.get(index);
					tmpList.addAll(typeList);
					indexTypeMap.put(index, tmpList);
				}else{
					indexTypeMap.put(index, typeList);
				}
			}
			return indexTypeMap;
		}else{
			return indexTypeMap;
		}
	}

	public IndexResponse createIndex(XContentBuilder docs ) {
		// Without an id, Elasticsearch generates one. The refresh makes the document searchable as
		// soon as this returns.
		IndexRequestBuilder request = client.prepareIndex(index, type).setRefresh(true);
		return (IndexResponse) request.setSource(docs).execute().actionGet();
	}
	
	/**
	 * 导入一个doc
	 * @param doc
	 * @return
	 * @throws ElasticsearchException
	 */
	public boolean createIndexAll(XContentBuilder doc) throws ElasticsearchException {
		if(doc==null){
			logger.error("doc is null!");
			return false;
		}
		long start = System.currentTimeMillis();
		// No refresh is requested here, so the new document may not show in searches until the
		// index next refreshes.
		IndexRequestBuilder request = client.prepareIndex(index, type);
		// A failure surfaces as an exception from actionGet, so the true returned below only
		// follows a completed request.
		IndexResponse rr = (IndexResponse) request.setSource(doc).execute().actionGet();
		logger.info("线程："+Thread.currentThread()+",createIndexAll time:"+(System.currentTimeMillis()-start));
		logger.info("IndexResponse="+rr.getVersion()+","+rr.getId()+","+rr.getIndex()+","+rr.getType());
		return true;
	}
	
	/**
	 * 导入docs.size个doc
	 * @param docs
	 * @return
	 * @throws ElasticsearchException
	 */
	public boolean createIndexAll(List<XContentBuilder> docs) throws ElasticsearchException {
		// Sends one blocking request per document, each with its own refresh, so n documents cost
		// n round trips. A null list throws NullPointerException.
		for (int i=0;i<docs.size();i++) {
			IndexRequestBuilder request = client.prepareIndex(index, type).setRefresh(true);
			IndexResponse rr = (IndexResponse) request.setSource(docs.get(i)).execute().actionGet();
			logger.info("IndexResponse="+rr.getVersion()+","+rr.getId()+","+rr.getIndex()+","+rr.getType());
		}
		return true;
	}
	
	/**
	 * 更新mapping
	 */
	@Deprecated
	public void putMapping(XContentBuilder mapping) {
		// Applies the mapping to the default type of the default index, which must already exist.
		PutMappingRequest mappingRequest = Requests.putMappingRequest(index).type(type)
				.source(mapping);
		PutMappingResponse response = client.admin().indices().putMapping(mappingRequest).actionGet();
		logger.debug("response="+response);
		
		/*查询结构信息*/
		GetMappingsRequest getmapping = new GetMappingsRequest();
		client.admin().indices().getMappings(getmapping);
		return ;
	}
	
	/**
	 * 批量导入docs，mapping不为空时先创建索引并设置mapping
	 * @param mapping
	 * @param docs
	 * @return
	 */
	public boolean createIndexAll2(XContentBuilder mapping, List<XContentBuilder> docs) {
		// An empty or null list only logs here; the method still goes on to the mapping step and
		// returns true.
		if(docs==null || docs.size()==0){
			logger.info("docs=0");
		}
		if (mapping!=null) {
			// Creates the default index with this mapping. Elasticsearch rejects the call with an
			// exception if the index already exists, so pass null mapping when adding to an
			// existing index.
			CreateIndexResponse  indexresponse = client.admin().indices()
					.prepareCreate(index)
					.addMapping(type, mapping)
					.execute().actionGet();
			
			System.out.println("indexresponse.isAcknowledged()="+indexresponse.isAcknowledged());
		}
		logger.info("docs.size="+(docs==null ? 0 : docs.size()));
		if(docs!=null && docs.size()>0) {
			long start = System.currentTimeMillis();
			// All documents go in one bulk request, so the cluster receives them in a single round
			// trip.
			BulkRequestBuilder requestBuilder  = client.prepareBulk();
			for (int i=0;i<docs.size();i++) {
				requestBuilder.add(client.prepareIndex(index, type).setSource(docs.get(i)));
			}
			// start is taken before the request is built, so the indexing time logged below covers
			// building as well as sending.
			logger.info("线程："+Thread.currentThread()+"requestBuilder.time="+(System.currentTimeMillis()-start));

			BulkResponse response = requestBuilder.execute().actionGet();
			// A bulk request can partly succeed, so false means at least one document failed. The
			// documents that succeeded stay indexed.
			if (response.hasFailures()) {
				logger.error("批量创建索引失败！"+response.buildFailureMessage());
				return false;
			}else {
				logger.info("线程："+Thread.currentThread()+"indexing.time="+(System.currentTimeMillis()-start)+",response.hasFailures()="+response.hasFailures());
				return true;
			}
			
		}

		return true;
		
	}

	/**
	 * 
	 * 删除索引
	 *
	 * @param id
	 */
	public void deleteById(String id) {
		DeleteRequestBuilder dr = client.prepareDelete(index, type, id);
		
		// Blocks until the cluster answers. Deleting an id that is not there does not throw; the
		// response is not checked.
		dr.execute().actionGet();
	}

	/**
	 * 根据查询结果删除索引
	 *
	 * @param query
	 */
	public DeleteByQueryResponse deleteByQuery(QueryBuilder query) {
		// Limited to the default type inside the default index; matching documents in other types
		// are left alone.
		DeleteByQueryResponse response = client.prepareDeleteByQuery(index).setTypes(type).setQuery(query).execute().actionGet();
		logger.error("response="+response);
		return response;
	}

	/**
	 * 将查询结果批量写回当前索引
	 *
	 * @param response
	 */
	public void deleteAll(SearchResponse response) {
		BulkRequestBuilder bulkRequest = client.prepareBulk();

		SearchHits hits = response.getHits();
		// Only the hits carried in this response are written, so a page of a larger result covers
		// only that page.
		for (SearchHit hit : hits) {
			// Each hit goes into the default index and type under its own id with its original
			// source, overwriting any document already there with that id.
			IndexRequestBuilder request = client.prepareIndex(index, type).setRefresh(true).setId(hit.getId()).setSource(hit.getSourceAsString()); // 实例化一个索引请求
			bulkRequest.add(request);
		}
		
		BulkResponse bulkResponse = bulkRequest.execute().actionGet();
		logger.info(bulkResponse.hasFailures());
		if (bulkResponse.hasFailures()) {
			logger.error("批量删除索引错误！");
		}
	}

	/**
	 * 更新索引
	 * 
	 * @param id
	 * @param source
	 *
	 * 
	 * e.g.
	 * source := XContentFactory.jsonBuilder()
					.startObject()
					.field("name", "updated")
					.endObject();
	 *
	 */
	public void updateById(String id,Object source) {
		// setDoc merges the given fields into the stored source of that id. Fields it does not
		// name keep their values.
		UpdateRequestBuilder updateRequest = client.prepareUpdate(index, type,
				id);

		updateRequest.setDoc(source);

		UpdateResponse response = updateRequest.execute().actionGet();
	}
	
	public void updateById(String id, String field,Object value) {
		UpdateRequestBuilder updateRequest = client.prepareUpdate(index, type,
				id);

		// Example: field "name" with value "updated" changes only that field of the document.
		updateRequest.setDoc(field,value);

		updateRequest.execute().actionGet();
	}
	
	/**
	 * match Query
	 * e.g
	 * QueryBuilder
	* @see QueryBuilders.matchQuery(String,Object)
	* @see QueryBuilders.matchPhraseQuery(String,Object)
	* @see QueryBuilders.matchPhrasePrefixQuery(String,Object）
	* @see QueryBuilders.fuzzyQuery(String,Object)
	 */
	public QueryBuilder matchQuery(String name,Object text){
		return  QueryBuilders.matchQuery(name, text);
	}
	public QueryBuilder matchPhraseQuery(String name,Object text){
		
		QueryBuilders.simpleQueryString("queryString");
		QueryBuilders.queryString("queryString");
		return QueryBuilders.matchPhraseQuery(name,text);
	}
	
	public QueryBuilder matchPhrasePrefixQuery(String name,Object text,int maxExpansions){
		// maxExpansions caps how many terms the last word of the phrase may expand to as a prefix.
		return QueryBuilders.matchPhrasePrefixQuery(name, text)
			.maxExpansions(maxExpansions);
	}
	
	/**
	 * Fuzzy Query
	 * 模糊搜索
	 */
	public QueryBuilder fuzzyQuery(String name,Object value){
		return  QueryBuilders.fuzzyQuery(name, value);
	}
	
	public QueryBuilder fuzzyLikeThisQuery(String fields,String likeText,int maxQueryTerms){
		// fields is a single field name here, and maxQueryTerms caps the terms taken from
		// likeText.
		return  QueryBuilders.fuzzyLikeThisQuery(fields)
				.likeText(likeText)
				.maxQueryTerms(maxQueryTerms);
	}
	
	/**
	 * Term Query
	 * 词搜索
	 */
	public QueryBuilder termQuery(String name,Object text){
		return  QueryBuilders.termQuery(name, text);
	}
	
	/**
	 * range query
	 * 范围查询
	 */
	public QueryBuilder rangeQuery(String name,double from,double to){
		// Both ends are exclusive: from 1 to 5 matches 3 and 4.9, but not 1 or 5.
		return  QueryBuilders.rangeQuery(name)
				.gt(from) //大于
				.lt(to); //小于
	}
	
	public QueryBuilder multiMatchQuery(Object text, String... fieldNames){
		return  QueryBuilders.multiMatchQuery(text, fieldNames);
	}
	
	/*
	 * boostingQuery
	 */
	public QueryBuilder boostingQuery(String name ,Object value  , QueryBuilder positiveQuery, QueryBuilder negativeQuery, float boost ) {
		
		// The same boost value is used both as the factor for negative matches and as the weight
		// of the whole query.
		return  QueryBuilders.boostingQuery()
				.positive(positiveQuery)
				.negative(negativeQuery)
				.negativeBoost(boost)
				.boost(boost);
	}
	
	/**
	 * range Filter
	 * 
	 *  FilterBuilder
	 * 
	@see FilterBuilders.orFilter
	@see FilterBuilders.andFilter
	@see FilterBuilders.notFilter
	@see FilterBuilders.missingFilter
	@see FilterBuilders.existsFilter(String)
	*/
	public FilterBuilder filterBuilder(String name,int from,int to ,boolean includeLower,boolean includeUpper){
		// Example: from 1, to 5, includeLower true, includeUpper false keeps values from 1 up to
		// but not including 5.
		return  FilterBuilders.rangeFilter(name)
				.from(from)
				.to(to)
				.includeLower(includeLower)
				.includeUpper(includeUpper);
	}

	/**
	 * filteredQuery
	 */
	public QueryBuilder filteredQuery(QueryBuilder queryBuilder,FilterBuilder filterBuilder){

		return  QueryBuilders.filteredQuery(queryBuilder,filterBuilder);
	}
	
	
	/**
	 * 聚合
	 @see FacetBuilders.dateHistogramFacet
	 @see FacetBuilders.statisticalScriptFacet(java.lang.String, java.lang.String, java.lang.String)
	 @see FacetBuilders.boxplotFacet(java.lang.String)
	 @see FacetBuilders.filterFacet(java.lang.String)
	 @see FacetBuilders.geoDistanceFacet(java.lang.String)
	 */
	
	public FacetBuilder facet(String facetName,String fields, int size,FilterBuilder filter){
		
		// Counts the top size terms of one field; the facet filter limits which documents are
		// counted, not which hits come back.
		return FacetBuilders.termsFacet(facetName)
			    .fields(fields)
			    .size(size)
			    .facetFilter(filter);
		}
	
	
	public SearchResponse searchWithoutGroupBy(List<String> index, List<String> type, QueryBuilder query, int from, int size,long startTime,long endTime,String sortType){
		
		// Lists become arrays because prepareSearch and setTypes take varargs. Null lists throw
		// NullPointerException.
		String[] indexs = new String[index.size()];
		String[] types = new String[type.size()];
		
		index.toArray(indexs);
		type.toArray(types);
		
		SortOrder sortOrder;
		// Only the exact lowercase "desc" sorts descending; any other value sorts ascending, and a
		// null sortType throws.
		if(sortType.equals("desc")){
			sortOrder = SortOrder.DESC;
		}else{
			sortOrder = SortOrder.ASC;
		}
		
		// A half-open window on @timestamp: start 1000 and end 2000 match 1000 through 1999.
		QueryBuilder timeRange = QueryBuilders.rangeQuery("@timestamp")
				.from(startTime).to(endTime).includeLower(true).includeUpper(false);

		
		QueryBuilder queryBuilder  = null;
		BoolQueryBuilder builder;
		// Both bounds being zero is the signal for no time filter; any other pair, even one zero,
		// applies the window.
		if(startTime==0 && endTime==0) {
			builder = QueryBuilders.boolQuery().must(query);
		}else{
			 builder = QueryBuilders.boolQuery().must(query).must(timeRange);
		}
		// Explain makes each hit carry its scoring breakdown, and results are ordered by
		// @timestamp rather than by score.
		SearchRequestBuilder searchRequestBuilder = client.prepareSearch(indexs).setTypes(types).setQuery(builder)
				.setFrom(from)
				.setSize(size)
				.setExplain(true)
				.addSort("@timestamp",sortOrder);

		System.out.println("The Request is "+searchRequestBuilder.toString());

		return searchRequestBuilder.execute().actionGet();
	}
	
	List<String> aggsReturnField = new ArrayList<String>();
	public SearchResponse searchWithGroupBy(List<String> index, List<String> type, QueryBuilder query, int from, int size,long startTime,long endTime,String[] groupby,String[] aggFuns,String[] aggFunFields,String sortType){
		
		String[] indexs = new String[index.size()];
		String[] types = new String[type.size()];
		
		index.toArray(indexs);
		type.toArray(types);
		
		SortOrder sortOrder;
		if(sortType.equals("desc")){
			sortOrder = SortOrder.DESC;
		}else{
			sortOrder = SortOrder.ASC;
		}
		
		QueryBuilder timeRange = QueryBuilders.rangeQuery("@timestamp")
				.from(startTime).to(endTime).includeLower(true).includeUpper(false);

		
		QueryBuilder queryBuilder  = null;
		BoolQueryBuilder builder;
		if(startTime==0 && endTime==0) {
			builder = QueryBuilders.boolQuery().must(query);
		}else{
			 builder = QueryBuilders.boolQuery().must(query).must(timeRange);
		}
		// Same request as searchWithoutGroupBy; the aggregations below are added on top of it.
		SearchRequestBuilder searchRequestBuilder = client.prepareSearch(indexs).setTypes(types).setQuery(builder)
				.setFrom(from)
				.setSize(size)
				.setExplain(true)
				.addSort("@timestamp",sortOrder);

		/**
		 * group by：按groupby顺序逐层嵌套terms聚合
		 */
		TermsBuilder rootAgg = null;
		TermsBuilder agg1 = null;
		TermsBuilder subRoot =  null;
		// Example: groupby ["a","b","c"] builds terms a, with terms b nested in it, with terms c
		// nested in that. rootAgg ends at a and subRoot at c.
		if(groupby!=null && groupby.length!=0){
			for(int i=0;i<groupby.length;i++){
				if(i==0){
					agg1 = AggregationBuilders.terms(groupby[i]).field(groupby[i]);
					rootAgg = agg1;
					subRoot = rootAgg;
				}else{
					subRoot = AggregationBuilders.terms(groupby[i]).field(groupby[i]);
					// agg1 always holds the deepest level so far, so each new level nests one step
					// down instead of becoming a sibling.
					agg1.subAggregation(subRoot);
					agg1 = subRoot;
				}
			}
		}
		if(rootAgg!=null){
			searchRequestBuilder = searchRequestBuilder.addAggregation(rootAgg);
		}

		// Metrics attach only to the innermost level, so with no groupby they are skipped.
		// aggFunFields must be at least as long as aggFuns, since both are read at the same index.
		if(!ArrayUtils.isEmpty(aggFuns) && subRoot!=null) {
			for (int i = 0; i < aggFuns.length; i++) {
				if (aggFuns[i].equalsIgnoreCase("sum")) {
					// The metric is named from the function and field: sum on bytes becomes
					// "SUM(bytes)", which is how callers find it in the response.
					subRoot.subAggregation(AggregationBuilders.sum(aggFuns[i].toUpperCase()+"("+aggFunFields[i]+")").field(aggFunFields[i]));
				} else if (aggFuns[i].equalsIgnoreCase("avg")) {
					subRoot.subAggregation(AggregationBuilders.avg(aggFuns[i].toUpperCase()+"("+aggFunFields[i]+")").field(aggFunFields[i]));
				} else if (aggFuns[i].equalsIgnoreCase("max")) {
					subRoot.subAggregation(AggregationBuilders.max(aggFuns[i].toUpperCase()+"("+aggFunFields[i]+")").field(aggFunFields[i]));
				} else if (aggFuns[i].equalsIgnoreCase("min")) {
					subRoot.subAggregation(AggregationBuilders.min(aggFuns[i].toUpperCase()+"("+aggFunFields[i]+")").field(aggFunFields[i]));
				} else if (aggFuns[i].equalsIgnoreCase("count")) {
					// Count takes no field from aggFunFields; it counts values of _index under the
					// fixed name "COUNT(*)". Names other than the five listed are ignored.
					subRoot.subAggregation(AggregationBuilders.count("COUNT(*)").field("_index"));
				}
			}
		}
		logger.info("searchRequestBuilder="+searchRequestBuilder.toString());
		return searchRequestBuilder.execute().actionGet();
	}
	
	
	public List<String> getAggReturnField(){
		// Returns the list this instance holds, not a copy, so callers see and change the same
		// object.
		return this.aggsReturnField;
	}

	public SearchResponse searchWithAgg(QueryBuilder query, int from, int size) {

		// Uses the default index and type from init0, unlike the list-based searches.
		SearchRequestBuilder ss = client.prepareSearch(index)
				.setTypes(type)
				.setQuery(query)
				.addAggregation(AggregationBuilders.terms(""))
				.setFrom(from)
				.setSize(size)
				.setExplain(true);

		return ss.execute().actionGet();

	}

	/**
	* 获取导入到es索引的所有table字段
	 *
	 * @return
	 */
	public Set<String> getAllFields(String index, String type) {
		// With SCAN, the first response holds no hits, only a scroll id, and the size applies per
		// shard.
		SearchResponse searchResponse = client.prepareSearch(index)
				.setTypes(type)
				.setSearchType(SearchType.SCAN)
				.setSize(10000)
				.setScroll(TimeValue.timeValueMinutes(2))
				.execute().actionGet();
		// This second call fetches the first real batch; the scroll is cleared right after, so no
		// further pages are read.
		searchResponse = client.prepareSearchScroll(searchResponse.getScrollId())
				.setScroll(TimeValue.timeValueMinutes(2))
				.execute().actionGet();
		client.prepareClearScroll().addScrollId(searchResponse.getScrollId()).execute().actionGet();
		SearchHits searchHits = searchResponse.getHits();
		Iterator<SearchHit> iterator = searchHits.iterator();
		Map<String, Object> source = null;
		// Field names come only from the first hit's source, so fields that appear only in other
		// documents are left out.
		if(iterator.hasNext()){
			SearchHit sh = iterator.next();
			source = sh.getSource();
		}
		if(source==null){
			// Callers get null, not an empty set, when the index and type hold no documents.
			return null;
		}
		return source.keySet();
	}

	public SearchResult println(SearchResponse response) {
		SearchHits hits = response.getHits();
		SearchResult sr = new SearchResult();
		logger.info("hits.totalHits="+hits.totalHits());
		sr.setTotal(hits.totalHits());
		// Gathers the union of source keys over all hits. For a key found in several hits, the
		// value from the last of those hits wins.
		Map<String,Object> fileds = new HashMap<>();
		for (SearchHit hit : hits) {
			logger.info(hit.getSourceAsString()+",hit.getFields()="+hit.getSource());
			fileds.putAll(hit.getSource());
			sr.getData().add(hit.getSource());
		}
		if(response.getFacets()!=null) {
			logger.info("response.getFacets()="+response.getFacets());
			logger.info("response.getFacets().facetsAsMap()="+response.getFacets().facetsAsMap().keySet());
			logger.info("facetsAsMap="+response.getFacets().facetsAsMap().size());
			List<String> list = new LinkedList<String>();
			list.addAll(response.getFacets().facetsAsMap().keySet());
			// Only the first key of the facet map is read. An empty facet map throws
			// IndexOutOfBoundsException, and a facet that is not a terms facet fails at the cast.
			String file_groupBy = list.get(0);
			TermsFacet f = (TermsFacet)  response.getFacets().facetsAsMap().get(file_groupBy);
			logger.info(f.getTotalCount());
			logger.info(f.getOtherCount());
			logger.info(f.getMissingCount());
			logger.info("===========");
			for (TermsFacet.Entry entry : f) {
			    logger.info("term:"+entry.getTerm()); // Term
			    logger.info("count:"+entry.getCount()); // Doc count
			    logger.info("----");
				// Groups map each term's string form to its document count. A repeated term string
				// would overwrite the earlier count.
				sr.getGroups().put(entry.getTerm().string(), entry.getCount());
			}
			sr.setTotalCount(f.getTotalCount());
			sr.setOtherCount(f.getOtherCount());
			sr.setMissingCount(f.getMissingCount());
		}
		sr.setFileds(fileds);
		return sr;
	}
	
	
	public static void main(String[] args) throws Exception {
		// Setting this field does not affect the connection, because init0 reads the cluster name
		// from SystemProperties.
		es_clusterName = "elasticsearch_darwin_test";
		// The first call connects through init0 using the configured discovery settings.
		EsApi es = EsApi.getInstance();
		// Ends the JVM as soon as the client has joined, which also stops the client node.
		System.exit(0);

		String f = "time";
		String s = "2015-08-01 11:20:20";
		String e = "2015-08-31 12:30:30";
		// query_string range syntax: field:[a TO b] matches values from a to b with both ends
		// included.
		QueryStringQueryBuilder qs = QueryBuilders.
				queryString(f + ":["+ s + " TO " + e +"]");
		System.out.println(qs.toString());

		
		List<String> index = new ArrayList<String>();
		List<String> type = new ArrayList<String>();
		index.add("es_index_autotest4");
		type.add("shenji");
		int from=0;
		int to=10;


		String startTime = "1970000_000000";//yyyyMMdd_HHmmss
		String endTime = "1970101_000000";
		
		SimpleDateFormat periodSdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		// The pattern turns the text bounds into epoch milliseconds, the unit searchWithoutGroupBy
		// compares against @timestamp.
		long start = periodSdf.parse(startTime).getTime();
		long end = periodSdf.parse(endTime).getTime();
		
		SearchResponse response =es.searchWithoutGroupBy(index, type, qs, from, to,start,end,"desc");
		
		SearchHits searchHits = response.getHits();
		Iterator<SearchHit> iterator = searchHits.iterator();
		int resultCount = 0;
		// Prints every key and value of each hit's source and counts the hits on the returned
		// page.
		while(iterator.hasNext()){
			resultCount ++;
			SearchHit sh = iterator.next();
			Map<String, Object> source = sh.getSource();
			
			Set<String> keySet = source.keySet();
			Iterator<String> iter = keySet.iterator();
			while(iter.hasNext()){
				String key = iter.next();
				System.out.println(key+"==>"+source.get(key));
			}
			
		}
		System.out.println("Result Count is "+resultCount);
	}
}
