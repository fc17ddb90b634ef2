/*
 * Test/CI helper, not project code: the bus stand-in's `sql` and `getFieldsString` (see Hosts.Bus).
 * A search statement is parsed with Druid's SQL parser (MySQL dialect) and run on the Elasticsearch node
 * through its Java client: FROM `index/type` (or `index`); WHERE (=, !=, <>, <, <=, >, >=, AND, OR, NOT, IN,
 * LIKE) as the query's filter; each GROUP BY field a nested `terms` aggregation; COUNT(*), COUNT(f), SUM, AVG,
 * MIN, MAX of the select list as metric aggregations named as the statement writes them (`COUNT(*)`,
 * `SUM(bytes)`, or the alias) in the innermost group; LIMIT as the number of hits (10 by default).
 */
package stubs.hosts;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLNotExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class EsSql {

	/** Runs the statement; the reply gets ES's hits (total, rows) and its aggregations, if any. */
	static void answer(Client client, String sql, JSONObject r) {
		long start = System.currentTimeMillis();
		SQLSelectQueryBlock q = parse(sql);
		String[] from = SQLUtils.normalize(((SQLExprTableSource) q.getFrom()).getTableName()).split("/");
		SearchRequestBuilder search = client.prepareSearch(from[0]).setSize(10);
		if (from.length > 1) {
			search.setTypes(from[1]);
		}
		if (q.getWhere() != null) {
			search.setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filter(q.getWhere())));
		}
		if (q.getLimit() != null) {
			search.setSize(((SQLIntegerExpr) q.getLimit().getRowCount()).getNumber().intValue());
		}
		TermsBuilder group = null;
		for (int i = 0; q.getGroupBy() != null && i < q.getGroupBy().getItems().size(); i++) {
			String field = name(q.getGroupBy().getItems().get(i));
			TermsBuilder terms = AggregationBuilders.terms(field).field(field).size(0);
			if (group == null) {
				search.addAggregation(terms);
			} else {
				group.subAggregation(terms);
			}
			group = terms;
		}
		List<String> source = new ArrayList<String>();
		for (SQLSelectItem item : q.getSelectList()) {
			if (item.getExpr() instanceof SQLAggregateExpr) {
				AbstractAggregationBuilder metric = metric(column(item), (SQLAggregateExpr) item.getExpr());
				if (group == null) {
					search.addAggregation(metric);
				} else {
					group.subAggregation(metric);
				}
			} else if (!(item.getExpr() instanceof SQLAllColumnExpr)) {
				source.add(name(item.getExpr()));
			}
		}
		if (!source.isEmpty()) {
			search.setFetchSource(source.toArray(new String[0]), null);
		}
		JSONObject response = JSON.parseObject(search.get().toString());
		JSONObject hits = response.getJSONObject("hits");
		r.put("scroll_id", null);
		r.put("total", hits.getLongValue("total"));
		r.put("rows", hits.getJSONArray("hits"));
		if (response.containsKey("aggregations")) {
			r.put("aggregations", response.getJSONObject("aggregations"));
		}
		r.put("total_time", System.currentTimeMillis() - start);
		r.put("last_time", System.currentTimeMillis());
	}

	/** The names of the statement's select list, comma separated. */
	static String fields(String sql) {
		List<String> names = new ArrayList<String>();
		for (SQLSelectItem item : parse(sql).getSelectList()) {
			names.add(column(item));
		}
		return String.join(",", names);
	}

	static SQLSelectQueryBlock parse(String sql) {
		// the app's request filter HTML-escapes the statement (bytes &gt; 100); `index/type` is no SQL name: the
		// target of FROM is quoted before parsing
		String quoted = StringEscapeUtils.unescapeHtml(sql).replaceFirst("(?i)\\bfrom\\s+([^\\s`,;()]+)", "from `$1`");
		return ((SQLSelectStatement) SQLUtils.parseSingleStatement(quoted, DbType.mysql)).getSelect().getQueryBlock();
	}

	/** An item's alias, else its field, else its aggregate as FUNC(argument). */
	static String column(SQLSelectItem item) {
		if (item.getAlias() != null) {
			return SQLUtils.normalize(item.getAlias());
		}
		if (!(item.getExpr() instanceof SQLAggregateExpr)) {
			return item.getExpr() instanceof SQLAllColumnExpr ? "*" : name(item.getExpr());
		}
		SQLAggregateExpr a = (SQLAggregateExpr) item.getExpr();
		SQLExpr arg = a.getArguments().get(0);
		return a.getMethodName().toUpperCase() + "(" + (arg instanceof SQLAllColumnExpr ? "*" : name(arg)) + ")";
	}

	static AbstractAggregationBuilder metric(String name, SQLAggregateExpr a) {
		SQLExpr arg = a.getArguments().get(0);
		// an aggregate of DISTINCT values is not asked: it names no function below
		String fn = a.getOption() == null ? a.getMethodName().toUpperCase() : a.toString();
		if ("COUNT".equals(fn)) {
			// COUNT(*) counts the documents by their _uid, which every document has
			return AggregationBuilders.count(name).field(arg instanceof SQLAllColumnExpr ? "_uid" : name(arg));
		} else if ("SUM".equals(fn)) {
			return AggregationBuilders.sum(name).field(name(arg));
		} else if ("AVG".equals(fn)) {
			return AggregationBuilders.avg(name).field(name(arg));
		} else if ("MIN".equals(fn)) {
			return AggregationBuilders.min(name).field(name(arg));
		} else if ("MAX".equals(fn)) {
			return AggregationBuilders.max(name).field(name(arg));
		}
		throw new IllegalArgumentException("unsupported aggregate: " + a);
	}

	static FilterBuilder filter(SQLExpr e) {
		if (e instanceof SQLNotExpr) {
			return FilterBuilders.boolFilter().mustNot(filter(((SQLNotExpr) e).getExpr()));
		}
		if (e instanceof SQLInListExpr) {
			SQLInListExpr in = (SQLInListExpr) e;
			List<Object> values = new ArrayList<Object>();
			for (SQLExpr v : in.getTargetList()) {
				values.add(value(v));
			}
			FilterBuilder terms = FilterBuilders.termsFilter(name(in.getExpr()), values);
			return in.isNot() ? FilterBuilders.boolFilter().mustNot(terms) : terms;
		}
		if (e instanceof SQLBinaryOpExpr) {
			SQLBinaryOpExpr b = (SQLBinaryOpExpr) e;
			switch (b.getOperator()) {
			case BooleanAnd:
				return FilterBuilders.boolFilter().must(filter(b.getLeft())).must(filter(b.getRight()));
			case BooleanOr:
				return FilterBuilders.boolFilter().should(filter(b.getLeft())).should(filter(b.getRight()));
			case Equality:
				return FilterBuilders.termFilter(name(b.getLeft()), value(b.getRight()));
			case NotEqual:
			case LessThanOrGreater:
				return FilterBuilders.boolFilter().mustNot(FilterBuilders.termFilter(name(b.getLeft()), value(b.getRight())));
			case GreaterThan:
				return FilterBuilders.rangeFilter(name(b.getLeft())).gt(value(b.getRight()));
			case GreaterThanOrEqual:
				return FilterBuilders.rangeFilter(name(b.getLeft())).gte(value(b.getRight()));
			case LessThan:
				return FilterBuilders.rangeFilter(name(b.getLeft())).lt(value(b.getRight()));
			case LessThanOrEqual:
				return FilterBuilders.rangeFilter(name(b.getLeft())).lte(value(b.getRight()));
			case Like:
			case NotLike:
				// SQL's % and _ are the wildcard query's * and ?
				String pattern = String.valueOf(value(b.getRight())).replace('%', '*').replace('_', '?');
				FilterBuilder like = FilterBuilders.queryFilter(QueryBuilders.wildcardQuery(name(b.getLeft()), pattern));
				return b.getOperator() == SQLBinaryOperator.Like ? like
						: FilterBuilders.boolFilter().mustNot(like);
			default:
			}
		}
		throw new IllegalArgumentException("unsupported condition: " + e);
	}

	static String name(SQLExpr e) {
		if (e instanceof SQLIdentifierExpr) {
			return SQLUtils.normalize(((SQLIdentifierExpr) e).getName());
		}
		if (e instanceof SQLPropertyExpr) {
			return name(((SQLPropertyExpr) e).getOwner()) + "." + SQLUtils.normalize(((SQLPropertyExpr) e).getName());
		}
		throw new IllegalArgumentException("not a field: " + e);
	}

	static Object value(SQLExpr e) {
		if (e instanceof SQLValuableExpr) {
			Object v = ((SQLValuableExpr) e).getValue();
			// ES takes longs and doubles
			return v instanceof Number && !(v instanceof Long || v instanceof Integer) ? ((Number) v).doubleValue() : v;
		}
		throw new IllegalArgumentException("not a value: " + e);
	}
}
