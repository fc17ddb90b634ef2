/*
 * Rewrites SQL text so unqualified table names get a tenant schema prefix, and extracts table
 * names from SQL so their schema prefix can be checked against a logged-in account. The six
 * predicates classify a statement by its first space-separated word. newWarpSchemSql uses them to
 * pick a rewriter, which splits the text on single spaces, copies tokens and prefixes the word
 * after an anchor keyword unless that word already contains a dot. getTablesName sends text with a
 * limit word to a token scanner, selects, deletes and drops to the getStmtTables parser, and
 * handles create, upsert and alter by word position. checkPrivilege then compares each qualified
 * name's prefix with the account; every member is static and no state is shared.
 */
package com.belratix.realTime.services.test;

import com.alibaba.druid.sql.SQLUtils;
import com.belratix.realTime.utils.getStmtTables;

import gudusoft.gsqlparser.EDbVendor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class WarpSchemSql {
	
	/**
	 * Keywords compared case-insensitively against the first word of the trimmed statement by the
	 * predicates below.
	 */
	public static final String create = "create";
	public static final String select = "select";
	public static final String upsert = "upsert";
	public static final String delete = "delete";
	public static final String drop = "drop";
	public static final String alter = "alter";
	
	public static final String undefind = "undefind";
	
	/**
	 * Prints what getTablesName returns for a sample select that has no limit word, so it takes
	 * the parser path.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
		String exeSql = "select * from $tablename where 1=1";
		
		System.out.println(WarpSchemSql.getTablesName(exeSql));
	}
	
	
	/**
	 * 是否是create sql语句。该判断不区分大小写。
	 * @param sql
	 * @return
	 */
	public static boolean createSql(String sql) {
		// Splitting on a single space means only a first word ended by a space counts:
		// "create\ntable" or "create(" as the first word does not equal "create". A null sql
		// throws NullPointerException at trim.
		String[] arr = sql.trim().split(" ");
		if(arr[0].equalsIgnoreCase(create)) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 是否是select sql语句。该判断不区分大小写。
	 * @param sql
	 * @return
	 */
	public static boolean selectSql(String sql) {
		// Same first-word test as createSql, here for select; newWarpSchemSql and getTablesName
		// both rely on it to route queries.
		String[] arr = sql.trim().split(" ");
		if(arr[0].equalsIgnoreCase(select)) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 是否是alter sql语句。该判断不区分大小写。
	 * @param sql
	 * @return
	 */
	public static boolean alterSql(String sql) {
		String[] arr = sql.trim().split(" ");
		if(arr[0].equalsIgnoreCase(alter)) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 是否是upsert sql语句。该判断不区分大小写。
	 * @param sql
	 * @return
	 */
	public static boolean upsertSql(String sql) {
		String[] arr = sql.trim().split(" ");
		if(arr[0].equalsIgnoreCase(upsert)) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 是否是drop sql语句。该判断不区分大小写。
	 * @param sql
	 * @return
	 */
	public static boolean dropSql(String sql) {
		String[] arr = sql.trim().split(" ");
		if(arr[0].equalsIgnoreCase(drop)) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 是否是delete sql语句。该判断不区分大小写。
	 * @param sql
	 * @return
	 */
	public static boolean deleteSql(String sql) {
		// Same first-word test as createSql, for delete; getTablesName uses its own startsWith
		// check for delete instead.
		String[] arr = sql.trim().split(" ");
		if(arr[0].equalsIgnoreCase(delete)) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 根据sql给表名添加租户的schem
	 * @param sql
	 * @param tableSchem
	 * @return
	 */
	public static String newWarpSchemSql(String sql, String tableSchem) {
		
		// The first matching predicate wins, and the order matters only in that each predicate
		// tests the same first word. Any other statement kind, such as insert, gets null rather
		// than the input text.
		if(selectSql(sql)) {
			return warpWhenSelect(sql,tableSchem);
		}else if(createSql(sql)) {
			return warpWhenCreate(sql,tableSchem);
		}else if(alterSql(sql)) {
			return warpWhenAlter(sql,tableSchem);
		}else if(upsertSql(sql)) {
			return warpWhenUpsert(sql,tableSchem);
		}else if(dropSql(sql)) {
			return warpWhenDrop(sql,tableSchem);
		}else if(deleteSql(sql)) {
			return warpWhenDelete(sql,tableSchem);
		}else {
			return null;
		}
	}

	/**
	 * 组装create语句的表名：create table ,create table if not exists
	 * @param sql
	 * @param tableSchem
	 * @return
	 */
	private static String warpWhenCreate(String sql, String tableSchem) {
		// A blank schema returns the input untouched; otherwise the result is rebuilt token by
		// token with single spaces and a trailing space.
		if(StringUtils.isBlank(tableSchem)) {
			return sql;
		}
		StringBuilder newSql = new StringBuilder();
		String[] sqlArr = sql.split(" ");
		String EXISTS = "TABLE";
		// One occurrence of EXISTS anywhere in the upper-cased text is enough to move the anchor
		// from TABLE to EXISTS, so that for "create table if not exists t1 (id int)" the name
		// after EXISTS is prefixed: "create table if not exists s.t1 (id int) ".
		if(sql.toUpperCase().contains("EXISTS")) {//支持 create table if not exists
			EXISTS = "EXISTS";
		}
		for(int i=0;i<sqlArr.length;i++) {//循环内会跳过下一个词，不能使用增强for循环
			String p = sqlArr[i].trim();
			if(StringUtils.isBlank(p)) {
				continue;
			}
			// There is no found flag here, so every token equal to the anchor gets the following
			// word prefixed, not just the first.
			if(p.equalsIgnoreCase(EXISTS)) {
				newSql.append(p).append(" ");
				
				// The next raw array element is taken without skipping blanks, and the anchor must
				// not be the last element or the index goes out of bounds.
				String pnext = sqlArr[i+1].trim();
				if(pnext.contains(".")) {
					newSql.append(pnext).append(" ");
				}else {
					String tbName = new StringBuilder(tableSchem).append(".").append(pnext).toString();
					newSql.append(tbName).append(" ");
				}
				// Skips the name just written so the loop does not append it a second time.
				i++;
			}else {
				newSql.append(p).append(" ");
			}
		}
		return newSql.toString();
	}
	
	/**
	 * 组装select语句的表名：select * from
	 * @param sql
	 * @param tableSchem
	 * @return
	 */
	private static String warpWhenSelect(String sql, String tableSchem) {
		if(StringUtils.isBlank(tableSchem)) {
			return sql;
		}
		StringBuilder newSql = new StringBuilder();
		String[] sqlArr = sql.split(" ");
		// Plain substring test, so "where" inside any identifier also selects the second branch.
		if(!sql.toLowerCase().contains("where")) {
			for(int i=0;i<sqlArr.length;i++) {//循环内会跳过后面的词，不能使用增强for循环
				String p = sqlArr[i].trim();
				if(StringUtils.isBlank(p)) {
					continue;
				}
				// In this branch every from keyword prefixes the first non-blank word after it,
				// e.g. "select * from t1 limit 2" with schema s gives "select * from s.t1 limit 2
				// ".
				if(p.equalsIgnoreCase("from")) {
					newSql.append(p).append(" ");
					
					//跳过空白，取from后的第一个词
					do {
						// Runs past the end of the array if from is followed only by blanks or
						// nothing.
						i++;
					}while(StringUtils.isBlank(sqlArr[i]));
					
					 //子查询或者union select查询，不解析，直接跳过
					if(sqlArr[i].startsWith("(")) {
						newSql.append(sqlArr[i]).append(" ");
						continue;
					}
					
					if(sqlArr[i].contains(".")) {
						newSql.append(sqlArr[i]).append(" ");
					}else {
						String tbName = new StringBuilder(tableSchem).append(".").append(sqlArr[i]).toString();
						newSql.append(tbName).append(" ");
					}
				}else {
					newSql.append(p).append(" ");
				}
			}
			return newSql.toString();
		}
		
		for(int i=0;i<sqlArr.length;i++) {//循环内会跳过后面的词，不能使用增强for循环
			String p = sqlArr[i].trim();
			if(StringUtils.isBlank(p)) {
				continue;
			}
			if(p.equalsIgnoreCase("from")) {
				newSql.append(p).append(" ");
				boolean isBreak = false;
				int nn = 0;
				// Consumes tokens after from until a subquery start or where; after the break the
				// outer loop resumes with the token after where, so from clauses later in the text
				// are rewritten too.
				while (i + 1 < sqlArr.length) {
					i++;
					String pnext = sqlArr[i].trim();
					if(StringUtils.isBlank(pnext)) {
						continue;
					}
					
					if(pnext.startsWith("(")) {//存在select子查询，直接退出
						newSql.append(pnext).append(" ");
						isBreak = true;
					}else if(pnext.equalsIgnoreCase("where")) {
						newSql.append(pnext).append(" ");
						isBreak = true;
					}else if(pnext.equalsIgnoreCase(",")) {
						// nn counts words since the last comma: 0 means the next word is a table
						// name, above 0 means it is an alias.
						nn=0;
					}
					
					if(isBreak) {
						break;
					}else{
						
						if(pnext.contains(",")) {
							String[] aa = pnext.split(",", -1);
							for(int k=0;k<aa.length;k++) {
								if(k > 0) {
									newSql.append(",");
								}
								// The first piece of a comma-joined token is an alias when a name
								// already came before it. Tracing "select * from a x, b where
								// id=1" with schema s: a gets s.a with nn=1, "x," keeps x and sets
								// nn to 0, b gets s.b, giving "select * from s.a x, s.b where id=1
								// ". A token "a,b" yields "s.a,s.b" with nn left at 1.
								if(aa[k].isEmpty() || aa[k].contains(".") || (k == 0 && nn > 0)) {//别名或已带schema的表名不再添加
									newSql.append(aa[k]);
								}else {
									newSql.append(tableSchem).append(".").append(aa[k]);
								}
							}
							newSql.append(" ");
							// A trailing comma means the next word is a table name again;
							// otherwise the last piece counts as one word.
							nn = pnext.endsWith(",") ? 0 : 1;
							continue;
						}else {
							if(nn == 0) {
								if(pnext.contains(".")) {//已带schema的表名不再添加
									newSql.append(pnext).append(" ");
								}else {
									String tbName = new StringBuilder(tableSchem).append(".").append(pnext).toString();
									newSql.append(tbName).append(" ");
								}
							}else {
								newSql.append(pnext).append(" ");
							}
						}
						if(pnext.equalsIgnoreCase(",")) {
							nn=0;
						}else {
							nn++;
						}
						
					}
				}
			}else {
				newSql.append(p).append(" ");
			}
		}
		return newSql.toString();
	}
	

	/**
	 * select语句中存在关键字limit时，解析其中的表名
	 * @param sql
	 * @return
	 */
	private static Set<String> getTablesWhenSelectContainsLimit(String sql) {
		// Mirrors warpWhenSelect's walk but collects names instead of rewriting them. For "select
		// * from (select * from table1 where field=value limit 10) datalog limit 2" the where
		// branch records "subQuery", breaks, then meets the inner from and adds table1, giving
		// {subQuery, table1}.
		Set<String> tables = new HashSet<>();
		String[] sqlArr = sql.split(" ");
		if(!sql.toLowerCase().contains("where")) {
			for(int i=0;i<sqlArr.length;i++) {//循环内会跳过后面的词，不能使用增强for循环
				String p = sqlArr[i].trim();
				if(StringUtils.isBlank(p)) {
					continue;
				}
				if(p.equalsIgnoreCase("from")) {
					//跳过空白，取from后的第一个词
					do {
						i++;
					}while(StringUtils.isBlank(sqlArr[i]));
					
					 //子查询或者union select查询，不解析，直接跳过
					if(sqlArr[i].startsWith("(")) {
						// The literal marker "subQuery" stands in for a parenthesised source,
						// since its table is not read at this position.
						tables.add("subQuery");
						continue;
					}
					
					// Qualified and bare names are both stored exactly as written, so
					// checkPrivilege later sees the schema prefix when there is one.
					if(sqlArr[i].contains(".")) {
						tables.add(sqlArr[i].trim());
					}else {
						tables.add(sqlArr[i].trim());
					}
					// Also skips the word after the name, such as an alias or limit, before the
					// loop's own increment.
					i++;
				}
			}
			return tables;
		}
		
		for(int i=0;i<sqlArr.length;i++) {//循环内会跳过后面的词，不能使用增强for循环
			String p = sqlArr[i].trim();
			if(StringUtils.isBlank(p)) {
				continue;
			}
			if(p.equalsIgnoreCase("from")) {
				boolean isBreak = false;
				int nn = 0;
				while (i + 1 < sqlArr.length) {
					i++;
					String pnext = sqlArr[i].trim();
					if(StringUtils.isBlank(pnext)) {
						continue;
					}
					
					if(pnext.startsWith("(")) {//存在select子查询，直接退出
						tables.add("subQuery");
						isBreak = true;
					}else if(pnext.equalsIgnoreCase("where")) {
						isBreak = true;
					}else if(pnext.equalsIgnoreCase(",")) {
						nn=0;
					}
					
					if(isBreak) {
						break;
					}else{
						
						if(pnext.contains(",")) {
							String[] aa = pnext.split(",", -1);
							for(int k=0;k<aa.length;k++) {
								// Empty pieces are dropped, and the first piece is taken only when
								// no name came before it since the last comma; the same nn rule as
								// in warpWhenSelect applies.
								if(!aa[k].trim().isEmpty() && (k > 0 || nn == 0)) {
									tables.add(aa[k].trim());
								}
							}
							nn = pnext.endsWith(",") ? 0 : 1;
							continue;
						}else {
							if(nn == 0) {
								tables.add(pnext.trim());
							}
						}
						if(pnext.equalsIgnoreCase(",")) {
							nn=0;
						}else {
							nn++;
						}
						
					}
				}
			}
		}
		return tables;
		
	}
	
	/**
	 * 组装alter语句的表名：alter table/view/index
	 * @param sql
	 * @param tableSchem
	 * @return
	 */
	private static String warpWhenAlter(String sql, String tableSchem) {
		if(StringUtils.isBlank(tableSchem)) {
			return sql;
		}
		StringBuilder newSql = new StringBuilder();
		String[] sqlArr = sql.split(" ");
		
		boolean find = false;
		for(int i=0;i<sqlArr.length;i++) {//循环内会跳过下一个词，不能使用增强for循环
			String p = sqlArr[i].trim();
			if(StringUtils.isBlank(p)) {
				continue;
			}
			// The find flag limits rewriting to the first TABLE, VIEW or INDEX, e.g. "alter table
			// t1 add c int" becomes "alter table s.t1 add c int ".
			if(!find && (p.equalsIgnoreCase("TABLE") || p.equalsIgnoreCase("VIEW") || p.equalsIgnoreCase("INDEX"))) {
				find = true;
				newSql.append(p).append(" ");
				
				String pnext = sqlArr[i+1].trim();
				if(pnext.contains(".")) {
					newSql.append(pnext).append(" ");
				}else {
					String tbName = new StringBuilder(tableSchem).append(".").append(pnext).toString();
					newSql.append(tbName).append(" ");
				}
				i++;
			}else {
				newSql.append(p).append(" ");
			}
		}
		return newSql.toString();
	}
	
	/**
	 * 组装upsert语句的表名：upsert into
	 * @param sql
	 * @param tableSchem
	 * @return
	 */
	private static String warpWhenUpsert(String sql, String tableSchem) {
		if(StringUtils.isBlank(tableSchem)) {
			return sql;
		}
		StringBuilder newSql = new StringBuilder();
		String[] sqlArr = sql.split(" ");
		
		boolean find = false;
		for(int i=0;i<sqlArr.length;i++) {//循环内会跳过下一个词，不能使用增强for循环
			String p = sqlArr[i].trim();
			if(StringUtils.isBlank(p)) {
				continue;
			}
			// Only the word after the first INTO is prefixed; like the other rewriters it needs
			// that word to exist as the next raw element.
			if(!find && p.equalsIgnoreCase("INTO")) {
				find = true;
				newSql.append(p).append(" ");
				
				String pnext = sqlArr[i+1].trim();
				if(pnext.contains(".")) {
					newSql.append(pnext).append(" ");
				}else {
					String tbName = new StringBuilder(tableSchem).append(".").append(pnext).toString();
					newSql.append(tbName).append(" ");
				}
				i++;
			}else {
				newSql.append(p).append(" ");
			}
		}
		return newSql.toString();
	
	}
	
	/**
	 * 组装drop语句的表名：drop table
	 *  <br/> 注意不区分大小写。
	 * @param sql
	 * @param tableSchem
	 * @return
	 */
	private static String warpWhenDrop(String sql, String tableSchem) {
		if(StringUtils.isBlank(tableSchem)) {
			return sql;
		}
		StringBuilder newSql = new StringBuilder();
		String[] sqlArr = sql.split(" ");
		
		boolean find = false;
		for(int i=0;i<sqlArr.length;i++) {//循环内会跳过下一个词，不能使用增强for循环
			String p = sqlArr[i].trim();
			if(StringUtils.isBlank(p)) {
				continue;
			}
			// Only the word directly after the first TABLE is prefixed; "drop table t1" with
			// schema s becomes "drop table s.t1 ".
			if(!find && p.equalsIgnoreCase("TABLE")) {
				find = true;
				newSql.append(p).append(" ");
				
				String pnext = sqlArr[i+1].trim();
				if(pnext.contains(".")) {
					newSql.append(pnext).append(" ");
				}else {
					String tbName = new StringBuilder(tableSchem).append(".").append(pnext).toString();
					newSql.append(tbName).append(" ");
				}
				i++;
			}else {
				newSql.append(p).append(" ");
			}
		}
		return newSql.toString();
	
	}
	
	/**
	 * 组装delete语句的表名：delete from
	 * @param sql
	 * @param tableSchem
	 * @return
	 */
	private static String warpWhenDelete(String sql, String tableSchem) {
		if(StringUtils.isBlank(tableSchem)) {
			return sql;
		}
		StringBuilder newSql = new StringBuilder();
		String[] sqlArr = sql.split(" ");
		
		boolean find = false;
		for(int i=0;i<sqlArr.length;i++) {//循环内会跳过下一个词，不能使用增强for循环
			String p = sqlArr[i].trim();
			if(StringUtils.isBlank(p)) {
				continue;
			}
			// The first FROM anchors the rewrite, so "delete from t1 where id=1" becomes "delete
			// from s.t1 where id=1 ".
			if(!find && p.equalsIgnoreCase("FROM")) {
				find = true;
				newSql.append(p).append(" ");
				
				String pnext = sqlArr[i+1].trim();
				if(pnext.contains(".")) {
					newSql.append(pnext).append(" ");
				}else {
					String tbName = new StringBuilder(tableSchem).append(".").append(pnext).toString();
					newSql.append(tbName).append(" ");
				}
				i++;
			}else {
				newSql.append(p).append(" ");
			}
		}
		return newSql.toString();
	
	}

	/**
	 * 格式化sql
	 * @param sql
	 * @return
	 */
	public static String format(String sql) {
		// Delegates to Druid's formatter using its MySQL dialect.
		return SQLUtils.formatMySql(sql);
	}
	
	/**
	 * 根据sql给表名添加租户的schem
	 * @param sql
	 * @param tableSchem
	 * @return
	 */
	@Deprecated
	public static String warpSchemSql(String sql, String tableSchem) {
		// Matches only lower-case "from" and "where" and works on character offsets instead of
		// tokens.
		if(StringUtils.isBlank(tableSchem)) {
			return sql;
		}
		StringBuilder newSql = new StringBuilder();
		if(!sql.contains("where")) {
			// Without a where, everything after the first from is treated as one table name, so
			// "select * from t1" becomes "select * from s.t1".
			int f = sql.indexOf("from")+"from".length();
			String pp = sql.substring(0, f);
			newSql.append(pp);
			
			String tbName = sql.substring(f);
			tbName = new StringBuilder(tableSchem).append(".").append(tbName.trim()).toString();
			newSql.append(" ").append(tbName);
			return newSql.toString();
		}

		int fromIndex = 0;
		int whereIndex = 0;
		String from = "from";
		String where = "where";
		
		while (true) {
			
			// whereIndex marks where the previous where begins, so each pass copies text from that
			// point through the next from, then rewrites the table list up to the following where.
			fromIndex = sql.indexOf(from,fromIndex);
			if(fromIndex == -1 ) {
				//剩余部分从最后一个where开始，保留where关键字
				newSql.append(" ").append(sql.substring(whereIndex));
				System.out.println("break..1");
				break;
			}else{
				fromIndex = fromIndex+from.length();
				String pp = sql.substring(whereIndex, fromIndex);
				whereIndex = sql.indexOf(where,fromIndex);
				if(whereIndex == -1) {
					newSql.append(pp).append(sql.substring(fromIndex));
					System.out.println("break..2");
					break;
				}else{
					String part = sql.substring(fromIndex,whereIndex);
					if(StringUtils.isBlank(part)) {
						System.out.println("break..3");
						break;
					}else{
						newSql.append(pp);
						System.out.println("fromIndex = "+fromIndex+",whereIndex="+whereIndex+",part = "+part);
						// Each comma piece is read as "name" or "name alias", and only the name
						// gets the schema; a piece of three or more words keeps just its first
						// word.
						String[] partArr = part.split(",");
						for(int i=0;i<partArr.length;i++) {
							String[] arr = partArr[i].trim().split(" ");
							String newTB = new StringBuilder(tableSchem).append(".").append(arr[0]).toString();
							if(arr.length == 2) {
								newSql.append(" ").append(newTB).append(" ").append(arr[1]).append(" ");
							}else {
								newSql.append(" ").append(newTB).append(" ");
							}
						}
						// Continues the search after the where keyword so the next from in a
						// subquery is found.
						fromIndex = whereIndex+where.length();
					}
				}
			}

		}
		// Besides the result, the loop prints its exit point and each table list to standard
		// output.
		return newSql.toString();
	}
	
	
	/**
	 * 根据sql语句获取表名集合。
	 * @param sql
	 * @return
	 */
	public static Set<String> getTablesName(String sql) {
		// Uses startsWith on the untrimmed lower-cased text, unlike selectSql, which trims first.
		boolean isDeleteOrDrop = sql.toLowerCase().startsWith("delete") || sql.toLowerCase().startsWith("drop");
		String[] keywords = sql.split(" ");
		//包含limit关键字的语句单独解析，如：
		//select * from table1 limit 2;	select * from (select * from table1 where field=value limit 10) datalog limit 2;	select * from table1,(select a,b,max(c) from table2 group by a,b) where  xxxx limit 1000;	
		if(keywords != null && keywords.length > 0) {
			for(int i=0;i<keywords.length;i++) {
				String keyword = keywords[i].trim();
				if(StringUtils.isBlank(keyword))continue;
				// Any standalone limit word sends the whole statement to the token scanner,
				// whatever its kind.
				if(keyword.equalsIgnoreCase("limit")) {
					return getTablesWhenSelectContainsLimit(sql);
				}
			}
		}
		
		//select、delete与drop语句交给sql解析器获取表名
		if(selectSql(sql) || isDeleteOrDrop) {
			// Selects, deletes and drops go to the getStmtTables parser with the generic vendor
			// setting.
			return new getStmtTables().getTables(sql,EDbVendor.dbvgeneric);
		}else if(createSql(sql)) { //create语句的处理
			Set<String> tables = new HashSet<>(1);
			// the name stands before the column list, or before AS in a create ... as select without one
			int nameEnd = sql.indexOf("(") >= 0 ? sql.indexOf("(") : StringUtils.indexOfIgnoreCase(sql, " as ");
			// For "create table if not exists \"t1\" (id int)" the text before the first "(" is
			// trimmed and its last word, "t1" in quotes, is taken; the two steps below then strip
			// the quotes, leaving t1.
			String left = (nameEnd >= 0 ? sql.substring(0, nameEnd) : sql).trim();
			String[] arr = left.split(" ");
			String  tablename = arr[arr.length-1];
			if(tablename.startsWith("\"")) {
				tablename = tablename.substring(1);
			}
			if(tablename.endsWith("\"")) {
				tablename = tablename.substring(0,tablename.length()-1);
			}
			tables.add(tablename.trim());
			return tables;
		}else if(upsertSql(sql) || alterSql(sql)) { //upsert into与alter sql语句的处理。取第3个词中第一个(之前的部分
			Set<String> tables = new HashSet<>(1);
			String[] arr = sql.split(" ");
			int nn =0;
			for(int i=0;i<arr.length;i++) {
				if(StringUtils.isBlank(arr[i]))
					continue;
				nn++;
				// "upsert into t1(a,b) values (1,2)" yields t1 and "alter table t1 add c int"
				// yields t1; fewer than three non-blank words returns null.
				if(nn==3) {//取第3个非空词作为表名
					if(arr[i].contains("(")) {
						String n = arr[i].substring(0, arr[i].indexOf("("));
						tables.add(n.trim());
					}else {
						tables.add(arr[i].trim());
					}
					return tables;
				}
			}
			return null;
		}
		// Any other statement kind, such as insert, returns null rather than an empty set.
		return null;
	
	}
	
	/** 
	 * 检验表名里面的租户跟登录的用户是否一致
	 * @param tableSet ： 解析的Sql表名
	 * @param account : 登录的用户
	 * @return 不一致的租户名
	 */
	public static String checkPrivilege(Set<String> tableSet, String account) {
		// An empty set or blank account is reported as a NullPointerException instead of returning
		// a result.
		if(CollectionUtils.isEmpty(tableSet) || StringUtils.isBlank(account)){
			throw new NullPointerException("tableSet or account is null");
		}
		String p = null;
		StringBuffer error = new StringBuffer();
		Iterator<String> it = tableSet.iterator();
		while (it.hasNext()) {
			String tableName = it.next();
			// Only dotted names are checked, and only their text before the first dot is compared,
			// ignoring case; bare names always pass.
			if(tableName.contains(".")) {
				p = tableName.split("\\.")[0];
				if(p.equalsIgnoreCase(account)) {
					continue;
				}else {
					if(error.length() > 0) error.append(",");
					error.append(p);
					// Stops at the first mismatch, so at most one schema is returned and the set's
					// iteration order decides which; an empty string means no mismatch was found.
					break;
				}
			}else {
				continue;
			}
		}
		return error.toString();
	}
	
	public static String clearExecSql(String exeSql) {
		// Needs at least four space-separated words with a non-empty fourth; "select * from
		// $tablename where 1=1" becomes "select * from tablename where 1=1 " with a trailing
		// space.
		String[] words = exeSql.split(" ");//去掉第4个词（表名）的首字符，如$tablename
		String tableName = words[3];
		tableName = tableName.substring(1);
		StringBuilder newSql = new StringBuilder();
		for(int i=0;i<words.length;i++) {
			if(i==3) {
				newSql.append(tableName).append(" ");
			}else {
				newSql.append(words[i]).append(" ");
			}
		}
		return newSql.toString();
	}
	
}
