// Stand-in for the platform's IQueryFilter: an SQL where clause and the fields to return.
package com.garralin.adf.gis.geodb.filter;

public interface IQueryFilter {
    String getWhereClause();

    void setWhereClause(String whereClause);

    String getSubFields();

    void setSubFields(String subFields);
}
