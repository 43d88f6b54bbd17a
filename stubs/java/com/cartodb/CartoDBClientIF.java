/* STAND-IN for the CartoDB Java client (served by no registry here): the client interface the map code calls. */
package com.cartodb;

public interface CartoDBClientIF {

    /** @return the SQL API's JSON answer ({"rows":[...], ...}) to the query. */
    String executeQuery(String sql) throws CartoDBException;
}
