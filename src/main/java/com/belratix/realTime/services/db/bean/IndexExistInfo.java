/*
 * Plain holder pairing anaId and indexName with dsId and tableName, with one getter and setter per
 * field; the int fields read 0 when never set.
 */
package com.belratix.realTime.services.db.bean;

public class IndexExistInfo {
    private int anaId;
    private String indexName;
    private int dsId;
    private String tableName;
    
    public int getAnaId() {
        return anaId;
    }
    public void setAnaId(int anaId) {
        this.anaId = anaId;
    }
    public String getIndexName() {
        return indexName;
    }
    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }
    public int getDsId() {
        return dsId;
    }
    public void setDsId(int dsId) {
        this.dsId = dsId;
    }
    public String getTableName() {
        return tableName;
    }
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    
    
}
