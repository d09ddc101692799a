// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// GET /api/v1/product/get?items_per_page=N&page=P: a page of the tenant's products with barcodes.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;

final class Products {
    Products(StandIn s) {
        s.tenant("GET", "/api/v1/product/get", true, c -> {
            int perPage = c.intQuery("items_per_page", 20, 1, 500);
            int page = c.intQuery("page", 0, 0, Integer.MAX_VALUE);
            List<JsonObject> all = StandIn.list(c.tenant, "products");
            JsonArray items = new JsonArray();
            for (int i = page * perPage; i < all.size() && i < (page + 1) * perPage; i++) {
                JsonObject p = all.get(i).deepCopy();
                JsonObject client = StandIn.byId(c.tenant, "clients", p.get("clientId").getAsLong());
                if (client != null) p.add("clientName", client.get("name"));
                items.add(p);
            }
            JsonObject out = new JsonObject();
            out.add("items", items);
            out.addProperty("total", all.size());
            out.addProperty("page", page);
            out.addProperty("items_per_page", perPage);
            out.addProperty("pages", (all.size() + perPage - 1) / perPage);
            return Reply.ok(out);
        });
    }
}
