// Stand-in for the dispatcher server (stubs/): not part of the console. The indoor floor plans: at
// start stub-floor-plans.json and its floor images go to the file store, and the server config fplns
// names the config's file id. The consoles replace it (ServerConfig fplns) after an edit.
package norvivex.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Seeds the file store with the floor plans config and images.
 */
final class FloorPlanFiles {
    private static final String RESOURCE = "/stub-floor-plans.json";

    FloorPlanFiles(StubServer server) {
        try (InputStream in = FloorPlanFiles.class.getResourceAsStream(RESOURCE)) {
            JsonObject config = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            config.remove("_comment");
            for (var building : config.getAsJsonArray("buildings")) {
                for (var floor : building.getAsJsonObject().getAsJsonArray("floor_plans")) {
                    JsonObject plan = floor.getAsJsonObject();
                    try (InputStream image = FloorPlanFiles.class.getResourceAsStream("/" + plan.remove("image").getAsString())) {
                        plan.addProperty("file_id", server.files.put(image.readAllBytes()));
                    }
                }
            }
            server.data.settings.put("fplns", server.files.put(config.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
