// Stand-in for the platform class kd.bos.db.DBRoute: names the database an entity lives in (here every route is the one H2 database).
package kd.bos.db;

public class DBRoute {
    /**
     * The route key is ignored here, whereas the platform's DBRoute keeps it.
     */
    public DBRoute(String routeKey) {
    }
}
