// Stand-in for the platform's QueryFilter.
package com.garralin.adf.gis.geodb.filter;

public class QueryFilter implements IQueryFilter {
    private String whereClause;
    private String subFields;

    @Override
    public String getWhereClause() {
        return whereClause;
    }

    @Override
    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    @Override
    public String getSubFields() {
        return subFields;
    }

    @Override
    public void setSubFields(String subFields) {
        this.subFields = subFields;
    }
}
