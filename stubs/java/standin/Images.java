// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Product pictures: GET /api/v1/files/images/<rest> (full size) and
// GET /api/v1/product/images/thumbnail/<rest>?size=sm|md|lg (blank means md).
// <rest> must be the image of a product in the state; the PNG is drawn at run time from the
// product (colour from its id, bars from its first barcode).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import javax.imageio.ImageIO;

final class Images {
    static final String FILES = "/api/v1/files/images/";
    static final Map<String, Integer> SIZES = Map.of("sm", 96, "md", 240, "lg", 640);
    static final int FULL = 800;

    Images(StandIn s) {
        s.tenant("GET", FILES.replace(".", "\\.") + "(.+)", true, c -> png(c, FULL));
        s.tenant("GET", "/api/v1/product/images/thumbnail/(.+)", true, c -> {
            String size = c.query.getOrDefault("size", "").trim();
            Integer px = SIZES.get(size.isEmpty() ? "md" : size);
            if (px == null) throw new Fail(422, "size: ожидается sm, md или lg");
            return png(c, px);
        });
    }

    private static Reply png(Call c, int px) throws IOException {
        JsonObject product = owner(c.tenant, FILES + c.group(1));
        if (product == null) throw new Fail(404, "Изображение не найдено");
        BufferedImage img = new BufferedImage(px, px, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        long id = product.get("id").getAsLong();
        g.setColor(Color.getHSBColor((id * 47 % 360) / 360f, 0.35f, 0.95f));
        g.fillRect(0, 0, px, px);
        JsonElement barcodes = product.get("barcodes");
        String code = barcodes != null && barcodes.isJsonArray() && !barcodes.getAsJsonArray().isEmpty()
            ? barcodes.getAsJsonArray().get(0).getAsString() : String.valueOf(id);
        g.setColor(Color.BLACK);
        int x = px / 8;
        int unit = Math.max(1, px * 3 / 4 / (code.length() * 6));
        for (char ch : code.toCharArray()) {
            int d = Character.isDigit(ch) ? ch - '0' : ch % 10;
            g.fillRect(x, px / 3, unit * (1 + d % 3), px / 3);
            x += unit * 6;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Reply.bytes("image/png", out.toByteArray());
    }

    /** The product whose imageUrl (relative or absolute) has this path. */
    private static JsonObject owner(JsonObject tenant, String path) {
        for (JsonObject p : StandIn.list(tenant, "products")) {
            String url = Call.str(p, "imageUrl");
            if (url != null && path.equals(URI.create(url).getPath())) return p;
        }
        return null;
    }
}
